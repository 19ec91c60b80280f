/*
 * Loads rewarded ads by trying a list of ad unit keys in order, one load per key. Each load uses
 * the current key, and a failed load moves on to the next key in a working copy of the list. When
 * every key has failed, listeners hear of a full failure and the walk restarts from the first key
 * after a delay. Closing an ad also restarts it. Load results arrive in processAdLoaded and
 * processAdLoadFailed, which read the current key through adUnitId.
 */
package com.caltavia.ttplugins.adsmanager.adtypeimpls.rewardedVideo

import android.util.Log
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.common.TTPErrorCenter
import com.caltavia.ttplugins.core.common.TTPErrorCode
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedAdsListener

class TTPWaterfallRewardedAdImpl(
    serviceMap: TTPServiceManager.ServiceMap,
    private val waterfall: MutableList<String>,
    rewardedAdsListener: TTPRewardedAdsListener,
    amazonExtras: Pair<String, Any>?,
    adSpendListener: AdSpendListener?
) :
    TTPBaseRewardedAd(serviceMap, rewardedAdsListener, amazonExtras, adSpendListener) {
    /**
     * Keys still to try after the current one, consumed from the front.
     */
    private var iteratingWaterfallArray = ArrayList<String>()
    /**
     * Key of the current load attempt, returned by adUnitId; stays empty until the first start
     * with a non-empty waterfall.
     */
    private var cachingKey = ""

    override var isWaterfall: Boolean
        get() = waterfallEnabled
        set(isWaterfall) {
            waterfallEnabled = isWaterfall
        }

    private fun startCachingFromBeginning() {
        Log.d(TAG, "loadAd: start of the rewardedAdWaterfall count=${waterfall.size}")
        // With no keys nothing is loaded and no retry is scheduled, so loading only starts again
        // when this method is called again.
        if (waterfall.isEmpty()) {
            Log.d(TAG, "startCaching called with empty waterfall")
            TTPErrorCenter.sharedInstance().recordErrorCode(TTPErrorCode.Monetization_RV_Waterfall_Empty)
            return
        }
        initialLoadStartTime = System.currentTimeMillis()
        loadStartTime = System.currentTimeMillis()
        // Copying means changeWaterfall only affects the next restart; for example, waterfall [A,
        // B, C] gives cachingKey A and leaves [B, C] to try.
        iteratingWaterfallArray = ArrayList(waterfall)
        cachingKey = iteratingWaterfallArray.removeAt(0)

        loadAdWithKey(adUnitId, true)
    }

    /**
     * Replaces the contents of the shared list in place, while a walk already in progress keeps
     * using its copy.
     */
    fun changeWaterfall(newWaterfall: List<String>) {
        this.waterfall.clear()
        this.waterfall.addAll(newWaterfall)
    }


    override fun onAdClosed() {
        startCachingFromBeginning()

    }

    override val tag: String get() {
        return TAG
    }


    override val adUnitId: String
        get() = cachingKey

    override fun startCaching() {
        Log.d(TAG, "startCaching: ")
        startCachingFromBeginning()
    }

    override fun processAdLoaded(ad: MaxAd) {
        val mLoadingTime = getLoadingTimeInSeconds(loadStartTime)
        val totalLoadingTime = getLoadingTimeInSeconds(initialLoadStartTime)
        Log.d(TAG, "onAdLoaded from key = $adUnitId and loading time of $mLoadingTime seconds")
        Log.d(
            TAG,
            "onAdLoaded adNetwork = ${ad.networkName}, total loading time = $totalLoadingTime seconds"
        )
        super.processAdLoaded(ad)
    }

    override fun processAdLoadFailed(error: MaxError) {
        val mLoadingTime = getLoadingTimeInSeconds(loadStartTime)
        Log.d(tag, "onAdFailedToLoad from key = $adUnitId and loading time of $mLoadingTime seconds")
        Log.d(tag, "onAdFailedToLoad rewardedAdsWaterfall count = ${iteratingWaterfallArray.size}")

        // An empty copy means the key that just failed was the last one; the true flag passed here
        // marks the whole chain as failed, while the false flag below marks a single key.
        if (iteratingWaterfallArray.isEmpty()) {
            mAdNetwork = "max-unknown"
            rewardedAdsListener?.onFailedToLoad(
                this,
                error.message,
                adUnitId,
                true,
                isWaterfall
            )
            rewardedAdsListener?.onAdIsNotReady(error.message, mAdNetwork)
            adSpendListener?.onAdLoadFinished(false)
            // Whole waterfall failed: retry from the first key after a delay
            cacheAdWithDelay { startCachingFromBeginning() }
            return
        }
        rewardedAdsListener?.onFailedToLoad(
            this,
            error.message,
            adUnitId,
            false,
            isWaterfall
        )

        // Tracing [A, B, C]: when A fails, B is taken and [C] remains; when C fails, the branch
        // above runs.
        cachingKey = iteratingWaterfallArray.removeAt(0)
        loadStartTime = System.currentTimeMillis()
        loadAdWithKey(adUnitId, true)
    }

    private var initialLoadStartTime: Long = 0

    private var loadStartTime: Long = 0

    private var waterfallEnabled = true


    companion object {
        private const val TAG = "TTPWaterfallRewardedAdImpl"
    }
}
