/*
 * Loads a rewarded unit with a CPM floor that the coordinator returns asynchronously for the unit
 * key. When the coordinator yields null, the unit records a sentinel entry and passes a zero-floor
 * load to cacheAdWithDelay. Otherwise it opens a history row and loads with the returned floor. On
 * a load failure, jsReturnedNull decides between repeating the zero-floor path and requesting a
 * new floor.
 */
package com.caltavia.ttplugins.adsmanager.adtypeimpls.rewardedVideo.dynamic

import android.util.Log
import com.applovin.mediation.MaxError
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.floorAdjusted.TTPAdHistoryCollector
import com.caltavia.ttplugins.core.floorAdjusted.TTPDynamicModeCoordinator
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedAdsListener

/**
 * Dynamic rewarded ad unit that requests a CPM floor from the coordinator
 * and loads with that floor.
 */
class TTPDynamicRewardedFloorUnit(
    serviceMap: TTPServiceManager.ServiceMap,
    rewardedAdsListener: TTPRewardedAdsListener,
    key: String,
    amazonExtras: Pair<String, Any>?,
    collector: TTPAdHistoryCollector?,
    private val coordinator: TTPDynamicModeCoordinator,
    unitDelegate: TTPDynamicRewardedAdUnitDelegate
) : TTPDynamicRewardedAdUnit(serviceMap, rewardedAdsListener, key, amazonExtras, collector, unitDelegate) {

    companion object {
        private const val TAG = "TTPDynamicRewardedFloorUnit"
    }

    /**
     * Records whether the last floor request yielded null, so processAdLoadFailed repeats the
     * zero-floor load instead of asking the coordinator again.
     */
    private var jsReturnedNull: Boolean = false

    override fun startCaching() {
        Log.d(TAG, "startCaching: requesting floor for key=$unitKey")

        // The callback may run after disable or killObject, so it drops the result when either
        // flag is set.
        coordinator.getFloorForAdUnit(unitKey) { floorCpm ->
            if (disabled || shouldBeKilled) return@getFloorForAdUnit
            if (floorCpm == null) {
                Log.d(TAG, "startCaching: JS returned null, tracking sentinel key=$unitKey")
                jsReturnedNull = true
                collector?.trackSentinelData(TTPAdType.REWARDED_ADS, unitKey)
                cacheAdWithDelay { loadWithZeroFloor() }
                return@getFloorForAdUnit
            }

            adUnitCpm = floorCpm
            jsReturnedNull = false
            Log.d(TAG, "startCaching: floor=$floorCpm key=$unitKey")

            // The row id is kept so that processAdLoaded or processAdLoadFailed can close it; it
            // stays null when there is no collector.
            currentRowId = collector?.trackAdRequest(TTPAdType.REWARDED_ADS, null, floorCpm, unitKey)
            loadAdWithKey(unitKey, true, null, floorCpm, floorCpm)
        }
    }

    override fun processAdLoadFailed(error: MaxError) {
        Log.d(TAG, "processAdLoadFailed: error=${error.message}")
        // A failed load is recorded as unsuccessful, with no revenue and no network, and then the
        // row is cleared.
        currentRowId?.let { rowId ->
            collector?.trackAdResponse(rowId, false, null, null)
        }
        currentRowId = null

        unitDelegate?.onUnitFailedToLoad(this, unitKey, error)

        // If JS returned null, go to loadWithZeroFloor with delay.
        // If JS returned a floor but MAX failed, retry normally.
        if (jsReturnedNull) {
            cacheAdWithDelay { loadWithZeroFloor() }
        } else {
            // Asks the coordinator for a fresh floor right away, without going through
            // cacheAdWithDelay.
            startCaching()
        }
    }

    override val tag: String get() = TAG

    private fun loadWithZeroFloor() {
        // Checked again because this runs from the lambda given to cacheAdWithDelay, separately
        // from the floor callback's own check.
        if (disabled || shouldBeKilled) return
        Log.d(TAG, "loadWithZeroFloor: key=$unitKey")
        // The request is tracked with 0.0 as its floor, the same value passed to the load.
        currentRowId = collector?.trackAdRequest(TTPAdType.REWARDED_ADS, null, 0.0, unitKey)
        loadAdWithKey(unitKey, true, null, 0.0, 0.0)
    }
}
