/*
 * Controls a banner request cycle: it takes an ad key and an optional cycle interval, starts and
 * stops requesting, and exposes a nullable current view and an adaptive banner size.
 */
package com.caltavia.ttplugins.core.interfaces.adproviders

import android.util.Size
import android.view.View

interface TTPBannerManager {
    fun setAdKey(adKey: String)

    fun setRequestCycleInterval(interval: Int?)

    fun startRequesting()

    fun stopRequesting()

    val currentAdView: View?

    fun notifyBannerActive(isActive: Boolean)

    val adaptiveBannerSize: Size
}
