/*
 * Base for rewarded units that load one MAX unit key and forward MAX callbacks for it to a unit
 * delegate, setting breadcrumb keys and ad-history entries along the way. Subclasses own the load
 * step through startCaching and processAdLoadFailed. A successful load closes the pending history
 * row in processAdLoadLoaded. Hiding the ad or failing to display it calls startCaching again, so
 * the unit reloads after each show. disable and killObject only set flags, which subclasses can
 * check before loading.
 */
package com.caltavia.ttplugins.adsmanager.adtypeimpls.rewardedVideo.dynamic

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.caltavia.ttplugins.adsmanager.adtypeimpls.rewardedVideo.TTPBaseRewardedAd
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.common.TTPBreadCrumbs
import com.caltavia.ttplugins.core.floorAdjusted.TTPAdHistoryCollector
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedAdsListener

/**
 * Base class for dynamic rewarded ad units.
 *
 * unitKey is used as the MAX ad unit ID.
 */
abstract class TTPDynamicRewardedAdUnit(
    serviceMap: TTPServiceManager.ServiceMap,
    rewardedAdsListener: TTPRewardedAdsListener,
    val unitKey: String,
    amazonExtras: Pair<String, Any>?,
    var collector: TTPAdHistoryCollector? = null,
    var unitDelegate: TTPDynamicRewardedAdUnitDelegate?
) : TTPBaseRewardedAd(serviceMap, rewardedAdsListener, amazonExtras, null) {

    /**
     * History row opened by a subclass's trackAdRequest; set back to null once its response is
     * tracked, so a later callback cannot record against the same row.
     */
    var currentRowId: Long? = null
    /**
     * Revenue of the most recently loaded ad; NaN until the first load succeeds.
     */
    var loadedRevenue: Double = Double.NaN
    /**
     * Floor CPM set by a subclass before it loads; null until a floor has been received.
     */
    var adUnitCpm: Double? = null

    override val adUnitId: String get() = unitKey

    override fun processAdLoaded(ad: MaxAd) {
        TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.RV_CACHED, "true")
        cachingRetryAttempt = 0
        loadedRevenue = ad.revenue
        mAdNetwork = extractAdNetwork(ad)
        maxWaterfall = ad.waterfall
        sendAdLoadedBreadcrumb(ad, "REWARDED_VIDEO")

        // Revenue is scaled by 1000 before tracking, so revenue 0.002 is recorded as 2.0, on the
        // same per-thousand scale as the request's floor.
        currentRowId?.let { rowId ->
            collector?.trackAdResponse(rowId, true, ad.revenue * 1000, getAdNetwork())
        }
        currentRowId = null

        unitDelegate?.onUnitLoaded(this, ad)
    }

    override fun onAdDisplayedInternal(ad: MaxAd) {
        maxNetworkName = ad.networkName
        unitDelegate?.onUnitDisplayed(this, ad)
    }

    override fun onAdHiddenInternal(ad: MaxAd) {
        TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.RV_CACHED, "false")
        unitDelegate?.onUnitHidden(this, ad)
        // Starts the next load as soon as the ad is hidden, so another ad is cached for the next
        // show.
        startCaching()
    }

    override fun onAdClosed() {
        // No-op
    }

    override fun onAdClickedInternal(ad: MaxAd) {
        unitDelegate?.onUnitClicked(this, ad)
    }

    override fun onAdDisplayFailedInternal(ad: MaxAd, error: MaxError) {
        TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.RV_CACHED, "false")
        unitDelegate?.onUnitFailedToDisplay(this, ad, error)
        startCaching()
    }

    override fun onUserRewardedInternal(ad: MaxAd, reward: MaxReward) {
        unitDelegate?.onUnitRewardedUser(this, ad, reward)
    }

    override fun onRevenuePaidInternal(ad: MaxAd) {
        mintegralROASDataPostback(ad)
        unitDelegate?.onUnitRevenuePaid(this, ad)
    }

    /**
     * Besides setting the flag, this cancels pending caching; the floor subclass also checks the
     * flag before each load.
     */
    override fun disable() {
        disabled = true
        cancelPendingCaching()
    }

    /**
     * Only sets the flag and tears nothing down; the floor subclass stops loading once it sees the
     * flag.
     */
    override fun killObject() {
        shouldBeKilled = true
    }

    /**
     * Entry point for the load<->callback loop. Subclasses implement this.
     */
    abstract override fun startCaching()
}
