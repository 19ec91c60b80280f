package com.caltavia.ttplugins.banners.control.interfaces

/**
 * What Unity asks of the banner.
 */
enum class BannerVisibilityAction {
    /**
     * A request from Unity; the last one asked for is kept as Visibility.
     */
    SHOW,
    HIDE
}
