package com.caltavia.ttplugins.banners.control.interfaces;

/**
 * Receives each new command the visibility state machine reduces to.
 */
public interface BannerStateObserver {
    void onStateChanged(VisibilityCommand command);
}
