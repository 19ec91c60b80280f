/*
 * Presents one optional no-floor rewarded unit and a list of floor units as a single rewarded ad.
 * The units are built once during construction, each with this object as its delegate, so their
 * load, display, reward, click, revenue and hide callbacks come back here and are forwarded to the
 * shared rewarded ads listener, tagged with the reporting unit's key and CPM. Caching, killing and
 * disabling are passed on to every unit. show plays the loaded unit with the highest
 * loadedRevenue, and isReadyFired limits the ready signal to one per show cycle.
 */
package com.caltavia.ttplugins.adsmanager.adtypeimpls.rewardedVideo.dynamic

import android.util.Log
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.caltavia.ttplugins.adsmanager.adtypeimpls.rewardedVideo.AdSpendListener
import com.caltavia.ttplugins.adsmanager.adtypeimpls.rewardedVideo.TTPBaseRewardedAd
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.floorAdjusted.TTPAdHistoryCollector
import com.caltavia.ttplugins.core.floorAdjusted.TTPDynamicModeAdUnitConfiguration
import com.caltavia.ttplugins.core.floorAdjusted.TTPDynamicModeCoordinator
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAd
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPEarnedRewardListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPILRDData
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedAdsListener

/**
 * Facade that manages a set of [TTPDynamicRewardedAdUnit]s
 * (one no-floor + N floor ad units) and presents them as a single [TTPBaseRewardedAd].
 */
