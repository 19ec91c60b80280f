/*
 * Callback invoked with the banners configuration as its argument.
 */
package com.caltavia.ttplugins.banners.utils;

public interface BannerReadyCallback {
    void onReady(BannersConfig bannersConfig);
}
