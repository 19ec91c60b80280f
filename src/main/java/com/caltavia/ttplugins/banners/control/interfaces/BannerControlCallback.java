package com.caltavia.ttplugins.banners.control.interfaces;

/**
 * Receives the source the source state machine picks when it changes.
 */
public interface BannerControlCallback {
    void onSourceChange(BannerSource newSource);
}
