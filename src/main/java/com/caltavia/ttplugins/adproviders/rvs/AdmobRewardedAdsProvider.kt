/*
 * Adapts a rewarded-video manager obtained from TTPAdsManager to the TTPRewardedAdsProvider
 * interface: callers set listeners, configure, cache and show through this class, and the manager
 * calls back into it as a TTPRewardedAdsListener. Those callbacks go three ways: to the app's
 * events listener, to TTPAdProviderImpl for load, ready and request events, and to an
 * AdImpressionHandler that holds the current show location and builds impression and revenue
 * parameters. It also saves the first revenue value, times 1000, to local storage and sends it as
 * the "adECPM" analytics user property, and reads the saved value back at construction.
 */
package com.caltavia.ttplugins.adproviders.rvs

import android.util.Log
import com.caltavia.ttplugins.adproviders.AdImpressionHandler
import com.caltavia.ttplugins.adproviders.TTPAdProviderImpl
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.common.TTPLocalStorage
import com.caltavia.ttplugins.core.enums.TTPRvMode
import com.caltavia.ttplugins.core.interfaces.Analytics
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAd
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdsManager
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPEarnedRewardListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPILRDData
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedAdsListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedAdsProvider
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedVideoEventsListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedVideoManager
import kotlin.math.roundToInt

