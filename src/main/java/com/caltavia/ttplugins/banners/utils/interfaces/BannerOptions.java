package com.caltavia.ttplugins.banners.utils.interfaces;

import com.caltavia.ttplugins.banners.utils.BannerReadyCallback;
import com.caltavia.ttplugins.banners.utils.BannersConfig;

/**
 * The banner settings as the controller and the sources see them.
 */
public interface BannerOptions {
    void addListener(BannerReadyCallback listener);

    BannersConfig getBannersConfig();

    void setNoAdsPurchased(boolean noAds);

    void setAppId(String appId);
}
