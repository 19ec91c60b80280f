/*
 * Combines one optional no-floor ad unit and any number of floor ad units into a single
 * interstitial that caches them all at once and shows whichever loaded unit reports the highest
 * revenue. The units are built once during construction from the configuration, and each reports
 * back through the unit delegate callbacks, which turn unit events into interstitial listener
 * calls. A ready latch makes onAdIsReady fire only once until loadAd, disable, a failed show or a
 * hidden ad resets it. show stores the dismiss callback that onUnitHidden later runs.
 */
package com.caltavia.ttplugins.adsmanager.adtypeimpls.interstitial.dynamic

import android.util.Log
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.caltavia.ttplugins.adsmanager.adtypeimpls.interstitial.TTPBaseInterstitialAd
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.floorAdjusted.TTPAdHistoryCollector
import com.caltavia.ttplugins.core.floorAdjusted.TTPDynamicModeAdUnitConfiguration
import com.caltavia.ttplugins.core.floorAdjusted.TTPDynamicModeCoordinator
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAd
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPILRDData
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialAdListener

internal class TTPDynamicInterstitialAd(
    serviceMap: TTPServiceManager.ServiceMap,
    interstitialListener: TTPInterstitialAdListener,
    amazonExtras: Pair<String, Any>?,
    adUnitConfig: TTPDynamicModeAdUnitConfiguration,
    coordinator: TTPDynamicModeCoordinator,
    collector: TTPAdHistoryCollector
) : TTPBaseInterstitialAd(
    serviceMap = serviceMap,
    interstitialListener = interstitialListener,
    amazonExtras = amazonExtras
), TTPDynamicInterstitialAdUnitDelegate {

    /**
     * Latch so that only the first unit load after a reset triggers onAdIsReady; later loads still
     * report onLoaded but no second ready.
     */
    private var isReadyFired: Boolean = false
    /**
     * Set when a unit is displayed and never cleared, so maxAdUnitId keeps returning the last
     * displayed unit's id after it is hidden, and "NA" before any display.
     */
    private var showingUnit: TTPDynamicInterstitialAdUnit? = null

    private var noFloorUnit: TTPDynamicInterstitialNoFloorUnit? = null
    private var floorUnits: List<TTPDynamicInterstitialFloorUnit> = emptyList()

    init {
        createUnits(
            serviceMap = serviceMap,
            interstitialListener = interstitialListener,
            amazonExtras = amazonExtras,
            config = adUnitConfig,
            coordinator = coordinator,
            collector = collector
        )
        Log.d(TAG, "init: noFloor=${adUnitConfig.noFloorAdUnit} floorUnits=${adUnitConfig.floorAdUnits.size}")
    }

    private fun createUnits(
        serviceMap: TTPServiceManager.ServiceMap,
        interstitialListener: TTPInterstitialAdListener,
        amazonExtras: Pair<String, Any>?,
        config: TTPDynamicModeAdUnitConfiguration,
        coordinator: TTPDynamicModeCoordinator,
        collector: TTPAdHistoryCollector
    ) {
        // A null noFloorAdUnit in the config leaves this null; every later access is null-safe, so
        // the ad can run with floor units only.
        noFloorUnit = config.noFloorAdUnit?.let { unitKey ->
            TTPDynamicInterstitialNoFloorUnit(
                serviceMap = serviceMap,
                interstitialListener = interstitialListener,
                key = unitKey,
                amazonExtras = amazonExtras,
                unitDelegate = this
            )
        }

        // One floor unit per configured key, in config order; only floor units get the collector
        // and coordinator, and an empty key list gives no floor units.
        floorUnits = config.floorAdUnits.map { unitKey ->
            TTPDynamicInterstitialFloorUnit(
                serviceMap = serviceMap,
                interstitialListener = interstitialListener,
                key = unitKey,
                amazonExtras = amazonExtras,
                collector = collector,
                coordinator = coordinator,
                unitDelegate = this
            )
        }

        Log.d(TAG, "createUnits: noFloor=%${noFloorUnit?.unitKey} floorUnits=${floorUnits.size}")
    }

    private fun logDebugCurrentAdShow() {
        // Floor units come first, then the no-floor unit if present; the three lists passed to the
        // listener are index-aligned with this order.
        val units = floorUnits + listOfNotNull(noFloorUnit)
        val adUnitKeys = units.map { it.unitKey }
        // Unloaded units and loaded ones with an empty network name both report "NA", and price
        // falls back to 0.0 when unloaded or NaN. For example, one loaded floor unit at 0.02 plus
        // an unloaded no-floor unit gives prices [0.02, 0.0].
        val adNetworkNames = units.map { if (it.isLoaded) it.adNetwork.ifEmpty { "NA" } else "NA" }
        val adPrice = units.map { if (it.isLoaded && !it.loadedRevenue.isNaN()) it.loadedRevenue else 0.0 }
        interstitialListener.onDebugCurrentAdShow(
            adUnitKeys,
            adNetworkNames,
            adPrice
        )
    }

    // Disable all units and reset the ready latch
    override fun disable() {
        Log.d(TAG, "disable")
        isReadyFired = false
        interstitialListener.disableAd()
        noFloorUnit?.disable()
        floorUnits.forEach { it.disable() }
    }

    /**
     * Prefers the no-floor key, then the first floor key, and is an empty string when no units
     * were configured.
     */
    override val adUnitId: String get() = noFloorUnit?.unitKey ?: floorUnits.firstOrNull()?.unitKey ?: ""

    override val eventsAdUnitId: String get() = adUnitId

    override val tag: String = TAG

    /**
     * True as soon as any single unit holds an ad.
     */
    override fun isLoaded(): Boolean = (noFloorUnit?.isLoaded == true) || floorUnits.any { it.isLoaded }

    override fun loadAd(onLoadingFinished: ((Boolean) -> Unit)?) {
        Log.d(TAG, "loadAd: noFloor=${noFloorUnit?.unitKey} floorUnits=${floorUnits.size}")
        isReadyFired = false
        // Disabled flags are cleared before startCaching so units stopped by disable() resume
        // loading.
        noFloorUnit?.disabled = false
        floorUnits.forEach { it.disabled = false }
        noFloorUnit?.startCaching()
        floorUnits.forEach { it.startCaching() }
    }

    override fun maxAdUnitId(): String = showingUnit?.maxAdUnitId() ?: "NA"

    override fun onUnitClicked(unit: TTPDynamicInterstitialAdUnit, ad: MaxAd) {
        interstitialListener.onClick(unit)
    }

    override fun onUnitDisplayed(unit: TTPDynamicInterstitialAdUnit, ad: MaxAd) {
        showingUnit = unit
        // ILRD data is built from the MaxAd, then its adUnitId is replaced with the unit's key so
        // reporting is attributed to that unit.
        val ilrdData = createILRDData(ad).apply { adUnitId = unit.unitKey }
        interstitialListener.onILRDDataReceived(
            unit,
            ilrdData,
            unit.unitKey,
            null,
            unit.adUnitCpm
        )
        interstitialListener.onShown(unit)
    }

    override fun onUnitFailedToDisplay(unit: TTPDynamicInterstitialAdUnit, ad: MaxAd, error: MaxError) {
        Log.d(TAG, "onUnitFailedToDisplay: key=${unit.unitKey} error=${error.message}")
        interstitialListener.onShowFailed(unit, error.message, unit.unitKey)
        // Self-heal
        isReadyFired = false
        // Clearing the latch and re-caching the failed unit lets its next load fire onAdIsReady
        // again.
        unit.disabled = false
        unit.startCaching()
    }

    override fun onUnitFailedToLoad(unit: TTPDynamicInterstitialAdUnit, adUnitId: String, error: MaxError) {
        Log.d(TAG, "onUnitFailedToLoad: key=${unit.unitKey} error=${error.message}")
        interstitialListener.onFailedToLoad(
            unit,
            error.message,
            unit.unitKey,
            true,
            null,
            unit.adUnitCpm
        )
        // Report not-ready only if no unit remains loaded
        if (!isLoaded()) {
            interstitialListener.onAdIsNotReady(error.message, unit.adNetwork)
        }
    }

    override fun onUnitHidden(unit: TTPDynamicInterstitialAdUnit, ad: MaxAd) {
        Log.d(TAG, "onUnitHidden: key=${unit.unitKey}")
        interstitialListener.onClosed(unit)
        // Runs the callback stored by the most recent show; nothing runs if show was never called.
        currentOnDismiss?.invoke()
        // Re-arm the unit that was shown
        isReadyFired = false
        unit.disabled = false
        unit.startCaching()
    }

    override fun onUnitLoaded(unit: TTPDynamicInterstitialAdUnit, ad: MaxAd) {
        Log.d(TAG, "onUnitLoaded: key=${unit.unitKey} loadedRevenue=${unit.loadedRevenue}")
        interstitialListener.onAdRevenueReceived(ad.revenue)
        interstitialListener.onLoaded(
            unit,
            ad.revenue,
            unit.unitKey,
            true,
            null,
            unit.adUnitCpm
        )
        // Example: floor unit A loads, then the no-floor unit loads; both report onLoaded, but
        // only A's network reaches onAdIsReady.
        if (!isReadyFired) {
            isReadyFired = true
            interstitialListener.onAdIsReady(unit.adNetwork)
        }
    }

    override fun onUnitRevenuePaid(unit: TTPDynamicInterstitialAdUnit, ad: MaxAd) {
        val ilrdData = createILRDData(ad).apply { adUnitId = unit.unitKey }
        interstitialListener.onAdRevenuePaid(unit, ilrdData)
    }

    override fun processAdLoadFailed(error: MaxError) {

    }

    override fun show(onDismiss: () -> Unit) {
        currentOnDismiss = onDismiss
        // Picks the loaded unit with the highest loadedRevenue; on a tie maxByOrNull keeps the
        // first, so a floor unit wins over the no-floor unit at equal revenue. A floor unit at
        // 0.03 against a no-floor unit at 0.05 shows the no-floor unit.
        val candidate = (floorUnits.filter { it.isLoaded } + listOfNotNull(
            noFloorUnit?.takeIf { it.isLoaded }
        )).maxByOrNull { it.loadedRevenue }

        if (candidate == null) {
            Log.d(TAG, "show: no loaded unit available")
            // Returns without notifying the listener or running onDismiss, though the dismiss
            // callback stays stored.
            return
        }

        logDebugCurrentAdShow()
        Log.d(TAG, "show: unit=${candidate.unitKey}")
        // The unit's own completion lambda is empty; dismissal reaches the caller through
        // onUnitHidden instead.
        candidate.show {  }
    }

    companion object {
        private const val TAG = "TTPDynamicInterstitialAd"
    }
}
