package com.caltavia.ttplugins.banners.control.interfaces;

/**
 * An event for the visibility state machine.
 */
public interface BannerLoadListener {
}
