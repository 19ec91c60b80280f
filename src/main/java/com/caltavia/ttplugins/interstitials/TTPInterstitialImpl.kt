/*
 * Connects an interstitial ad provider to the Unity side and the popup manager. Show requests are
 * allowed only after checking the popup manager's decision, the no-ads purchase and the loaded
 * state; provider callbacks are then passed on to Unity, analytics, the popup manager and a
 * backfill listener. Caching starts in one of two ways: at construction from the parsed local
 * mode, or in onRemoteConfigReady when remote config is enabled. If mediation is not yet
 * initialized, caching waits for onMediationInit. The shownAsRv flag is set in actualShow and
 * cleared on close or show failure; it decides whether callbacks are reported as a normal
 * interstitial or as rewarded-video backfill. Paid-event data goes to a static callback shared
 * across instances.
 */
package com.caltavia.ttplugins.interstitials

import android.util.Log
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.common.TTPBreadCrumbs
import com.caltavia.ttplugins.core.common.TTPConfiguration
import com.caltavia.ttplugins.core.common.TTPConnectivityManager
import com.caltavia.ttplugins.core.common.TTPUtils
import com.caltavia.ttplugins.core.enums.TTPInterMode
import com.caltavia.ttplugins.core.enums.TTPsourceType
import com.caltavia.ttplugins.core.interfaces.Analytics
import com.caltavia.ttplugins.core.interfaces.AppsFlyer
import com.caltavia.ttplugins.core.interfaces.Billing
import com.caltavia.ttplugins.core.interfaces.Interstitials
import com.caltavia.ttplugins.core.interfaces.PopupMgr
import com.caltavia.ttplugins.core.interfaces.PopupMgr.ShouldShowStatus
import com.caltavia.ttplugins.core.interfaces.RemoteConfig
import com.caltavia.ttplugins.core.interfaces.TTPIHealthEventsManager
import com.caltavia.ttplugins.core.interfaces.TTPInterstitialRvMode
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdProvider
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterBackfillAdListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialEventsListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialsProvider
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPMediationListener
import com.caltavia.ttplugins.core.interfaces.internal.TTPNoAdsItemPurchased
import com.caltavia.ttplugins.core.interfaces.internal.TTPService
import com.caltavia.ttplugins.core.interfaces.internal.TTPUnityMessenger
import java.util.concurrent.ScheduledThreadPoolExecutor
import kotlin.jvm.JvmStatic
import org.json.JSONException
import org.json.JSONObject

/**
 * Implements several listener interfaces so one object receives remote config, mediation init,
 * no-ads purchase and ad lifecycle callbacks. The constructor registers it with the provider,
 * billing and remote config, and startCaching registers it for mediation init.
 */
