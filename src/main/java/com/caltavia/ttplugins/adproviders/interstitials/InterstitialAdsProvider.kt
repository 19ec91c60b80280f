/*
 * Bridges the interstitial manager to the interstitial provider interface. Calls from the game go
 * to the manager, and the manager's callbacks become analytics events on the ad provider and
 * notifications on one optional listener. The impression tracker holds the show location and mode,
 * so show must set them before the manager displays an ad. onShown and the paid-revenue handling
 * then read them back. Callbacks that arrive before setListener still reach analytics but notify
 * no listener.
 */
package com.caltavia.ttplugins.adproviders.interstitials

import android.util.Log

import com.caltavia.ttplugins.adproviders.AdImpressionHandler
import com.caltavia.ttplugins.adproviders.TTPAdProviderImpl
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.enums.TTPInterMode
import com.caltavia.ttplugins.core.interfaces.TTPInterstitialRvMode
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAd
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdsManager
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPILRDData
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialAdListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialEventsListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialManager
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialsProvider

internal class InterstitialAdsProvider(
    serviceMap: TTPServiceManager.ServiceMap,
    private val adProvider: TTPAdProviderImpl
) : TTPInterstitialsProvider, TTPInterstitialAdListener {

    /**
     * Created with this provider as its callback target, so every manager event re-enters through
     * the overrides below.
     */
    private val interstitialManager: TTPInterstitialManager = serviceMap.getService(TTPAdsManager::class.java)
        .createInterstitialManager(this)
    private val adType = TTPAdType.INTERSTITIALS
    /**
     * Holds location and show mode between a show call and the shown and paid callbacks that
     * follow it.
     */
    private val adTracker = AdImpressionHandler(serviceMap, adType)

    private var listener: TTPInterstitialEventsListener? = null

    //region TTPInterstitialsProvider, TTPInterstitialAdListener:
    override fun disableAd() {
        // Forwarded straight to the listener; nothing here changes the manager's state.
        listener?.disableAd()
    }

    override fun loaded(): Boolean {
        return interstitialManager.isLoaded
    }

    override fun onAdIsNotReady(error: String, adNetworkName: String) {
        listener?.onAdFailedToLoad(adNetworkName, error)
    }

    override fun onAdIsReady(adNetworkName: String) {
        listener?.onAdLoaded(adNetworkName)
    }

    override fun onAdRevenuePaid(ad: TTPAd, ilrdData: TTPILRDData) {
        // Only builds ILRD parameters for the listener; the paid event itself is recorded in
        // onILRDDataReceived.
        listener?.onILRD(adTracker.buildIlrdParams(ilrdData, ad.adNetwork))
    }

    override fun onAdRevenueReceived(revenue: Double) {
        Log.d(TAG, "onAdRevenueReceived:$revenue")
        listener?.onAdRevenueReceived(revenue)
    }

    override fun onClick(ad: TTPAd) {
        Log.d(TAG, "onAdClicked")
        listener?.onAdClicked(ad.adNetwork)
    }

    override fun onClosed(ad: TTPAd) {
        Log.d(TAG, "onAdDismissedFullScreenContent")
        listener?.onAdClosed(ad.adNetwork)
    }

    override fun onDebugCurrentAdShow(adUnitIds: List<String>, adProviders: List<String>, revenues: List<Double>) {
        // The show event is tagged with the fixed label INTERSTITIAL, and the three lists pass
        // through unchanged.
        adProvider.sendDebugCurrentAdShowEvent(adUnitIds, adProviders, revenues, "INTERSTITIAL")
    }

    override fun onFailedToLoad(ad: TTPAd, errorMessage: String, responseInfo: String?, isLowPriorityError: Boolean) {
        Log.d(TAG, "onAdFailedToLoad:$errorMessage")
        // Load info is sent for every failure, but the failed ready event only for low-priority
        // errors. Any other failure produces just this load info.
        adProvider.sendAdLoadedInfo(adType, ad.adapterResponseInfo, responseInfo)
        if (isLowPriorityError) {
            // The ready event from this overload carries no response info, while the load-info
            // call above still received it.
            val responseInfo = null
            adProvider.sendAdReadyEvent(
                /*isSuccess=*/ false,
                ad.adNetwork,
                adType,
                ad,
                null,
                errorMessage,
                responseInfo
            )
        }
    }

    override fun onFailedToLoad(
        ad: TTPAd,
        errorMessage: String,
        responseInfo: String?,
        isLowPriorityError: Boolean,
        auctionId: Double?,
        cpm: Double?
    ) {
        Log.d(TAG, "onAdFailedToLoad:$errorMessage")
        // Unlike the overload above, load info goes out without response info. The response info
        // is attached to the ready event instead, along with auction id and CPM.
        adProvider.sendAdLoadedInfo(adType, ad.adapterResponseInfo, null)
        if (isLowPriorityError) {
            adProvider.sendAdReadyEvent(
                /*isSuccess=*/ false,
                ad.adNetwork,
                adType,
                ad,
                null,
                errorMessage,
                responseInfo, auctionId, cpm
            )
        }
    }

    override fun onILRDDataReceived(ad: TTPAd, ilrdData: TTPILRDData) {
        // Delegates with no network name, so both overloads share one logging and tracking step.
        onILRDDataReceived(ad, ilrdData, null)
    }

    override fun onILRDDataReceived(ad: TTPAd, ilrdData: TTPILRDData, adNetworkName: String?) {
        Log.d(TAG, "OnPaidEventListenerOnPaidEventListener::adValue=" + ilrdData.revenue)
        adTracker.handlePaidEvent(ad, ilrdData, adNetworkName)
    }

    override fun onILRDDataReceived(ad: TTPAd, ilrdData: TTPILRDData, adNetworkName: String?, auctionId: Double?, cpm: Double?) {
        Log.d(TAG, "OnPaidEventListenerOnPaidEventListener::adValue=" + ilrdData.revenue)
        adTracker.handlePaidEvent(ad, ilrdData, adNetworkName, auctionId, cpm)
    }

    override fun onLoaded(ad: TTPAd, cpm: Double?, responseInfo: String?, isLowPriorityError: Boolean) {
        // Response info goes into load info only for a low-priority error; with isLowPriorityError
        // false that slot gets null. The ready event always gets it, with the CPM in the revenue
        // slot.
        adProvider.sendAdLoadedInfo(adType, ad.adapterResponseInfo, if (isLowPriorityError) responseInfo else null)
        adProvider.sendAdReadyEvent(
            /*isSuccess=*/ true,
            ad.adNetwork,
            adType,
            ad,
            cpm,
            null,
            responseInfo
        )
    }

    override fun onLoaded(ad: TTPAd, cpm: Double?, responseInfo: String?, isLowPriorityError: Boolean, auctionId: Double?, ecpm: Double?) {
        // Same as the overload above, plus auction id and eCPM appended to the ready event.
        adProvider.sendAdLoadedInfo(adType, ad.adapterResponseInfo, if (isLowPriorityError) responseInfo else null)
        adProvider.sendAdReadyEvent(
            /*isSuccess=*/ true,
            ad.adNetwork,
            adType,
            ad,
            cpm,
            null,
            responseInfo, auctionId, ecpm
        )
    }

    override fun onShowFailed(ad: TTPAd, error: String?, responseInfo: String?) {
        Log.d(TAG, "onAdFailedToShowFullScreenContent: $error")
        // The tracker reports the show failure before the listener is told of it.
        adTracker.reportAdShowFailed(adType, error, responseInfo)
        listener?.onAdFailedToShow(ad.adNetwork, error)
    }

    override fun onShown(ad: TTPAd) {
        Log.d(TAG, "onAdShowedFullScreenContent")
        Log.d("TTPInterstitialAd", "onAdShown:location=" + adTracker.location)
        // These logs only read tracker state and the manager's shown interstitial. Only the
        // listener call below reports the show outward.
        Log.d("TTPInterstitialAd", "local log - adShow , params - " + adTracker.buildAdShowParams(interstitialManager.shownInterstitial))
        Log.d(
            "TTPInterstitialAd",
            String.format(
                "local log - %s , params - %s",
                "custom_ad_impression",
                adTracker.buildFirebaseImpressionParams(interstitialManager.shownInterstitial, null)
            )
        )
        listener?.onAdShown(ad.adNetwork)
    }

    override fun sendAdRequest(debug: String?, adRequestId: String) {
        // Request event without auction data; the overload below adds auction id and eCPM.
        adProvider.sendAdRequestEvent(adType, debug, adRequestId, null, null)
    }

    override fun sendAdRequest(debug: String?, adRequestId: String, auctionId: Double?, ecpm: Double?) {
        adProvider.sendAdRequestEvent(adType, debug, adRequestId, auctionId, ecpm)
    }

    override fun setConfiguration(mode: TTPInterMode) {
        interstitialManager.setConfiguration(mode)
    }

    override fun setListener(listener: TTPInterstitialEventsListener) {
        this.listener = listener
    }

    override fun show(location: String, showMode: TTPInterstitialRvMode?) {
        // Stored before the manager shows, so the shown callback and later paid events see this
        // location and mode.
        adTracker.location = location
        adTracker.interstitialRvMode = showMode
        interstitialManager.show()
    }

    override fun show(location: String) {
        adTracker.location = location
        // This overload defaults the mode to a normal interstitial.
        adTracker.interstitialRvMode = TTPInterstitialRvMode.TTP_INTER_NORMAL
        interstitialManager.show()
    }

    override fun startCaching() {
        // Caching runs in the manager; load results return through onLoaded and onFailedToLoad.
        interstitialManager.startCaching()
    }
    //endregion

    companion object {

        private const val TAG = "AdmobInterstitialsProvider"
    }
}
