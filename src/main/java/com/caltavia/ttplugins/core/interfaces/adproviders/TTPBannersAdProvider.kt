/*
 * Offers banner control through methods: the ad key and an optional request cycle in seconds are
 * set together, and requesting starts and stops, with a listener, an active-state notice and an
 * adaptive size.
 */
package com.caltavia.ttplugins.core.interfaces.adproviders

import android.util.Size
import android.view.View

interface TTPBannersAdProvider {
    fun getAdView(): View?

    fun setAdRequestParameters(adKey: String, requestCycleInSeconds: Int?)
    fun startRequesting()
    fun stopRequesting()
    fun setListener(listener: TTPBannersEventsListener)
    fun notifyIsBannerActive(isActive: Boolean)
    fun getAdaptiveBannerSize(): Size
}