class AdmobRewardedAdsProvider(
    serviceMap: TTPServiceManager.ServiceMap,
    private val adProvider: TTPAdProviderImpl
) : TTPRewardedAdsProvider, TTPRewardedAdsListener {

    /**
     * The manager is given this object as its listener, so every callback override below is driven
     * by it; it is built during property initialization, before the init block runs.
     */
    private val rewardedVideoManager: TTPRewardedVideoManager = serviceMap.getService(TTPAdsManager::class.java)
        .createRewardedVideoManager(this)
    private var rewardListener: TTPEarnedRewardListener? = null
    private var eventsListener: TTPRewardedVideoEventsListener? = null
    private val localStorage: TTPLocalStorage = serviceMap.getService(TTPLocalStorage::class.java)
    private val analytics: Analytics? = serviceMap.getService(Analytics::class.java)
    private val adType: TTPAdType = TTPAdType.REWARDED_ADS
    /**
     * Shared show state: show() writes the location here, and onShown, onClosed and onShowFailed
     * read it back.
     */
    private val tracker: AdImpressionHandler = AdImpressionHandler(
        serviceMap,
        adType
    )
    /**
     * Becomes true once adECPM has been sent by this instance, either from the stored value in
     * init or from the first revenue callback; after that, later revenue values no longer update
     * the stored or sent eCPM.
     */
    private var ecpmSent: Boolean = false

    init {
        // -1 means no first-ad eCPM has been stored yet
        var adECPM: Float? = localStorage.getFloat("ttpFirstAdECPM", -1f)
        if (adECPM == -1f) {
            adECPM = null
        }
        adECPM?.let {
            Log.d("AdmobRewardedAdsProvider", "setUserPropertyECPM::adECPM=$it")
            // roundToInt rounds half up, so a stored 1234.5 is sent as "1235".
            analytics?.setUserProperties(hashMapOf("adECPM" to it.roundToInt().toString()))
            ecpmSent = true
        }
    }

    override fun setRewardListener(listener: TTPEarnedRewardListener?) {
        rewardListener = listener
    }

    override fun setListener(listener: TTPRewardedVideoEventsListener) {
        eventsListener = listener
    }

    override fun setConfiguration(mode: TTPRvMode) {
        rewardedVideoManager.setConfiguration(mode)
    }

    override fun show(location: String) {
        // Must be set before showing, because the show callbacks report tracker.location and would
        // otherwise carry the previous show's location.
        tracker.location = location
        tracker.interstitialRvMode = null
        // The lambda reads rewardListener when the reward fires, not when show is called, so a
        // listener set to null in between drops the reward.
        rewardedVideoManager.show { amount, type, extraData ->
            rewardListener?.onUserEarnedReward(amount, type, extraData)
        }
    }

    override fun loaded(): Boolean {
        return rewardedVideoManager.isLoaded()
    }

    override fun startCaching() {
        rewardedVideoManager.startCaching()
    }

    override fun disableAd() {
        // Only forwards to the events listener; with no listener set this does nothing.
        eventsListener?.disableAd()
    }

    override fun onAdRevenuePaid(
        ad: TTPAd,
        ilrdData: TTPILRDData,
    ) {
        // Revenue parameters are built by the tracker from the ILRD data and the ad's network name
        // before reaching the listener.
        eventsListener?.onILRD(tracker.buildIlrdParams(ilrdData, ad.getAdNetwork()))
    }

    override fun onAdRevenueReceived(value: Double) {
        Log.d("AdmobRewardedAdsProvider", "onAdRevenueReceived:${value}")
        // Every revenue value reaches the listener unscaled; only the analytics eCPM below is
        // scaled and limited to once.
        eventsListener?.onAdRevenueReceived(value)
        var adECPM = value.toFloat()
        if (!ecpmSent) {
            // Converts per-impression revenue to eCPM, for example 0.002 becomes 2.0 and is sent
            // as "2".
            adECPM *= 1000
            localStorage.setFloat("ttpFirstAdECPM", adECPM)
            ecpmSent = true
            Log.d("AdmobRewardedAdsProvider", "setUserPropertyECPM::adECPM=${adECPM}")
            analytics?.setUserProperties(hashMapOf("adECPM" to adECPM.roundToInt().toString()))
        }
    }

    override fun onClick(
        ad: TTPAd,
    ) {
        Log.d("AdmobRewardedAdsProvider", "onAdClicked")
        eventsListener?.onAdClicked(ad.getAdNetwork())
    }

    override fun onClosed(
        ad: TTPAd,
    ) {
        Log.d("AdmobRewardedAdsProvider", "onAdDismissedFullScreenContent")
        eventsListener?.onAdClosed(ad.getAdNetwork(), tracker.location)
    }

    override fun onFailedToLoad(
        ad: TTPAd,
        errorMessage: String,
        errorCode: String?,
        networkNotifier: Boolean,
        trackEvent: Boolean
    ) {
        Log.d("AdmobRewardedAdsProvider", "onAdFailedToLoad:$errorMessage")
        // The error code reaches the loaded-info event only when trackEvent is true.
        adProvider.sendAdLoadedInfo(adType, ad.getAdapterResponseInfo(), if (trackEvent) errorCode else null)
        // A not-ready event is sent only when networkNotifier is set; otherwise the failure is
        // recorded by sendAdLoadedInfo alone.
        if (networkNotifier) {
            adProvider.sendAdReadyEvent(false, ad.getAdNetwork(), adType, ad, null, errorMessage, null)
        }
    }

    override fun onFailedToLoad(
        ad: TTPAd,
        errorMessage: String,
        errorCode: String?,
        networkNotifier: Boolean,
        trackEvent: Boolean,
        timeToFill: Double?,
        timeToRequest: Double?
    ) {
        Log.d("AdmobRewardedAdsProvider", "onAdFailedToLoad:$errorMessage")
        // Unlike the untimed overload, this always passes null here whatever trackEvent is, and
        // the error code goes to the ready event along with the timings.
        adProvider.sendAdLoadedInfo(adType, ad.getAdapterResponseInfo(), null)
        if (networkNotifier) {
            adProvider.sendAdReadyEvent(false, ad.getAdNetwork(), adType, ad, null, errorMessage, errorCode, timeToFill, timeToRequest)
        }
    }

    override fun onILRDDataReceived(ad: TTPAd, ilrdData: TTPILRDData) {
        // Delegates with a null error so both untimed paths share one handler.
        onILRDDataReceived(ad, ilrdData, null)
    }

    override fun onILRDDataReceived(ad: TTPAd, ilrdData: TTPILRDData, error: String?) {
        Log.d("AdmobRewardedAdsProvider", "OnPaidEventListenerOnPaidEventListener::adValue=${ilrdData.getRevenue()}")
        tracker.handlePaidEvent(ad, ilrdData, error)
    }

    override fun onILRDDataReceived(ad: TTPAd, ilrdData: TTPILRDData, error: String?, timeToFill: Double?, timeToRequest: Double?) {
        Log.d("AdmobRewardedAdsProvider", "OnPaidEventListenerOnPaidEventListener::adValue=${ilrdData.getRevenue()}")
        // The tracker receives the fill and request timings as well as the error.
        tracker.handlePaidEvent(ad, ilrdData, error, timeToFill, timeToRequest)
    }

    override fun onAdIsReady(adNetworkName: String) {
        eventsListener?.onAdLoaded(adNetworkName)
    }

    override fun onAdIsNotReady(error: String, adNetworkName: String) {
        eventsListener?.onAdFailedToLoad(adNetworkName, error)
    }

    override fun onLoaded(
        ad: TTPAd,
        revenue: Double?,
        error: String?,
        trackEvent: Boolean
    ) {
        // The error goes to the loaded-info event only when trackEvent is true, but is always
        // passed to the ready event.
        adProvider.sendAdLoadedInfo(adType, ad.getAdapterResponseInfo(), if (trackEvent) error else null)
        adProvider.sendAdReadyEvent(true, ad.getAdNetwork(), adType, ad, revenue, null, error)
    }

    override fun onLoaded(
        ad: TTPAd,
        revenue: Double?,
        error: String?,
        trackEvent: Boolean,
        timeToFill: Double?,
        timeToRequest: Double?
    ) {
        adProvider.sendAdLoadedInfo(adType, ad.getAdapterResponseInfo(), if (trackEvent) error else null)
        adProvider.sendAdReadyEvent(true, ad.getAdNetwork(), adType, ad, revenue, null, error, timeToFill, timeToRequest)
    }

    override fun onShowFailed(
        ad: TTPAd,
        message: String?,
        code: String?
    ) {
        Log.d("AdmobRewardedAdsProvider", "onAdFailedToShowFullScreenContent: $message")
        // The tracker records the failure before the listener is told, using the location saved by
        // show().
        tracker.reportAdShowFailed(adType, message, code)
        eventsListener?.onAdFailedToShow(ad.getAdNetwork(), message, tracker.location)
    }

    override fun onShown(
        ad: TTPAd,
    ) {
        Log.d("AdmobRewardedAdsProvider", "onAdShowedFullScreenContent")
        Log.d("TTPRewardedVideoAd", "onAdShown:location=${tracker.location}")
        // Both log lines fetch the shown ad from the manager separately; they only log and change
        // no state.
        Log.d("TTPRewardedVideoAd", "local log - adShow , params - ${tracker.buildAdShowParams(rewardedVideoManager.getShownRewardedAd())}")
        Log.d(
            "TTPRewardedVideoAd",
            String.format(
                "local log - %s , params - %s",
                "custom_ad_impression",
                tracker.buildFirebaseImpressionParams(rewardedVideoManager.getShownRewardedAd(), null)
            )
        )
        // The listener is notified last, after the impression parameters have been logged.
        eventsListener?.onAdShown(ad.getAdNetwork(), tracker.location)
    }

    override fun onDebugCurrentAdShow(
        adUnitIds: List<String>,
        adProviders: List<String>,
        revenues: List<Double>
    ) {
        // The three lists are passed through unchanged, labelled with the fixed "REWARDED_VIDEO"
        // ad type.
        adProvider.sendDebugCurrentAdShowEvent(adUnitIds, adProviders, revenues, "REWARDED_VIDEO")
    }

    override fun sendAdRequest(
        requestId: String?,
        adRequestId: String
    ) {
        // The untimed overload sends null for both timing values.
        adProvider.sendAdRequestEvent(adType, requestId, adRequestId, null, null)
    }

    override fun sendAdRequest(
        requestId: String?,
        adRequestId: String,
        timeToFill: Double?,
        timeToRequest: Double?
    ) {
        adProvider.sendAdRequestEvent(adType, requestId, adRequestId, timeToFill, timeToRequest)
    }
}
