/*
 * Loads an interstitial by trying the listed ad unit IDs one after another: each load failure
 * moves on to the next ID until one loads or the list runs out. cachingKey holds the ID being
 * tried and is exposed as both adUnitId and eventsAdUnitId for the base class. The load-failed and
 * load-succeeded hooks log timing both for the current ID and for the whole run before passing
 * control on.
 */
package com.caltavia.ttplugins.adsmanager.adtypeimpls.interstitial

import android.util.Log
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.common.TTPErrorCenter
import com.caltavia.ttplugins.core.common.TTPErrorCode
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialAdListener

internal class TTPWaterfallInterstitialAdImpl: TTPBaseInterstitialAd {
    companion object {
        private const val TAG = "TTPWaterfallInterstitialAdImpl"
    }

    /**
     * Kept in its original order so that each loadAd call starts again from the first ID.
     */
    private val waterfall: List<String>
    private var loadStartTime: Long = 0
    private var initialLoadStartTime: Long = 0
    /**
     * IDs not yet tried; the head is removed as each one is attempted.
     */
    private var iteratingWaterfallArray: MutableList<String> = mutableListOf()
    override var isWaterfall: Boolean = true
    private var cachingKey: String = ""

    constructor(
        serviceMap: TTPServiceManager.ServiceMap,
        waterfall: List<String>,
        interstitialListener: TTPInterstitialAdListener,
        amazonExtras: Pair<String, Any>?
    ) : super(serviceMap, interstitialListener, amazonExtras = amazonExtras) {
        this.waterfall = waterfall
    }

    /**
     * Example: 1500 ms elapsed gives 1.5.
     */
    private fun getLoadingTimeInSeconds(startTime: Long): Double {
        val loadingTimeMs = System.currentTimeMillis() - startTime
        return loadingTimeMs / 1000.0
    }

    override fun loadAd(onLoadingFinished: ((Boolean) -> Unit)?) {
        Log.d(TAG, "loadAd: ")
        currentLoadingCallback = onLoadingFinished
        startCachingFromBeginning()
    }

    override val eventsAdUnitId: String get() {
        return cachingKey
    }

    /**
     * An empty list records an error code and reports failure without loading anything. For
     * ["a","b","c"], cachingKey becomes "a" and ["b","c"] remain.
     */
    private fun startCachingFromBeginning() {
        Log.d(TAG, "startCaching: start of the interstitialWaterfall count=${waterfall.size}")
        if (waterfall.isEmpty()) {
            Log.d(TAG, "startCaching called with empty waterfall")
            TTPErrorCenter.sharedInstance().recordErrorCode(TTPErrorCode.Monetization_Inter_Waterfall_Empty)
            currentLoadingCallback?.invoke(false)
            return
        }

        initialLoadStartTime = System.currentTimeMillis()
        loadStartTime = System.currentTimeMillis()
        iteratingWaterfallArray = waterfall.toMutableList()
        cachingKey = iteratingWaterfallArray.removeAt(0)

        loadAdWithKey(adUnitId, true)
    }

    override val adUnitId: String get() {
        return cachingKey
    }

    override val tag: String get() {
        return TAG
    }

    /**
     * For ["a","b"]: "a" fails and is reported with the last-attempt flag false, then "b" loads;
     * when "b" fails, the flag is true, onAdIsNotReady fires and the callback gets false.
     */
    override fun processAdLoadFailed(error: MaxError) {
        val waterfallLoadingTime = getLoadingTimeInSeconds(loadStartTime)
        Log.d(tag, "onAdFailedToLoad from key = ${adUnitId} and loading time of $waterfallLoadingTime seconds")
        Log.d(tag, "onAdFailedToLoad interstitialWaterfall count = ${iteratingWaterfallArray.size}")

        if (iteratingWaterfallArray.isEmpty()) {
            // No network filled the request, so a fixed network name is reported.
            mAdNetwork = "max-unknown"
            this.interstitialListener.onFailedToLoad(this, error.getMessage(), adUnitId, true)
            this.interstitialListener.onAdIsNotReady(error.getMessage(), mAdNetwork)
            currentLoadingCallback?.invoke(false)
        } else {
            this.interstitialListener.onFailedToLoad(this, error.getMessage(), adUnitId, false)
            cachingKey = iteratingWaterfallArray.removeAt(0)
            loadStartTime = System.currentTimeMillis()
            loadAdWithKey(adUnitId, true)
        }
    }

    /**
     * Logs the time spent on the ID that filled and the time since the first ID, then hands off to
     * the base class.
     */
    override fun processAdLoaded(ad: MaxAd) {
        val waterfallLoadingTime = getLoadingTimeInSeconds(loadStartTime)
        val totalLoadingTime = getLoadingTimeInSeconds(initialLoadStartTime)
        Log.d(tag, "onAdLoaded from key = ${adUnitId} and loading time of $waterfallLoadingTime seconds")
        Log.d(tag, "onAdLoaded adNetwork = ${ad.getNetworkName()}, total loading time = $totalLoadingTime seconds")
        super.processAdLoaded(ad)
    }
}
