package com.caltavia.ttplugins.adsmanager.adtypeimpls.interstitial.dynamic

import android.util.Log
import com.applovin.mediation.MaxError
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.floorAdjusted.TTPAdHistoryCollector
import com.caltavia.ttplugins.core.floorAdjusted.TTPDynamicModeCoordinator
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialAdListener

/**
 * Single interstitial floor unit. Fetches an eCPM floor from
 * [TTPDynamicModeCoordinator] and caches an ad through [TTPDynamicInterstitialAdUnit].
 *
 * On failure: requests a new floor right away, or, if the last floor fetch returned null,
 * retries with a zero floor after exponential backoff.
 */
internal class TTPDynamicInterstitialFloorUnit(
    serviceMap: TTPServiceManager.ServiceMap,
    interstitialListener: TTPInterstitialAdListener,
    key: String,
    amazonExtras: Pair<String, Any>?,
    collector: TTPAdHistoryCollector?,
    private val coordinator: TTPDynamicModeCoordinator,
    unitDelegate: TTPDynamicInterstitialAdUnitDelegate,
) : TTPDynamicInterstitialAdUnit(serviceMap, interstitialListener, key, amazonExtras, collector, unitDelegate) {

    /**
     * Set to true when the last JS floor fetch returned null.
     * Controls which retry path runs after a failed load:
     *   - true  → delayed zero-floor load
     *   - false → immediate request for a new floor
     * Reset to false whenever we get a real floor back from JS.
     */
    private var jsReturnedNull = false

    /**
     * Subclass tag so base-class logs such as cacheAdWithDelay show which unit kind emitted them.
     */
    override val tag = TAG

    override fun startCaching() {
        Log.d(TAG, "startCaching: requesting floor for key=$unitKey")
        coordinator.getFloorForAdUnit(unitKey) { result ->
            if(disabled) return@getFloorForAdUnit
            // A null floor still gets a sentinel row but no request row, so currentRowId stays
            // unset for this cycle.
            if (result == null) {
                Log.d(TAG, "startCaching: JS returned null, tracking sentinel key=$unitKey")
                jsReturnedNull = true
                // Log a sentinel row for the failed JS floor fetch.
                collector?.trackSentinelData(TTPAdType.INTERSTITIALS, unitKey)
                // JS floor unavailable — retry with a zero floor after delay.
                cacheAdWithDelay { loadWithZeroFloor() }
                return@getFloorForAdUnit
            }

            // The same floor value is passed for both floor arguments of loadAdWithKey.
            adUnitCpm = result
            jsReturnedNull = false
            Log.d(TAG, "startCaching: floor=$result key=$unitKey")
            // Request row is opened before loading so processAdLoaded or processAdLoadFailed can
            // close it with the matching row id.
            currentRowId = collector?.trackAdRequest(TTPAdType.INTERSTITIALS, null, result, unitKey)
            loadAdWithKey(unitKey, true, null, result, result)
        }
    }

    // ── Failure handling ─────────────────────────────────────────────────────

    /**
     * Retries using a floor of 0.
     * Called from the delayed retry when JS floor fetch previously returned null.
     */
    private fun loadWithZeroFloor() {
        // Checked again because a load may be requested after disable outside the delayed
        // runnable's own guard.
        if (disabled) return
        Log.d(TAG, "loadWithZeroFloor: key=$unitKey")
        // A zero-floor request is logged with floor 0.0 so history distinguishes it from floored
        // requests.
        currentRowId = collector?.trackAdRequest(TTPAdType.INTERSTITIALS, null, 0.0, unitKey)
        loadAdWithKey(unitKey, true, null, 0.0, 0.0)
    }

    override fun processAdLoadFailed(error: MaxError) {
        Log.d(TAG, "processAdLoadFailed: error=${error.message}")
        // Failure is logged with no floor and no source; the row id is then cleared so a late
        // callback cannot reuse it.
        currentRowId?.let { rid ->
            collector?.trackAdResponse(rid, false, null, null)
        }
        currentRowId = null
        unitDelegate?.onUnitFailedToLoad(this, unitKey, error)
        // After a null floor, every later failure keeps retrying at zero floor with growing delay
        // until a real floor resets the flag via startCaching.
        if (jsReturnedNull) {
            // JS floor unavailable — retry with a zero floor after exponential backoff.
            cacheAdWithDelay { loadWithZeroFloor() }
            return
        }
        
        // Immediate, without backoff: the coordinator is asked for a fresh floor right after each
        // floored failure.
        startCaching() // Getting new floor & re-caching ad.
    }

    companion object {
        private const val TAG = "TTPDynamicInterstitialFloorUnit"
    }
}
