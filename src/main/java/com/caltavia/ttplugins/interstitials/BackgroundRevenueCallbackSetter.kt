/*
 * Stores a revenue callback into the static field shared by every TTPInterstitialImpl, under this
 * setter's own monitor.
 */
package com.caltavia.ttplugins.interstitials

import android.util.Log

class BackgroundRevenueCallbackSetter {
    @Synchronized
    fun setBackgroundRevenueCallback(callback: TTPInterstitialImpl.BackgroundRevenueCallback) {
        Log.d(TTPInterstitialImpl.TAG, "setBackgroundRevenueCallback:: ")
        TTPInterstitialImpl.backgroundRevenueCallback = callback
    }
}
