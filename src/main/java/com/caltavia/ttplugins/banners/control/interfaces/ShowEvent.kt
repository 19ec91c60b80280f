package com.caltavia.ttplugins.banners.control.interfaces

/**
 * Unity asked for the banner to be shown.
 */
data object ShowEvent : BannerLoadListener
