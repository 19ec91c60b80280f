package com.caltavia.ttplugins.banners.control.interfaces;

/**
 * Declares no methods and is not used by any code in these files.
 */
public interface BannerVisibilityListener {
}
