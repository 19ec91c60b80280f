package com.caltavia.ttplugins.banners.control.interfaces

/**
 * App lifecycle moments passed to the banners controller.
 */
enum class BannerLifecycleAction {
    PAUSE,
    RESUME,
    /**
     * A lifecycle moment of its own, passed apart from PAUSE and RESUME.
     */
    NEW_SESSION
}
