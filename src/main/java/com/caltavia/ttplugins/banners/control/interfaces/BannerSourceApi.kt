package com.caltavia.ttplugins.banners.control.interfaces

/**
 * Pause keys set by the app itself.
 */
object BannerSourceApi {
    /**
     * The activity is paused.
     */
    data object Activity : BannerControlBase()
}
