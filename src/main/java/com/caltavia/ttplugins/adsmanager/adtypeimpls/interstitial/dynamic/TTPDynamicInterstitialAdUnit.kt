package com.caltavia.ttplugins.adsmanager.adtypeimpls.interstitial.dynamic

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.caltavia.ttplugins.adsmanager.adtypeimpls.interstitial.TTPBaseInterstitialAd
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.common.TTPBreadCrumbs
import com.caltavia.ttplugins.core.floorAdjusted.TTPAdHistoryCollector
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialAdListener
import kotlin.math.min
import kotlin.math.pow

/**
 * Abstract base for a single dynamic interstitial ad unit.
 *
 * Max lifecycle callbacks are intercepted in the corresponding internal methods and
 * forwarded to [unitDelegate].
 *
 * Two concrete subclasses are provided:
 *   - [TTPDynamicInterstitialFloorUnit]   — eCPM floor from the coordinator
 *   - [TTPDynamicInterstitialNoFloorUnit] — no floor
 *
 * On failure both subclasses may call [cacheAdWithDelay] for exponential retry backoff.
 */
internal abstract class TTPDynamicInterstitialAdUnit(
    serviceMap: TTPServiceManager.ServiceMap,
    interstitialListener: TTPInterstitialAdListener,
    val unitKey: String,
    amazonExtras: Pair<String, Any>?,
    var collector: TTPAdHistoryCollector? = null,
    var unitDelegate: TTPDynamicInterstitialAdUnitDelegate?,
) : TTPBaseInterstitialAd(serviceMap, interstitialListener, amazonExtras) {

    // ── State ────────────────────────────────────────────────────────────────

    /** eCPM floor for this unit, set on each caching cycle. */
    var adUnitCpm: Double? = null

    /**
     * Revenue (USD) of the currently cached ad, observed from [processAdLoaded].
     */
    var loadedRevenue: Double = Double.NaN

    /** Row id of the pending request in [collector], cleared once a response is tracked. */
    var currentRowId: Long? = null

    /**
     * Once true, pending retries skip their action and a late floor callback returns early;
     * nothing shown sets it back to false.
     */
    var disabled: Boolean = false

    /**
     * Count of consecutive failed caching cycles; reset to 0 on a successful load and on disable,
     * so the backoff starts again at 2s.
     */
    private var cachingRetryAttempt = 0

    // ── Retry helper ─────────────────────────────────────────────────────────

    private val handler = Handler(Looper.getMainLooper())

    private var retryRunnable: Runnable? = null

    /**
     * Schedules [action] after an exponential backoff delay (2s, 4s, 8s, …, 64s cap)
     * based on the number of consecutive failures to cache.
     */
    protected fun cacheAdWithDelay(action: () -> Unit) {
        // Increment happens before the pow, so the first failure waits 2^1 = 2s; min(6, …) caps it
        // at 2^6 = 64s from the sixth failure on.
        val delay = 2.0.pow(min(6, ++cachingRetryAttempt)).toLong()
        Log.d(tag, "cacheAdWithDelay: attempt=$cachingRetryAttempt delay=${delay}s key=$unitKey")
        // Cancel any retry still pending so one unit never has two reloads queued at once.
        retryRunnable?.let { handler.removeCallbacks(it) }
        retryRunnable = Runnable {
            // Cleared before running so a failure inside action can schedule a new retry without
            // it being removed by this one.
            retryRunnable = null
            
            // Only attempt reload if unit wasn't disabled
            if(!this.disabled) {
                action()
            }
        }
        // Delay is in seconds; postDelayed wants milliseconds, e.g. 8s becomes 8000.
        handler.postDelayed(retryRunnable!!, delay * 1000)
    }

    /**
     * Cancels the pending retry and resets the attempt count; the disabled flag still guards
     * callbacks already in flight.
     */
    override fun disable() {
        this.disabled = true
        retryRunnable?.let { handler.removeCallbacks(it) }
        retryRunnable = null
        cachingRetryAttempt = 0
    }

    // ── Caching contract ─────────────────────────────────────────────────────

    /**
     * Initiates a caching attempt.
     */
    abstract fun startCaching()

    // ── TTPBaseInterstitialAd implementation ─────────────────────────────────

    /** Not supported for dynamic units. Use [startCaching] instead. */
    override fun loadAd(onLoadingFinished: ((Boolean) -> Unit)?) {
        // Dynamic units drive their own load cycle through startCaching, so the generic
        // callback-based load always throws here.
        throw IllegalStateException("loadAd(onLoadingFinished) is not supported for dynamic units — use startCaching()")
    }

    override val adUnitId: String get() = unitKey

    override val eventsAdUnitId: String get() = unitKey

    // ── MaxAdListener overrides — forwarded to unitDelegate ──────────────────

    override fun onAdClickedInternal(ad: MaxAd) {
        unitDelegate?.onUnitClicked(this, ad)
    }

    override fun onAdDisplayFailedInternal(ad: MaxAd, error: MaxError) {
        unitDelegate?.onUnitFailedToDisplay(this, ad, error)
    }

    override fun onAdDisplayedInternal(ad: MaxAd) {
        // Network name is recorded before the delegate runs so anything it reads already sees the
        // displaying network.
        maxNetworkName = ad.networkName
        unitDelegate?.onUnitDisplayed(this, ad)
    }

    override fun onAdHiddenInternal(ad: MaxAd) {
        unitDelegate?.onUnitHidden(this, ad)
    }

    // ── Revenue ──────────────────────────────────────────────────────────────

    override fun onRevenuePaidInternal(ad: MaxAd) {
        mintegralROASDataPostback(ad)
        unitDelegate?.onUnitRevenuePaid(this, ad)
    }

    // ── Ad cached lifecycle — stores revenue, ends tracking, forwards to delegate
    override fun processAdLoaded(ad: MaxAd) {
        TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.INTER_CACHED, "true")
        // A successful load ends the failure streak, so the next failure waits 2s again.
        cachingRetryAttempt = 0
        // ad.revenue is USD per impression; it is tracked as eCPM (per 1000 impressions).
        loadedRevenue = ad.revenue
        mAdNetwork = extractAdNetwork(ad)
        maxWaterfall = ad.waterfall
        sendAdLoadedBreadcrumb(ad, "INTERSTITIAL")
        // Only a request that logged a row gets a response; clearing the id keeps the same row
        // from being answered twice.
        currentRowId?.let { rid ->
            collector?.trackAdResponse(rid, true, ad.revenue * 1000, ad.networkName)
            currentRowId = null
        }
        unitDelegate?.onUnitLoaded(this, ad)
    }
}