class TTPInterstitialImpl(
    serviceMap: TTPServiceManager.ServiceMap,
    globalConfig: JSONObject?
) : Interstitials, TTPService, TTPNoAdsItemPurchased, RemoteConfig.Listener, TTPMediationListener, TTPInterstitialEventsListener {
    // Basic operation members
    private val adProvider: TTPAdProvider
    private val connectivityManager: TTPConnectivityManager
    /**
     * True once the no-ads item is owned. It blocks showing and the Unity showAd signal, and it
     * stops caching unless backfill or max value is enabled.
     */
    private var noAdsPurchased: Boolean

    private val externalListener: UnityInterstitialDelegate
    /**
     * True from onAdShown until onAdClosed or onAdFailedToShow; isViewVisible returns it.
     */
    private var showing: Boolean
    private val interstitialAdsProvider: TTPInterstitialsProvider
    private val interParser: InterstitialsConfigParser
    /**
     * Revenue of the loaded ad. It is NaN until onAdRevenueReceived and is reset to NaN after each
     * show or show failure. It is multiplied by 1000 before being passed to the popup manager.
     */
    private var loadedAdRevenue: Double
    /**
     * True while the current show was requested as rewarded-video backfill. While set, callbacks
     * are kept away from the Unity interstitial listener.
     */
    private var shownAsRv: Boolean
    private var healthManager: TTPIHealthEventsManager? = null
    private var analytics: Analytics? = null
    private var appsFlyer: AppsFlyer? = null
    private val popupMgr: PopupMgr?
    private var location: String? = null
    /**
     * Latest impression-level revenue data, passed to the Unity close callback and, for backfill
     * shows, to the backfill listener on close.
     */
    private var ilrdData: JSONObject? = null
    private var interBackfillAdListener: TTPInterBackfillAdListener? = null
    private val config: JSONObject

    /**
     * Receives paid-event data as a JSON string, or as an empty string when the event carried
     * none.
     */
    interface BackgroundRevenueCallback {
        fun onRevenuePaid(message: String)
    }

    /**
     * Reports only the provider's loaded state, without the popup manager and no-ads checks that
     * isReady applies.
     */
    override fun isReadyAsRVBackfill(): Boolean = interstitialAdsProvider.loaded()

    override fun show(location: String): Boolean {
        TTPBreadCrumbs.writeBreadCrumb("$TAG:show:location=$location")
        Log.d(TAG, "show: $location")

        // When no AdMob key is configured, a fakeImpression event goes to Firebase and AppsFlyer
        // on every call, before any readiness check.
        if (interParser.adMobKey.isEmpty()) sendFakeImpression(location)
        // Read before the decision so gameAdLocation records whether an ad was cached at request
        // time.
        val loaded = interstitialAdsProvider.loaded()
        var result = false
        this.location = location
        // Without a popup manager the status stays SHOULD_SHOW, so only no-ads and the loaded
        // state decide. Example: revenue 0.0025 is passed as 2.5, and while revenue is NaN the
        // product is also NaN.
        var popupMgsShowingStatus: ShouldShowStatus = ShouldShowStatus.SHOULD_SHOW
        popupMgr?.let {
            popupMgsShowingStatus = it.shouldShowStatus(TTPsourceType.TTP_INTERSTITIAL, location, this.loadedAdRevenue * 1000)
        }

        val popupMgrDecision = popupMgsShowingStatus.toString()
        if (isReadyActualShow(popupMgsShowingStatus)) {
            popupMgr?.onRequestShow(TTPsourceType.TTP_INTERSTITIAL)
            // The result becomes true once the provider is asked to show, not when the ad appears;
            // onAdShown or onAdFailedToShow reports the outcome.
            result = actualShow(location, TTPInterstitialRvMode.TTP_INTER_NORMAL)
        }
        // Logged on every call, whether shown or not, with the popup decision as its enum name.
        sendGameAdLocation(location, popupMgrDecision, loaded)
        return result
    }

    override fun showAsRVBackfill(location: String, mode: TTPInterstitialRvMode): Boolean {
        Log.d(TAG, "showAsRVBackfill: $location")
        // Only the popup manager's RV decision gates this path; noAdsPurchased and the loaded
        // state are not checked here.
        popupMgr?.let {
            if (!it.shouldShow(TTPsourceType.TTP_RV)) return false
        }
        this.location = location
        return actualShow(location, mode)
    }

    // Show implementation shared between TTPInterstitials.show and TTPInterstitials.showAsRvBackfill.
    private fun actualShow(location: String, rvMode: TTPInterstitialRvMode): Boolean {
        // Delegate show request to ad provider
        shownAsRv = when (rvMode) {
            // Any mode other than TTP_INTER_NORMAL marks the show as RV backfill, which changes
            // how the later shown, closed and failed callbacks are reported.
            TTPInterstitialRvMode.TTP_INTER_NORMAL -> false
            else -> true
        }
        interstitialAdsProvider.show(location, rvMode)
        return true
    }

    private fun isReadyActualShow(popupMgsShowingStatus: ShouldShowStatus): Boolean {
        // && binds tighter than ||, so this reads: (popup manager present and status neither
        // SHOULD_SHOW nor SHOULD_SHOW_ECPM_THRESHOLD) or no-ads purchased. Example: status
        // SHOULD_SHOW_ECPM_THRESHOLD with no purchase passes on to the loaded check.
        if (popupMgr != null && popupMgsShowingStatus != ShouldShowStatus.SHOULD_SHOW && popupMgsShowingStatus != ShouldShowStatus.SHOULD_SHOW_ECPM_THRESHOLD || noAdsPurchased) {
            return false
        }
        return interstitialAdsProvider.loaded()
    }

    override fun isReady(): Boolean {
        // Same precedence as isReadyActualShow, but it uses the popup manager's boolean shouldShow
        // instead of the status enum.
        if (popupMgr != null && !popupMgr.shouldShow(TTPsourceType.TTP_INTERSTITIAL, loadedAdRevenue * 1000) || noAdsPurchased) return false
        return interstitialAdsProvider.loaded()
    }

    override fun getServiceVersion(): String = TTPUtils.parseServiceVersion(BuildConfig.VERSION_NAME)

    override fun isViewVisible(): Boolean = showing

    /**
     * Hides the ad on the Unity side. The backfill listener is told to disable inters only when
     * backfill or max value is enabled.
     */
    override fun disableAd() {
        adIsNotReady()
        if (isInterBackfillOrMaxValueEnabled) {
            interBackfillAdListener?.disableInters()
        }
    }

    /**
     * Clearing the purchase restarts caching. Setting it only sends hideAd to Unity and does not
     * stop the provider.
     */
    override fun noAdsPurchased(value: Boolean) {
        noAdsPurchased = value
        if (!value) {
            startCaching()
        } else {
            Log.v(TAG, "disabling due to noAds purchase")
            adIsNotReady()
        }
    }

    override fun onRemoteConfigReady(parameters: JSONObject?) {
        Log.d(TAG, "onRemoteConfigReady: $parameters")
        // Remote values replace the parser's settings, and the health manager receives the new key
        // and waterfall. A Disabled mode only reaches the provider's configuration; any other mode
        // also restarts caching.
        interParser.onRemoteConfigUpdate(parameters)
        val key: String = interParser.adMobKey
        healthManager?.setInterKey(key)
        healthManager?.setInterWaterfall(interParser.waterfallKeys)
        Log.d(TAG, "onRemoteConfigReady configuration = " + interParser.describeMode())
        val mode = interParser.mode
        interstitialAdsProvider.setConfiguration(mode)
        if (mode !is TTPInterMode.Disabled) {
            startCaching()
        }
        Log.d(TAG, "onRemoteConfigReady: key=$key")
    }

    /**
     * Reached after startCaching registered this object because mediation was not yet initialized.
     */
    override fun onMediationInit() {
        Log.d(TAG, "startCaching::admobInitialized:")
        interstitialAdsProvider.startCaching()
    }

    override fun onAdClicked(adNetwork: String?) {
        Log.d(TAG, "onAdClicked")
        TTPBreadCrumbs.writeBreadCrumb("TTPInterstitials:onAdClicked:adNetwork=$adNetwork")
    }

    override fun onAdClosed(adNetwork: String?) {
        Log.d(TAG, "interstitialDidDismissScreen")
        TTPBreadCrumbs.writeBreadCrumb("TTPInterstitials:onAdClosed:adNetwork=$adNetwork")
        showing = false
        // onClosed runs before shownAsRv is cleared, because it reads the flag to skip the Unity
        // and popup close reports for backfill shows.
        onClosed()
        if (shownAsRv && isInterBackfillOrMaxValueEnabled) {
            interBackfillAdListener?.onAdClosed(ilrdData)
        }
        // Cleared last so every check above still sees the mode of the show that just ended.
        shownAsRv = false
    }

    override fun onAdLoaded(adNetwork: String?) {
        Log.d(TAG, ": interstitialDidReceiveAd")
        TTPBreadCrumbs.writeBreadCrumb("TTPInterstitials:onAdLoaded")
        // Unity sees showAd only when no-ads is not owned, but the backfill listener is told about
        // every load.
        if (!noAdsPurchased) {
            adIsReady()
        }
        if (isInterBackfillOrMaxValueEnabled) {
            interBackfillAdListener?.onAdLoaded()
        }
    }

    override fun onAdFailedToShow(adNetwork: String?, adError: String?) {
        onShowFailed()
        showing = false
        // Reset so later popup decisions stop seeing this ad's revenue until onAdRevenueReceived
        // sets a new value.
        loadedAdRevenue = Double.NaN
        if (shownAsRv && isInterBackfillOrMaxValueEnabled) {
            // Uses the location stored by the most recent show or showAsRVBackfill call.
            interBackfillAdListener?.onAdFailedToShow(location)
        }
        shownAsRv = false
    }

    override fun onAdFailedToLoad(loadAdError: String?, adNetwork: String?) {
        Log.d(TAG, "onAdFailedToLoad: $loadAdError")
        TTPBreadCrumbs.writeBreadCrumb("TTPInterstitials:onAdFailedToLoad:adNetwork=$adNetwork error=$loadAdError")
        // Another ad may still be cached, so Unity is told to hide only when the provider reports
        // nothing loaded.
        if (!interstitialAdsProvider.loaded()) {
            adIsNotReady()
        }
        if (isInterBackfillOrMaxValueEnabled) {
            interBackfillAdListener?.onAdFailedToLoad()
        }
    }

    override fun onAdShown(adNetwork: String?) {
        Log.d(TAG, "interstitialWillPresentScreen")
        showing = true
        // Cleared on display so the next show request does not reuse this ad's revenue.
        loadedAdRevenue = Double.NaN
        // clear backfill revenue on inter fill
        if (interBackfillAdListener != null) interBackfillAdListener?.resetInterRevenue()

        TTPBreadCrumbs.writeBreadCrumb("TTPInterstitials:onAdOpened")
        // A missing location is sent as an empty string.
        adShown(adNetwork, location ?: "")
        // Backfill shows are not announced to Unity as interstitials.
        if (!shownAsRv) externalListener.onShown()
        popupMgr?.onDidShow(TTPsourceType.TTP_INTERSTITIAL)
        if (shownAsRv && isInterBackfillOrMaxValueEnabled) {
            interBackfillAdListener?.onAdShownBFAD(adNetwork)
        }
    }

    override fun onAdRevenueReceived(revenue: Double) {
        Log.d(TAG, "onAdRevenueReceived: $revenue")
        this.loadedAdRevenue = revenue
        // Unity receives the revenue whatever the show mode.
        externalListener.onRevenueReceived(revenue)

        // store backfill revenue on inter fill
        if (interBackfillAdListener != null) interBackfillAdListener?.onInterRevenueReceived(revenue)
    }

    override fun onILRD(ilrdParams: JSONObject?) {
        Log.d(TAG, "onPaidEvent: $ilrdParams")
        ilrdData = ilrdParams
        if (backgroundRevenueCallback == null) {
            Log.d(TAG, "onPaidEvent: backgroundRevenueCallback is null")
        } else {
            val runnable = Runnable {
                Log.d(TAG, "onPaidEvent:runnable run")
                // Null parameters are passed as an empty string.
                notifyRevenuePaid(if (ilrdParams != null) ilrdParams.toString() else "")
            }
            // On the main thread the callback is queued on the three-thread pool; on any other
            // thread it runs inline on the caller's thread.
            if (TTPUtils.isMainThread()) {
                sThreadPoolExecutor.execute(runnable)
            } else {
                runnable.run()
            }
        }
    }

    private val isInterBackfillOrMaxValueEnabled: Boolean
        /**
         * False when there is no popup manager; otherwise true when either backfill flag is set.
         */
        private get() = popupMgr != null && (popupMgr.interBackfillEnabled() || popupMgr.interBackfillMaxValueEnabled())

    private fun startCaching() {
        Log.d(TAG, "startCaching")
        // A no-ads purchase stops caching only when neither backfill flag is on; with either flag
        // on, caching continues despite the purchase.
        if (noAdsPurchased && !isInterBackfillOrMaxValueEnabled) {
            Log.d(TAG, "startCaching: disabled due to noAds purchase")
            return
        }
        // If mediation is not initialized yet, this object registers itself and onMediationInit
        // starts caching later.
        if (adProvider.isMediationInitiated) {
            Log.d(TAG, "startCaching::admobInitialized:")
            interstitialAdsProvider.startCaching()
        } else {
            adProvider.register(this)
        }
    }

    private fun sendFakeImpression(location: String) {
        val data = JSONObject()
        data.put("location", location)

        analytics?.logEvent(Analytics.ANALYTICS_TARGET_FIREBASE, "fakeImpression", data, false, true)
        appsFlyer?.logEvent("fakeImpression", data)
    }

    private fun sendGameAdLocation(location: String, popupMgrDecision: String, cached: Boolean) {
        try {
            val data = JSONObject()
            data.put("adType", "INTERSTITIAL")
            data.put("location", location)
            data.put("popupMgrDecision", popupMgrDecision)
            data.put("cached", cached)
            // The connection state is read at logging time.
            data.put("internetConnection", connectivityManager.isConnectedToTheInternet)

            analytics?.logEvent(Analytics.ANALYTICS_TARGET_FIREBASE, "gameAdLocation", data, false, true)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    private fun onClosed() {
        // Backfill closes reach neither the popup manager's onClose nor Unity here; onAdClosed
        // informs the backfill listener instead.
        if (!shownAsRv) {
            popupMgr?.onClose(TTPsourceType.TTP_INTERSTITIAL)
            externalListener.onClosed(ilrdData)
        }
    }

    private fun onShowFailed() {
        // Failures are reported as TTP_RV or TTP_INTERSTITIAL depending on shownAsRv, and Unity
        // hears only about interstitial failures.
        popupMgr?.onShowFailed(if (shownAsRv) TTPsourceType.TTP_RV else TTPsourceType.TTP_INTERSTITIAL)
        if (!shownAsRv) externalListener.onShowFailed()
    }

    private fun adIsNotReady() {
        externalListener.hideAd()
    }

    private fun adIsReady() {
        externalListener.showAd()
    }

    private fun adShown(adNetwork: String?, location: String) {
        popupMgr?.onShow(if (shownAsRv) TTPsourceType.TTP_RV else TTPsourceType.TTP_INTERSTITIAL,
            location, adNetwork)
    }

    private fun notifyRevenuePaid(adValuePaid: String) {
        var revenueCallback: BackgroundRevenueCallback? = null
        // The callback is read under the class monitor and then invoked outside it, so the
        // callback runs without holding that lock.
        synchronized(TTPInterstitialImpl::class.java) { revenueCallback = backgroundRevenueCallback }
        if (revenueCallback != null) {
            revenueCallback?.onRevenuePaid(adValuePaid)
        } else {
            Log.d(TAG, "onPaidEvent: backgroundRevenueCallback is null")
        }
    }

    companion object {
        internal const val TAG = "TTPInterstitialImpl"
        private const val INTERSTITIAL_CONFIG_NAME = "interstitials"
        private const val INTERSTITIAL_AD_TYPE = "INTERSTITIAL"
        /**
         * Shared by all instances. It is written through the setter object and read in onILRD and
         * notifyRevenuePaid.
         */
        internal var backgroundRevenueCallback: BackgroundRevenueCallback? = null
        private val backgroundRevenueCallbackSetter = BackgroundRevenueCallbackSetter()
        /**
         * Three core threads run the paid-event callbacks raised on the main thread.
         */
        private val sThreadPoolExecutor = ScheduledThreadPoolExecutor(3)
        @JvmStatic
        @Synchronized
        fun setBackgroundRevenueCallback(callback: BackgroundRevenueCallback) {
            backgroundRevenueCallbackSetter.setBackgroundRevenueCallback(callback)
        }
    }

    init {
        adProvider = serviceMap.getService(TTPAdProvider::class.java)
        val configuration = serviceMap.getService(TTPConfiguration::class.java)
        config = configuration.getConfiguration(INTERSTITIAL_CONFIG_NAME)
        connectivityManager = serviceMap.getService(TTPConnectivityManager::class.java)
        showing = false
        shownAsRv = false
        interstitialAdsProvider = adProvider.interstitialAdsProvider
        interParser = InterstitialsConfigParser(serviceMap)
        // NaN marks that no revenue has been received yet.
        loadedAdRevenue = Double.NaN
        Log.d(TAG, "Interstitials start.")

        ilrdData = null
        interBackfillAdListener = serviceMap.getService(TTPInterBackfillAdListener::class.java)
        interstitialAdsProvider.setListener(this)
        healthManager = serviceMap.getService(TTPIHealthEventsManager::class.java)
        val interMode = interParser.mode
        healthManager?.setInterKey(interParser.adMobKey)
        healthManager?.setInterWaterfall(interParser.waterfallKeys)
        analytics = serviceMap.getService(Analytics::class.java)
        appsFlyer = serviceMap.getService(AppsFlyer::class.java)
        popupMgr = serviceMap.getService(PopupMgr::class.java)
        // Without a billing service, no-ads is treated as not purchased and no purchase listener
        // is registered.
        val billing = serviceMap.getService(Billing::class.java)
        if (billing != null) {
            billing.registerNoAdsItemPurchasedListener(this)
            noAdsPurchased = billing.isNoAdsItemPurchased
        } else {
            noAdsPurchased = false
        }
        // The Unity messenger service must be registered; the !! operator throws a
        // NullPointerException otherwise.
        externalListener = UnityInterstitialDelegate(serviceMap.getService(TTPUnityMessenger::class.java)!!)
        val remoteConfig = serviceMap.getService(RemoteConfig::class.java)
        // Remote config counts only when it is present and enabled; otherwise the locally parsed
        // mode is used right away.
        val externalRemoteConfig = if (remoteConfig?.isEnabled == true) remoteConfig else null

        // With remote config, setting the configuration and starting caching both wait for
        // onRemoteConfigReady.
        if (externalRemoteConfig != null) {
            externalRemoteConfig.addListener(this)
        } else {
            // This runs last because startCaching reads noAdsPurchased and popupMgr, both of which
            // are set above.
            if (interMode !is TTPInterMode.Disabled) {
                interstitialAdsProvider.setConfiguration(interMode)
                startCaching()
            }
        }
    }
}
