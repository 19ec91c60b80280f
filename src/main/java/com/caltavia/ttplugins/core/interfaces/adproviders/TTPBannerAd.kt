/*
 * A banner ad that exposes an optional view, takes a listener, and can be toggled active or
 * destroyed.
 */
package com.caltavia.ttplugins.core.interfaces.adproviders

import android.view.View

interface TTPBannerAd : TTPAd {

    val adView: View?
    fun setListener(listener: TTPBannerAdsListener)
    fun setBannerActive(isActive: Boolean)
    fun destroyBanner()
}
