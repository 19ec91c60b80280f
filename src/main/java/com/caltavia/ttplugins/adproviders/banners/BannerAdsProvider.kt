/*
 * Adapts the ads manager's banner manager to the banner provider interface and relays its load,
 * failure and paid-revenue callbacks to one optional events listener. The banner manager is
 * created with this object as its callback target, so its events come back through the listener
 * region below. A start request made before mediation is initiated is held in a pending flag. The
 * callback registered on the ad provider replays it later. Request and ad-ready analytics events
 * are sent only when the analytics service reports debug events enabled, but the listener is
 * notified either way.
 */
package com.caltavia.ttplugins.adproviders.banners

import android.util.Log
import android.util.Size
import android.view.View

import com.caltavia.ttplugins.adproviders.AdImpressionHandler
import com.caltavia.ttplugins.adproviders.TTPAdProviderImpl
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.common.TTPBreadCrumbs
import com.caltavia.ttplugins.core.interfaces.Analytics
import com.caltavia.ttplugins.core.interfaces.TTPIHealthEventsManager
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAd
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdsManager
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPBannerAdsListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPBannerManager
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPBannersAdProvider
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPBannersEventsListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPILRDData

internal class BannerAdsProvider(
    serviceMap: TTPServiceManager.ServiceMap,
    private val adProvider: TTPAdProviderImpl
) : TTPBannersAdProvider, TTPBannerAdsListener {

    private val adProviderInternal = adProvider

    /**
     * Passing this makes the provider the receiver of the banner manager's load, failure and ILRD
     * callbacks.
     */
    private val bannerManager: TTPBannerManager = serviceMap.getService(TTPAdsManager::class.java).createBannerManager(this)
    /**
     * May be null; the banners-key update in setAdRequestParameters is skipped when the service is
     * absent.
     */
    private val healthEventsManager: TTPIHealthEventsManager? = serviceMap.getService(TTPIHealthEventsManager::class.java)
    private val adTracker = AdImpressionHandler(serviceMap, adType)
    /**
     * Read once at construction, so a later change to the analytics debug setting is not seen by
     * this provider.
     */
    private val debugEventsEnabled = serviceMap.getService(Analytics::class.java).isDebugEvents()

    private var listener: TTPBannersEventsListener? = null
    /**
     * Set when startRequesting runs before mediation is initiated; only stopRequesting clears it.
     */
    private var startPending = false

    init {
        // When the ad provider invokes this callback, a start that was deferred for mediation is
        // retried.
        adProvider.register { startRequestingIfPending() }
    }

    private fun startRequestingIfPending() {
        if (startPending) {
            startRequesting()
        }
    }

    //region TTPBannersAdProvider:
    override fun getAdView(): View? {
        Log.d(TAG, "getAdView::")
        // Clears the show mode on this provider's tracker each time the current view is fetched.
        adTracker.interstitialRvMode = null
        return bannerManager.currentAdView
    }

    override fun getAdaptiveBannerSize(): Size {
        return bannerManager.adaptiveBannerSize
    }

    override fun notifyIsBannerActive(isActive: Boolean) {
        Log.d(TAG, "notifyIsBannerActive:: isActive = " + isActive)
        bannerManager.notifyBannerActive(isActive)
    }

    override fun sendAdRequestEvent(debug: String?, adRequestId: String) {
        if (debugEventsEnabled) {
            // Sent only in debug-events mode, with no auction id or eCPM.
            adProviderInternal.sendAdRequestEvent(adType, null, adRequestId, null, null)
        }
    }

    override fun setAdRequestParameters(adKey: String, requestCycleInSeconds: Int?) {
        Log.d(TAG, "setAdRequestParameters:: adKey = $adKey, requestCycleInSeconds = $requestCycleInSeconds")
        bannerManager.setAdKey(adKey)
        bannerManager.setRequestCycleInterval(requestCycleInSeconds)
        // The same key goes to the health-events manager when that service exists.
        healthEventsManager?.setBannersKey(adKey)
    }

    override fun setListener(listener: TTPBannersEventsListener) {
        Log.d(TAG, "setListener:: listener of class = " + listener.javaClass.simpleName)
        this.listener = listener
    }

    override fun startRequesting() {
        // Before mediation is ready the request is remembered rather than dropped, and the init
        // callback replays it.
        if (adProvider.isMediationInitiated()) {
            Log.d(TAG, "startRequesting:: mediation initiated")
            bannerManager.startRequesting()
        } else {
            Log.d(TAG, "startRequesting:: mediation not initiated")
            startPending = true
        }
    }

    override fun stopRequesting() {
        Log.d(TAG, "stopRequesting::")
        startPending = false
        bannerManager.stopRequesting()
    }
    //endregion

    //region TTPBannerAdsListener:
    override fun onAdFailedToLoad(ttpAd: TTPAd, error: String) {
        Log.d(TAG, "onAdFailedToLoad:: error = $error")
        TTPBreadCrumbs.writeBreadCrumb("AdmobBannersProvider:onAdFailedToLoad:adNetwork=" + ttpAd.adNetwork)
        if (debugEventsEnabled) {
            // Debug-only analytics; the listener call below runs whether or not debug events are
            // enabled.
            adProviderInternal.sendAdLoadedInfo(adType, ttpAd.adapterResponseInfo, null)
            adProviderInternal.sendAdReadyEvent(
                false, ttpAd.adNetwork, adType, ttpAd, null, error
            )
        }
        listener?.onAdFailedToLoad(error)
    }

    override fun onAdLoaded(ad: TTPAd, revenue: Double?) {
        Log.d(TAG, "onAdLoaded:: revenue = $revenue")
        TTPBreadCrumbs.writeBreadCrumb("AdmobBannersProvider:onAdLoaded:adNetwork=" + ad.adNetwork)
        if (debugEventsEnabled) {
            adProviderInternal.sendAdLoadedInfo(adType, ad.adapterResponseInfo, null)
            adProviderInternal.sendAdReadyEvent(
                true, ad.adNetwork, adType, ad, revenue, null
            )
        }
        listener?.onAdLoaded()
    }

    override fun onILRDData(ad: TTPAd, data: TTPILRDData) {
        Log.d(TAG, "onILRDData:: data = $data")
        adTracker.handlePaidEvent(ad, data)
        // The tracker records the paid event first, then builds the listener's ILRD parameters
        // from the same data and ad network.
        listener?.onILRD(adTracker.buildIlrdParams(data, ad.adNetwork))
    }
    //endregion

    companion object {

        private const val TAG = "AdmobBannersProvider"

        /**
         * Used by the tracker and every analytics call here, so all events from this class are
         * tagged as banners.
         */
        private val adType = TTPAdType.BANNERS
    }
}
