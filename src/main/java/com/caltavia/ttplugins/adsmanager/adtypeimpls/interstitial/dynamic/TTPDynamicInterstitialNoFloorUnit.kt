package com.caltavia.ttplugins.adsmanager.adtypeimpls.interstitial.dynamic

import android.util.Log
import com.applovin.mediation.MaxError
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialAdListener

/**
 * Dynamic interstitial unit without a floor — no coordinator call, no history collector.
 *
 * Mintegral revenue tracking is handled by [TTPDynamicInterstitialAdUnit.onRevenuePaidInternal].
 */
internal class TTPDynamicInterstitialNoFloorUnit(
    serviceMap: TTPServiceManager.ServiceMap,
    interstitialListener: TTPInterstitialAdListener,
    key: String,
    amazonExtras: Pair<String, Any>?,
    unitDelegate: TTPDynamicInterstitialAdUnitDelegate,
) : TTPDynamicInterstitialAdUnit(serviceMap, interstitialListener, key, amazonExtras, unitDelegate = unitDelegate) {
    override val tag = TAG

    // ── TTPDynamicInterstitialAdUnit implementation ──────────────────────────

    override fun startCaching() {
        Log.d(TAG, "startCaching key=$unitKey")
        // No floor values and no collector row; this unit never sets currentRowId, so
        // processAdLoaded skips history tracking.
        loadAdWithKey(unitKey, disableAutoRetries = false)
    }

    override fun processAdLoadFailed(error: MaxError) {
        Log.d(TAG, "processAdLoadFailed: error=${error.message}")
        // Delegate is told before the retry is scheduled, so it sees every failure even while
        // backoff continues.
        unitDelegate?.onUnitFailedToLoad(this, unitKey, error)
        // No-floor unit — retry caching after exponential backoff.
        cacheAdWithDelay { startCaching() }
    }

    companion object {
        private const val TAG = "TTPDynamicInterstitialNoFloorUnit"
    }
}
