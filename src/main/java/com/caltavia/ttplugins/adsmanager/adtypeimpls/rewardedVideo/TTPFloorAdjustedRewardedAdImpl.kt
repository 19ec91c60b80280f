package com.caltavia.ttplugins.adsmanager.adtypeimpls.rewardedVideo

import android.util.Log
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.floorAdjusted.TTPAdHistoryCollector
import com.caltavia.ttplugins.core.floorAdjusted.TTPFloorAdjustedCoordinator
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPILRDData
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedAdsListener

/**
 * Floor-adjusted counterpart to [TTPRewardedAdImpl].
 *
 * Builds on [TTPBaseRewardedAd], taking the ad unit to load from [coordinator] and recording
 * request/response telemetry with [collector].
 *
 * On each `startCaching()` the coordinator yields either a decision object (load with that
 * ad unit) or null (exhausted: track a sentinel, report not ready and retry after a delay).
 */
internal class TTPFloorAdjustedRewardedAdImpl(
    serviceMap: TTPServiceManager.ServiceMap,
    rewardedAdsListener: TTPRewardedAdsListener,
    amazonExtras: Pair<String, Any>?,
    adSpendListener: AdSpendListener?,
    private val collector: TTPAdHistoryCollector,
    private val coordinator: TTPFloorAdjustedCoordinator,
) : TTPBaseRewardedAd(serviceMap, rewardedAdsListener, amazonExtras, adSpendListener) {

    private var currentKey: String = ""
    /**
     * Stays empty until the first decision arrives, then follows the latest decision.
     */
    override val adUnitId: String get() = currentKey

    override val tag: String
        get() = TAG

    // Telemetry
    private var currentRowId: Long? = null
    private var loadedCalculatedCpm: Double? = null
    private var loadedAdUnitCpm: Double? = null

    private var pendingFailure: PendingFailure? = null

    private data class PendingFailure(
        val key: String,
        val error: String,
        val calculatedCpm: Double?,
        val adUnitCpm: Double?,
    )

    override fun notifyOnILRD(ilrdData: TTPILRDData) {
        rewardedAdsListener.onILRDDataReceived(this, ilrdData, adUnitId, loadedCalculatedCpm, loadedAdUnitCpm)
    }

    override fun notifyOnLoaded(ad: MaxAd) {
        rewardedAdsListener.onLoaded(this, ad.revenue, adUnitId, isWaterfall, loadedCalculatedCpm, loadedAdUnitCpm)
    }

    override fun onAdClosed() {
        // Each close asks the coordinator afresh, so the next ad may use a different unit.
        startCaching()
    }

    /**
     * Coordinator-specific failure behavior: records failed telemetry for the current decision,
     * stores the failure and calls `startCaching()`. The `onFailedToLoad` callback is deferred to
     * `startCaching()`; `onAdIsNotReady` is only dispatched there when the coordinator is exhausted.
     */
    override fun processAdLoadFailed(error: MaxError) {
        Log.d(TAG, "processAdLoadFailed: error=${error.message}")
        // Failed telemetry is written only when a request row was opened; a killed or disabled
        // instance has no row to close.
        currentRowId?.let { collector.trackAdResponse(it, false, null, null) }
        // The key and CPMs are captured now because startCaching replaces them before the deferred
        // onFailedToLoad is sent.
        pendingFailure = PendingFailure(currentKey, error.message, loadedCalculatedCpm, loadedAdUnitCpm)
        startCaching()
    }

    override fun processAdLoaded(ad: MaxAd) {
        Log.d(TAG, "processAdLoaded: adNetwork=${ad.networkName}, revenue=${ad.revenue}")
        super.processAdLoaded(ad)
        // Revenue is scaled by 1000 to match the per-mille CPM units, so a revenue of 0.002 is
        // recorded as 2.0.
        currentRowId?.let { collector.trackAdResponse(it, true, ad.revenue * 1000, adNetwork) }
        // Clearing the row stops a later failure or success from writing a second response to the
        // same request.
        currentRowId = null
    }

    override fun startCaching() {
        Log.d(TAG, "startCaching")
        coordinator.next { decision ->
            // Dispatch the deferred onFailedToLoad callback from the previous attempt first;
            // it is final only when the coordinator has no next decision.
            pendingFailure?.let {
                // The failure is final only when no next decision exists; the missing adUnit CPM
                // is reported as 0.0 while the calculated CPM passes through as null.
                rewardedAdsListener.onFailedToLoad(this, it.error, it.key, decision == null, false, it.calculatedCpm, it.adUnitCpm ?: 0.0)
                pendingFailure = null
            }

            if (decision == null) {
                mAdNetwork = "max-unknown"
                Log.d(TAG, "startCaching: coordinator exhausted, tracking sentinel")
                collector.trackSentinelData(TTPAdType.REWARDED_ADS)
                rewardedAdsListener.onAdIsNotReady("floor adjusted exhausted", mAdNetwork)
                adSpendListener?.onAdLoadFinished(false)
                // Exhaustion does not end loading: after the delay the coordinator is asked again
                // from the start.
                cacheAdWithDelay { startCaching() }
                return@next
            }

            // A decision with an empty or absent adUnit stops this attempt with no retry
            // scheduled, so caching resumes only on the next close or failure.
            val newKey = decision.optString("adUnit").takeIf { it.isNotEmpty() } ?: run {
                Log.e(TAG, "startCaching: missing adUnit in decision, aborting")
                adSpendListener?.onAdLoadFinished(false)
                return@next
            }
            // CPM fields that are missing or not numeric become null rather than aborting the
            // load.
            val calculatedCpm = (decision.opt("calculatedCPM") as? Number)?.toDouble()
            val adUnitCpm = (decision.opt("adUnitCPM") as? Number)?.toDouble()

            Log.d(TAG, "startCaching: key=$newKey, calculatedCPM=$calculatedCpm, adUnitCPM=$adUnitCpm")
            currentKey = newKey
            this.loadedCalculatedCpm = calculatedCpm
            this.loadedAdUnitCpm = adUnitCpm

            // The request is tracked only while the instance is live, yet the load is still issued
            // either way.
            if (!shouldBeKilled && !disabled) {
                currentRowId = collector.trackAdRequest(TTPAdType.REWARDED_ADS, calculatedCpm, adUnitCpm, newKey)
            }
            loadAdWithKey(newKey, disableAutoRetries = true, calculatedCpm = calculatedCpm, adUnitCpm = adUnitCpm)
        }
    }

    companion object {
        private const val TAG = "TTPFloorAdjustedRewardedAdImpl"
    }
}
