/*
 * Loads interstitials from one fixed ad unit key with MAX automatic retries enabled. When a load
 * finally fails, it reports the failure as the last attempt, marks the ad as not ready and
 * completes the load callback with false.
 */
package com.caltavia.ttplugins.adsmanager.adtypeimpls.interstitial

import android.util.Log
import com.applovin.mediation.MaxError
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialAdListener

class TTPInterstitialAdImpl(
    serviceMap: TTPServiceManager.ServiceMap,
    private val key: String,
    interstitialListener: TTPInterstitialAdListener,
    amazonExtras: Pair<String, Any>?
) : TTPBaseInterstitialAd(
    serviceMap = serviceMap,
    interstitialListener = interstitialListener,
    amazonExtras = amazonExtras
) {

    override val adUnitId: String get() = key

    override val eventsAdUnitId: String get() = key

    override val tag: String = TAG

    override fun loadAd(onLoadingFinished: ((Boolean) -> Unit)?) {
        Log.d(TAG, "loadAd: ")
        currentLoadingCallback = onLoadingFinished
        // Unlike the floor-adjusted path, retries stay enabled and no CPM values are passed.
        loadAdWithKey(key, disableAutoRetries = false)
    }

    override fun processAdLoadFailed(error: MaxError) {
        mAdNetwork = "max-unknown"
        // Null key and true mark this as the final failure, since no other ad unit follows.
        interstitialListener.onFailedToLoad(this, error.message, null, true)
        interstitialListener.onAdIsNotReady(error.message, mAdNetwork)
        currentLoadingCallback?.invoke(false)
    }

    companion object {
        private const val TAG = "TTPInterstitialAdImpl"
    }
}
