package com.caltavia.ttplugins.banners.integration.interfaces;

/**
 * A banner source the controller drives: started and stopped by the visibility state machine,
 * asked for banners when it becomes the displayed source.
 */
public interface BannersSource extends BannerViewAdapter {
    void activate();

    void deactivate();

    void resume();

    /**
     * Asked when this source becomes the displayed source.
     */
    void requestBanners();
}
