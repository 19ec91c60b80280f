package com.caltavia.ttplugins.rewardedads

import android.util.Log

// Stores the callback that TTPRewardedAdsServiceImpl reports background revenue to.
class BackgroundRevenueCallbackRegistrar {
    /**
     * The callback is stored in a static field on TTPRewardedAdsServiceImpl, so every registrar
     * instance overwrites the same single callback.
     */
    @Synchronized
    fun setBackgroundRevenueCallback(callback: TTPRewardedAdsServiceImpl.BackgroundRevenueCallback) {
        Log.d("TTPRewardedAdsServiceImpl", "setBackgroundRevenueCallback:: ")
        TTPRewardedAdsServiceImpl.backgroundRevenueCallback = callback
    }
}
