package com.caltavia.ttplugins.rewardedads

import android.util.Log
import com.caltavia.ttplugins.core.common.TTPErrorCenter
import com.caltavia.ttplugins.core.common.TTPErrorCode
import com.caltavia.ttplugins.core.interfaces.Interstitials
import com.caltavia.ttplugins.core.interfaces.TTPInterstitialRvMode

// Reports whether an ad can be shown for a given interstitial RV mode, based on whether
// the rewarded ad is loaded and whether the interstitial is ready as an RV backfill.
class RvBackfillReadiness(
    val rewardedAdsService: TTPRewardedAdsServiceImpl,
    val interstitials: Interstitials
) {
    companion object {
        private const val TAG = "TTPInterRVBackfill"
    }

    /**
     * These are only stored here; nothing in this class reads them.
     */
    var lastRvEcpm: Double? = null
    var lastInterEcpm: Double? = null

    fun isReadyForMode(mode: TTPInterstitialRvMode): Boolean {
        // Both readiness flags are read before the mode is checked, so both calls run whatever the
        // mode is.
        val isRVReady = rewardedAdsService.adIsLoaded()
        val isInterReady = interstitials.isReadyAsRVBackfill()

        Log.d(TAG, "isReady called for mode: $mode; isRVReady: $isRVReady; isInterReady: $isInterReady")

        // Only the two backfill modes accept a ready interstitial in place of the rewarded ad;
        // normal and max-value modes require the rewarded ad itself to be loaded.
        return when (mode) {
            TTPInterstitialRvMode.TTP_INTER_NORMAL,
            TTPInterstitialRvMode.TTP_INTER_RV_BACKFILL_MAX_VALUE -> isRVReady
            TTPInterstitialRvMode.TTP_INTER_RV_BACKFILL,
            TTPInterstitialRvMode.TTP_INTER_RV_BACKFILL_AND_MAX_VALUE -> isRVReady || isInterReady
            else -> {
                // An unrecognised mode is recorded as an error and reported as not ready, so no ad
                // is shown for it.
                TTPErrorCenter.sharedInstance().recordErrorCode(TTPErrorCode.Monetization_Backfill_Load)
                Log.e(TAG, "isReady unknown mode!")
                false
            }
        }
    }
}
