package com.caltavia.ttplugins.banners.control.interfaces

/**
 * Disable key for the house banners (banners disabled by config).
 */
data object HouseSourceKey : BannerControlBase()