class TTPDynamicRewardedAd(
    serviceMap: TTPServiceManager.ServiceMap,
    rewardedAdsListener: TTPRewardedAdsListener,
    amazonExtras: Pair<String, Any>?,
    adSpendListener: AdSpendListener?,
    adUnitConfig: TTPDynamicModeAdUnitConfiguration,
    adUnitsEcpmMap: Map<String, Double>,
    coordinator: TTPDynamicModeCoordinator,
    collector: TTPAdHistoryCollector
) : TTPBaseRewardedAd(serviceMap, rewardedAdsListener, amazonExtras, adSpendListener),
    TTPDynamicRewardedAdUnitDelegate {

    companion object {
        private const val TAG = "TTPDynamicRewardedAd"
    }

    // region Properties ---------------------------------------------------------
    private var isReadyFired: Boolean = false
    /**
     * Stays null when the configuration has no no-floor key; every use below is null-safe.
     */
    private var noFloorUnit: TTPDynamicRewardedNoFloorUnit? = null
    /**
     * Holds one unit per configured floor key, in configuration order. That order decides ties in
     * show and the fallback in adUnitId.
     */
    private var floorUnits: List<TTPDynamicRewardedFloorUnit> = emptyList()

    /**
     * Tracks the unit that is currently showing, used to return the correct maxAdUnitId().
     */
    private var showingUnit: TTPDynamicRewardedAdUnit? = null

    override val tag: String
        get() = TAG

    /**
     * This is true if any single unit holds an ad. With no units configured it is false.
     */
    override fun isLoaded(): Boolean =
        (noFloorUnit?.isLoaded == true) || floorUnits.any { it.isLoaded }
    // endregion Properties ------------------------------------------------------

    // region Constructor --------------------------------------------------------
    init {
        // Every unit receives this object as its delegate while construction is still running, so
        // unit callbacks only work on fields declared above this block.
        createUnits(
            serviceMap,
            rewardedAdsListener,
            amazonExtras,
            adUnitConfig,
            adUnitsEcpmMap,
            coordinator,
            collector
        )
        Log.d(
            TAG,
            "init: noFloor=${adUnitConfig.noFloorAdUnit} floorUnits=${adUnitConfig.floorAdUnits.size}"
        )
    }
    // endregion Constructor -----------------------------------------------------

    // region Private functions -----------------------------------------------
    private fun createUnits(
        serviceMap: TTPServiceManager.ServiceMap,
        rewardedAdsListener: TTPRewardedAdsListener,
        amazonExtras: Pair<String, Any>?,
        config: TTPDynamicModeAdUnitConfiguration,
        adUnitsEcpmMap: Map<String, Double>,
        coordinator: TTPDynamicModeCoordinator,
        collector: TTPAdHistoryCollector
    ) {
        // The no-floor unit is created without the collector or coordinator; only floor units
        // receive them.
        config.noFloorAdUnit?.let { noFloorConfig ->
            noFloorUnit = TTPDynamicRewardedNoFloorUnit(
                serviceMap = serviceMap,
                rewardedAdsListener = rewardedAdsListener,
                key = noFloorConfig,
                amazonExtras = amazonExtras,
                unitDelegate = this
            )
        }
        floorUnits =
            config.floorAdUnits.map { adUnitKey ->
                TTPDynamicRewardedFloorUnit(
                    serviceMap = serviceMap,
                    rewardedAdsListener = rewardedAdsListener,
                    key = adUnitKey,
                    amazonExtras = amazonExtras,
                    collector = collector,
                    coordinator = coordinator,
                    unitDelegate = this
                )
            }
        Log.d(TAG, "createUnits: noFloor=${noFloorUnit?.unitKey} floorUnits=${floorUnits.size}")
    }

    /**
     * Floor units come first and the no-floor unit last, so the three lists line up by index. An
     * unloaded unit reports "NA" and 0.0; a loaded unit with an empty network or NaN revenue also
     * falls back to these. Example: floor A is loaded on "" with revenue 0.02, floor B is
     * unloaded, and no-floor is loaded on X with NaN revenue. The result is networks [NA, NA, X]
     * and revenues [0.02, 0.0, 0.0].
     */
    private fun logDebugCurrentAdShow() {
        val allUnits = floorUnits + listOfNotNull(noFloorUnit)
        val keys = allUnits.map { it.unitKey }
        val networks = allUnits.map { unit ->
            when {
                unit.isLoaded -> unit.adNetwork.ifEmpty { "NA" }
                else -> "NA"
            }
        }
        val revenues = allUnits.map { unit ->
            when {
                unit.isLoaded && !unit.loadedRevenue.isNaN() -> unit.loadedRevenue
                else -> 0.0
            }
        }
        rewardedAdsListener.onDebugCurrentAdShow(keys, networks, revenues)
    }
    // endregion Private functions -----------------------------------------------

    // region TTPDynamicRewardedAdUnitDelegate -----------------------------------

    override fun onUnitLoaded(unit: TTPDynamicRewardedAdUnit, ad: MaxAd) {
        // Every unit load is reported on its own, but onAdIsReady fires only for the first load
        // since the last reset.
        Log.d(TAG, "onUnitLoaded: key=${unit.unitKey} loadedRevenue=${unit.loadedRevenue}")
        rewardedAdsListener.onAdRevenueReceived(ad.revenue)
        rewardedAdsListener.onLoaded(
            unit,
            ad.revenue,
            unit.unitKey,
            true,
            null,
            unit.adUnitCpm
        )
        if (!isReadyFired) {
            isReadyFired = true
            rewardedAdsListener.onAdIsReady(unit.adNetwork)
        }
    }

    override fun onUnitFailedToLoad(unit: TTPDynamicRewardedAdUnit, adUnitId: String, error: MaxError) {
        Log.d(TAG, "onUnitFailedToLoad: key=${unit.unitKey} error=${error.message}")
        rewardedAdsListener.onFailedToLoad(
            unit,
            error.message,
            unit.unitKey,
            true,
            true,
            null,
            unit.adUnitCpm
        )
        // The not-ready signal goes out only when no unit still holds an ad. One unit failing
        // while another is loaded stays silent.
        if (!isLoaded()) {
            rewardedAdsListener.onAdIsNotReady(error.message, unit.adNetwork)
        }
    }

    override fun onUnitDisplayed(unit: TTPDynamicRewardedAdUnit, ad: MaxAd) {
        // This is set on display and never cleared here, so maxAdUnitId keeps naming the last
        // shown unit after it closes.
        showingUnit = unit
        val data: TTPILRDData = createILRDData(ad)
        // The ILRD data is stamped with this unit's key so that revenue is traced to the specific
        // unit.
        data.adUnitId = unit.unitKey
        rewardedAdsListener.onILRDDataReceived(
            unit,
            data,
            unit.unitKey,
            null,
            unit.adUnitCpm
        )
        rewardedAdsListener.onShown(unit)
    }

    override fun onUnitHidden(unit: TTPDynamicRewardedAdUnit, ad: MaxAd) {
        Log.d(TAG, "onUnitHidden: key=${unit.unitKey}")
        rewardedAdsListener.onClosed(unit)
        adSpendListener?.onAdSpent()
        currentOnDismiss?.invoke()
        // The flag is re-armed from the current load state. If another unit still holds an ad, no
        // new ready event fires; if none does, the next load fires ready again.
        isReadyFired = isLoaded()
    }

    override fun onUnitRewardedUser(unit: TTPDynamicRewardedAdUnit, ad: MaxAd, reward: MaxReward) {
        // This goes to the listener stored by the most recent show call.
        earnedRewardListener.onUserEarnedReward(reward.amount, reward.label, unit.adNetwork)
    }

    override fun onUnitClicked(unit: TTPDynamicRewardedAdUnit, ad: MaxAd) {
        rewardedAdsListener.onClick(unit)
    }

    override fun onUnitFailedToDisplay(unit: TTPDynamicRewardedAdUnit, ad: MaxAd, error: MaxError) {
        Log.d(TAG, "onUnitFailedToDisplay: key=${unit.unitKey} error=${error.message}")
        rewardedAdsListener.onShowFailed(unit, error.message, unit.unitKey)
        adSpendListener?.onAdSpent()
        currentOnDismiss?.invoke()
        // This does the same cleanup as a normal hide, so a failed show still completes the
        // caller's dismiss and re-arms the ready signal.
        isReadyFired = isLoaded()
    }

    override fun onUnitRevenuePaid(unit: TTPDynamicRewardedAdUnit, ad: MaxAd) {
        val data: TTPILRDData = createILRDData(ad)
        data.adUnitId = unit.unitKey
        rewardedAdsListener.onAdRevenuePaid(unit, data)
    }

    // endregion

    // region TTPBaseAd overrides ------------------------------------------------

    override fun startCaching() {
        Log.d(TAG, "startCaching: noFloor=${noFloorUnit?.unitKey} floorUnits=${floorUnits.size}")
        noFloorUnit?.startCaching()
        // All units load independently, so several may be loaded at once; show then chooses among
        // them.
        floorUnits.forEach { it.startCaching() }
    }

    override fun killObject() {
        Log.d(TAG, "killObject")
        noFloorUnit?.killObject()
        floorUnits.forEach { it.killObject() }
    }

    /**
     * Load failures are handled per unit through onUnitFailedToLoad instead.
     */
    override fun processAdLoadFailed(error: MaxError) = Unit //do nothing

    override fun show(
        listener: TTPEarnedRewardListener,
        onDismiss: () -> Unit
    ) {
        // These are stored before a unit is chosen, because the hide, failure and reward callbacks
        // read them later.
        currentOnDismiss = onDismiss
        this.earnedRewardListener = listener

        // Pick highest loaded unit by loadedRevenue
        val loadedFloorUnits = floorUnits.filter { it.isLoaded }
        val allLoadedUnits = loadedFloorUnits + listOfNotNull(noFloorUnit?.takeIf { it.isLoaded })
        // The unit with the highest loadedRevenue wins, and on ties the first in the list is kept,
        // with floor units ahead of the no-floor unit. Example: a floor unit at 0.015 and a
        // no-floor unit at 0.01 means the floor unit is shown.
        val best = allLoadedUnits.maxByOrNull { it.loadedRevenue }
        if (best == null) {
            Log.d(TAG, "show: no loaded unit available")
            // With nothing loaded, the caller's dismiss runs at once and nothing is displayed.
            onDismiss()
            return
        }
        logDebugCurrentAdShow()
        Log.d(TAG, "show: unit=${best.unitKey}")
        best.show(listener) { onDismiss() }
    }

    override fun onAdClosed() = Unit //do nothing

    /**
     * This returns "NA" until some unit has displayed.
     */
    override fun maxAdUnitId(): String = showingUnit?.maxAdUnitId() ?: "NA"

    /**
     * This uses the no-floor key first, then the first floor key, and an empty string when there
     * are no units.
     */
    override val adUnitId: String
        get() = noFloorUnit?.unitKey ?: floorUnits.firstOrNull()?.unitKey ?: ""

    override fun disable() {
        Log.d(TAG, "disable")
        disabled = true
        // Clearing the flag means a later load after re-enabling would announce readiness again.
        isReadyFired = false
        rewardedAdsListener.disableAd()
        noFloorUnit?.disable()
        floorUnits.forEach { it.disable() }
    }
    // endregion
}
