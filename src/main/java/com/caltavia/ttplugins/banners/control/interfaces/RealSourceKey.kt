package com.caltavia.ttplugins.banners.control.interfaces

/**
 * Disable key for the real banners (no-ads purchase).
 */
data object RealSourceKey : BannerControlBase()
