/*
 * Immutable banner settings; the manager replaces the whole value through copy whenever any field
 * changes.
 */
package com.caltavia.ttplugins.banners.utils

data class BannersConfig(
    val adDisplayTime: Int?,
    val disable: Boolean,
    val key: String?,
    val alignToTop: Boolean,
    val isLandscape: Boolean,
    val houseAdsServerDomain: String?,
    val houseAdsDisabled: Boolean,
    val noAds: Boolean,
    val appCacheDir: String,
    val appId: String
)
