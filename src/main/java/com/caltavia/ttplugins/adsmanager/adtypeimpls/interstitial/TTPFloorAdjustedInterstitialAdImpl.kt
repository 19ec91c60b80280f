/*
 * Loads interstitials through a chain of ad units that the coordinator picks one at a time, each
 * with its own calculated and ad-unit CPM. loadAd asks the coordinator for the next decision,
 * records a request row with the collector and loads that key with automatic retries disabled. A
 * failed load marks that row unsuccessful, keeps the error as a pending failure and calls loadAd
 * again with the same callback. The pending failure is reported once the next decision shows
 * whether it was the last one. The chain ends on a successful load or when the coordinator returns
 * null. The CPM fields and row id are shared with the load and notify methods, so loadAd must run
 * before those callbacks arrive.
 */
package com.caltavia.ttplugins.adsmanager.adtypeimpls.interstitial

import android.util.Log
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.floorAdjusted.TTPAdHistoryCollector
import com.caltavia.ttplugins.core.floorAdjusted.TTPFloorAdjustedCoordinator
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPILRDData
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialAdListener

class TTPFloorAdjustedInterstitialAdImpl(
    serviceMap: TTPServiceManager.ServiceMap,
    private val collector: TTPAdHistoryCollector,
    private val coordinator: TTPFloorAdjustedCoordinator,
    interstitialAdsListener: TTPInterstitialAdListener,
    amazonExtras: Pair<String, Any>?
) : TTPBaseInterstitialAd(
    serviceMap = serviceMap,
    interstitialListener = interstitialAdsListener,
    amazonExtras = amazonExtras
) {

    /**
     * Both adUnitId and eventsAdUnitId return this, so they are empty until the first decision is
     * applied.
     */
    private var currentKey: String = ""
    private var loadedCalculatedCpm: Double? = null
    private var loadedAdUnitCpm: Double? = null
    /**
     * Links the request row to its response. It is cleared after a success, so later failures do
     * not update that row again.
     */
    private var currentRowId: Long? = null
    /**
     * Holds the last failure until the next decision arrives. That decision supplies the flag
     * telling the listener whether this was the final ad unit.
     */
    private var pendingFailure: PendingFailure? = null

    override val tag: String = TAG

    override val adUnitId: String get() = currentKey

    override val eventsAdUnitId: String get() = currentKey

    override fun loadAd(onLoadingFinished: ((Boolean) -> Unit)?) {
        Log.d(TAG, "loadAd")
        currentLoadingCallback = onLoadingFinished
        coordinator.next { decision ->
            // A previous failure is reported only once it is known whether another ad unit follows
            pendingFailure?.let { failure ->
                interstitialListener.onFailedToLoad(
                    this, failure.error, failure.key, decision == null,
                    failure.calculatedCpm, failure.adUnitCpm ?: 0.0
                )
                pendingFailure = null
            }
            if (decision == null) {
                mAdNetwork = "max-unknown"
                Log.d(TAG, "loadAd: coordinator exhausted, tracking sentinel")
                collector.trackSentinelData(TTPAdType.INTERSTITIALS)
                interstitialListener.onAdIsNotReady("floor adjusted exhausted", mAdNetwork)
                onLoadingFinished?.invoke(false)
                return@next
            }
            // A missing or empty adUnit ends the load without reporting a failure or tracking
            // data.
            val adUnit = decision.optString("adUnit").takeIf { it.isNotEmpty() }
            if (adUnit == null) {
                Log.e(TAG, "loadAd: missing adUnit in decision, aborting")
                onLoadingFinished?.invoke(false)
                return@next
            }
            // Non-numeric values become null; for example, the string "1.5" fails the Number cast.
            val calculatedCPM = (decision.opt("calculatedCPM") as? Number)?.toDouble()
            val adUnitCPM = (decision.opt("adUnitCPM") as? Number)?.toDouble()
            Log.d(TAG, "loadAd: key=$adUnit, calculatedCPM=$calculatedCPM, adUnitCPM=$adUnitCPM")
            currentKey = adUnit
            loadedCalculatedCpm = calculatedCPM
            loadedAdUnitCpm = adUnitCPM
            currentRowId = collector.trackAdRequest(TTPAdType.INTERSTITIALS, calculatedCPM, adUnitCPM, adUnit)
            // With retries disabled, each failure comes back to processAdLoadFailed, so the
            // coordinator chooses the next unit.
            loadAdWithKey(
                key = adUnit,
                disableAutoRetries = true,
                calculatedCpm = loadedCalculatedCpm,
                adUnitCpm = loadedAdUnitCpm
            )
        }
    }

    override fun processAdLoadFailed(error: MaxError) {
        Log.d(TAG, "processAdLoadFailed: error=${error.message}")
        currentRowId?.let { collector.trackAdResponse(it, false, null, null) }
        pendingFailure = PendingFailure(
            key = currentKey,
            error = error.message,
            calculatedCpm = loadedCalculatedCpm,
            adUnitCpm = loadedAdUnitCpm
        )
        // Loads again with the same callback, so the caller gets one result after success or
        // exhaustion.
        loadAd(currentLoadingCallback)
    }

    override fun processAdLoaded(ad: MaxAd) {
        Log.d(TAG, "processAdLoaded: adNetwork=${ad.networkName}, revenue=${ad.revenue}")
        super.processAdLoaded(ad)
        // Revenue is scaled by 1000; for example, 0.0025 is stored as 2.5.
        currentRowId?.let { collector.trackAdResponse(it, true, ad.revenue * 1000, getAdNetwork()) }
        currentRowId = null
    }

    override fun notifyOnLoaded(ad: MaxAd) {
        // Unlike the base flow, this passes the CPMs of the decision that produced the load.
        interstitialListener.onLoaded(this, ad.revenue, eventsAdUnitId, isWaterfall, loadedCalculatedCpm, loadedAdUnitCpm)
    }

    override fun notifyOnILRD(ilrdData: TTPILRDData) {
        interstitialListener.onILRDDataReceived(this, ilrdData, eventsAdUnitId, loadedCalculatedCpm, loadedAdUnitCpm)
    }

    companion object {
        private const val TAG = "TTPFloorAdjustedInterstitialAdImpl"
    }

    private data class PendingFailure(
        val key: String,
        val error: String,
        val calculatedCpm: Double?,
        val adUnitCpm: Double?
    )
}
