package com.caltavia.ttplugins.banners.control.interfaces

/**
 * Where the banner on screen comes from: the ad provider, the house ads page, or nowhere.
 */
enum class BannerSource {
    REAL,
    HOUSE,
    /**
     * NONE means no banner is on screen from either source.
     */
    NONE
}
