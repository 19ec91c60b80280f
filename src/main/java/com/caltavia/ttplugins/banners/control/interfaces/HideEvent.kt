package com.caltavia.ttplugins.banners.control.interfaces

/**
 * Unity asked for the banner to be hidden.
 */
data object HideEvent : BannerLoadListener
