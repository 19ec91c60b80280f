/*
 * Loads rewarded ads from one fixed ad unit given at construction, leaving loading and display to
 * TTPBaseRewardedAd. Each start, close and delayed retry reloads that same unit with automatic
 * retries left on, and the only state this class adds is the key.
 */
package com.caltavia.ttplugins.adsmanager.adtypeimpls.rewardedVideo

import android.util.Log
import com.applovin.mediation.MaxError
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedAdsListener

internal class TTPRewardedAdImpl(
    serviceMap: TTPServiceManager.ServiceMap,
    private val key: String,
    rewardedAdsListener: TTPRewardedAdsListener,
    amazonExtras: Pair<String, Any>?,
    adSpendListener: AdSpendListener?,
) : TTPBaseRewardedAd(serviceMap, rewardedAdsListener, amazonExtras, adSpendListener) {

    override val adUnitId: String get() = key

    override val tag: String
        get() = "TTPRewardedAdImpl"

    override fun onAdClosed() {
        loadAdWithKey(adUnitId, disableAutoRetries = false)
    }

    override fun processAdLoadFailed(error: MaxError) {
        mAdNetwork = "max-unknown"
        // The flag passed as true is the one the floor-adjusted variant sets only when no further
        // ad unit remains; with a single unit every failure is final.
        rewardedAdsListener.onFailedToLoad(this, error.message, adUnitId, true, isWaterfall)
        rewardedAdsListener.onAdIsNotReady(error.message, mAdNetwork)
        adSpendListener?.onAdLoadFinished(false)
        cacheAdWithDelay { loadAdWithKey(adUnitId, disableAutoRetries = false) }
    }

    /**
     * Loads the fixed [adUnitId]; unlike [TTPFloorAdjustedRewardedAdImpl] there is no coordinator.
     */
    override fun startCaching() {
        Log.d(TAG, "startCaching: ")
        loadAdWithKey(adUnitId, disableAutoRetries = false)
    }

    companion object {
        private const val TAG = "TTPRewardedAdImpl"
    }
}
