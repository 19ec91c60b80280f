/*
 * Runs the rewarded-video ad service: it connects the ad provider's load, show, reward and revenue
 * callbacks to the popup manager, the health manager and the Unity-facing listener, and decides
 * what show() actually displays. Configuration comes from RewardedAdsConfig, either at
 * construction or later through onRemoteConfigReady, and caching starts only when the mode is not
 * Disabled. Once setInterstitialService gives it an interstitial service, readiness and show()
 * also consider interstitials used as rewarded backfill, compared by stored eCPM values. The
 * showing, rewarded and ilrdData fields hold the state of one show and are cleared when it closes
 * or fails.
 */
package com.caltavia.ttplugins.rewardedads

import android.util.Log
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.clikinfo.ClikOffer
import com.caltavia.ttplugins.core.common.TTPAppInfo
import com.caltavia.ttplugins.core.common.TTPBreadCrumbs
import com.caltavia.ttplugins.core.common.TTPUtils
import com.caltavia.ttplugins.core.enums.TTPRvMode
import com.caltavia.ttplugins.core.enums.TTPsourceType
import com.caltavia.ttplugins.core.interfaces.Interstitials
import com.caltavia.ttplugins.core.interfaces.PopupMgr
import com.caltavia.ttplugins.core.interfaces.RemoteConfig
import com.caltavia.ttplugins.core.interfaces.RewardedAds
import com.caltavia.ttplugins.core.interfaces.TTPIHealthEventsManager
import com.caltavia.ttplugins.core.interfaces.TTPInterstitialRvMode
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdProvider
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPEarnedRewardListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterBackfillAdListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPMediationListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedAdsProvider
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedVideoEventsListener
import com.caltavia.ttplugins.core.interfaces.internal.TTPService
import com.caltavia.ttplugins.core.interfaces.internal.TTPUnityMessenger
import com.caltavia.ttplugins.rewardedads.unity.RewardedAdsUnityDelegate
import org.json.JSONException
import org.json.JSONObject
import java.util.concurrent.ScheduledThreadPoolExecutor

class TTPRewardedAdsServiceImpl(serviceMap: TTPServiceManager.ServiceMap,
                                globalConfig: JSONObject?) :
    RewardedAds, TTPService, RemoteConfig.Listener, RewardedAdCallback,
    TTPMediationListener,
    TTPRewardedVideoEventsListener,
    TTPEarnedRewardListener,
    TTPInterBackfillAdListener {

    /**
     * State here is shared by every instance, including the revenue callback and the worker pool
     * used to deliver it.
     */
    companion object {
        private const val TAG = "TTPRewardedAdsServiceImpl"
        private const val REWARDED_CONFIG_NAME = "rewardedAds"
        private const val ADMOB_RV_KEY = "rewardedAdsAdMobKey"

        /**
         * Installs the process-wide callback that onILRD notifies with the raw revenue JSON;
         * passing null turns those notifications off.
         */
        @Synchronized
        @JvmStatic
        fun setBackgroundRevenueCallback(callback: BackgroundRevenueCallback?) {
            backgroundRevenueCallback = callback
        }

        /**
         * Three worker threads on which revenue notifications run when onILRD is called on the
         * main thread.
         */
        private val sThreadPoolExecutor = ScheduledThreadPoolExecutor(3)

        internal var backgroundRevenueCallback: BackgroundRevenueCallback? = null
    }

    private val adProvider: TTPAdProvider
    private val rewardedAdsProvider: TTPRewardedAdsProvider

    /**
     * Nullable services are optional, and every use below is null-guarded.
     */
    private val healthManager : TTPIHealthEventsManager?
    private val clikInfoOfferService: ClikOffer?
    private var popupMgr: PopupMgr? = null
    private val rvParser: RewardedAdsConfig
    /**
     * Most recent impression-level revenue payload; dismissAds merges it into the close result and
     * then clears it.
     */
    private var ilrdData: JSONObject? = null
    /**
     * Set by onUserEarnedReward, reset when a show starts or ends; becomes the shouldReward value
     * in dismissAds.
     */
    private var rewarded = false
    private val appInfo: TTPAppInfo?
    private val externalListener: RewardedAdCallback
    /**
     * True from onAdShown until dismissAds, and reported through isViewVisible.
     */
    private var showing = false
    /**
     * Stays null until setInterstitialService gets a non-null service, and until then readiness
     * depends only on the rewarded provider.
     */
    private var interRVBackfillManager: RvBackfillReadiness? = null

    init {
        adProvider = serviceMap.getService(TTPAdProvider::class.java)
        rewardedAdsProvider = adProvider.rewardedAdsProvider
        healthManager = serviceMap.getService(TTPIHealthEventsManager::class.java)
        clikInfoOfferService = serviceMap.getService(ClikOffer::class.java)

        rvParser = RewardedAdsConfig(serviceMap)

        Log.d(TAG, "Rewarded Ads start.")

        ilrdData = null
        // Listeners are attached before any configuration or caching, so no provider callback made
        // during startup is lost.
        rewardedAdsProvider.setListener(this)
        rewardedAdsProvider.setRewardListener(this)

        val initialMode: TTPRvMode = rvParser.rvMode

        healthManager?.setRvKey(rvParser.admobKey)
        healthManager?.setRVWaterfall(rvParser.waterfallList)

        appInfo = serviceMap.getService(TTPAppInfo::class.java)

        popupMgr = serviceMap.getService(PopupMgr::class.java)

        externalListener = RewardedAdsUnityDelegate(serviceMap.getService(TTPUnityMessenger::class.java))

        // A remote config that exists but is disabled counts as absent, because of takeIf.
        val remoteConfig = serviceMap.getService(RemoteConfig::class.java)
        val usableRemoteConfig = remoteConfig?.takeIf { it.isEnabled }

        // With usable remote config, configuring and caching wait for onRemoteConfigReady;
        // otherwise the local mode applies at once, and nothing is cached when it is Disabled.
        if (usableRemoteConfig != null) {
            usableRemoteConfig.addListener(this)
        } else if (isEnabled()) {
            rewardedAdsProvider.setConfiguration(initialMode)
            startCaching()
        }

    }

    override fun isViewVisible(): Boolean = showing

    override fun adIsNotReady() {
        externalListener.adIsNotReady()
    }

    override fun adIsReady() {
        externalListener.adIsReady()
    }

    override fun onShowFailed() {
        popupMgr?.onShowFailed(TTPsourceType.TTP_RV)
        externalListener.onShowFailed()
    }

    /**
     * Keeps the payload for the close result, then forwards it to the background callback off the
     * main thread: from the main thread the task goes to the pool, from any other thread it runs
     * inline.
     */
    override fun onILRD(message: JSONObject?) {
        Log.d(TAG, "onPaidEvent: $message")
        ilrdData = message
        if (backgroundRevenueCallback == null) {
            Log.d(TAG, "onPaidEvent: backgroundRevenueCallback is null")
            return
        }
        val task = Runnable {
            Log.d(TAG, "onPaidEvent:runnable run")
            // A null message is sent as an empty string.
            notifyRevenuePaid(message?.toString() ?: "")
        }

        if (TTPUtils.isMainThread()) {
            sThreadPoolExecutor.execute(task)
        } else {
            task.run()
        }
    }

    /**
     * Chooses between the rewarded ad and a backfill interstitial from the mode computed by
     * getInterRvMode and from the two stored eCPMs; returns false when the chosen ad is not ready.
     */
    override fun show(path: String?): Boolean {
        // Check if RV is enabled in configuration
        if (!isEnabled()) {
            Log.d(TAG, "show skipped: rv is disabled in configuration")
            return false
        }

        val manager = interRVBackfillManager
        if (manager != null) {
            val type = getInterRvMode()
            Log.d("TTPInterRVBackfill", "show called for mode: $type and location: $path")
            // Within this class, lastRvEcpm is written by onInterRevenueReceived and
            // resetInterRevenue, and lastInterEcpm by onAdRevenueReceived and onAdShown.
            val isRVReady = manager.rewardedAdsService.adIsLoaded()
            val isInterReady = manager.interstitials.isReadyAsRVBackfill
            Log.d("TTPInterRVBackfill", "show called; isRVReady: $isRVReady; isInterReady: $isInterReady")
            when (type) {
                // Example: lastRvEcpm 5.0 and lastInterEcpm 3.0 means the interstitial is shown if
                // ready, otherwise the rewarded ad; if either value is null or 5.0 is not greater,
                // only the rewarded ad is tried.
                TTPInterstitialRvMode.TTP_INTER_RV_BACKFILL_MAX_VALUE -> {
                    val lastRVEcpm: Double? = manager.lastRvEcpm
                    val lastInterEcpm: Double? = manager.lastInterEcpm
                    if (lastRVEcpm != null && lastInterEcpm != null) {
                        Log.d("TTPInterRVBackfill", "show: inter revenue: $lastRVEcpm; rv revenue: $lastInterEcpm")
                        if (lastRVEcpm > lastInterEcpm) {
                            Log.d("TTPInterRVBackfill", "show: inter revenue > rv revenue")
                            if (isInterReady) {
                                Log.d("TTPInterRVBackfill", "show: showing inter")
                                return manager.interstitials.showAsRVBackfill(path, TTPInterstitialRvMode.TTP_INTER_RV_BACKFILL_MAX_VALUE)
                            } else if (isRVReady) {
                                Log.d("TTPInterRVBackfill", "show: inter not ready, showing rv")
                                return manager.rewardedAdsService.internalShow(path)
                            } else {
                                return false
                            }
                        }
                    }
                    Log.d("TTPInterRVBackfill", "show: rv revenue > inter revenue")
                    return if (isRVReady) manager.rewardedAdsService.internalShow(path) else false
                }
                // Same comparison as the max-value mode, but when it does not favour the
                // interstitial the rewarded ad goes first and the interstitial is still used as
                // plain backfill.
                TTPInterstitialRvMode.TTP_INTER_RV_BACKFILL_AND_MAX_VALUE -> {
                    val lastRVEcpm: Double? = manager.lastRvEcpm
                    val lastInterEcpm: Double? = manager.lastInterEcpm
                    if (lastRVEcpm != null && lastInterEcpm != null && lastRVEcpm > lastInterEcpm) {
                        return if (isInterReady) manager.interstitials.showAsRVBackfill(path, TTPInterstitialRvMode.TTP_INTER_RV_BACKFILL_MAX_VALUE) else if (isRVReady) manager.rewardedAdsService.internalShow(path) else false
                    } else if (isRVReady) {
                        return manager.rewardedAdsService.internalShow(path)
                    } else if (isInterReady) {
                        return manager.interstitials.showAsRVBackfill(path, TTPInterstitialRvMode.TTP_INTER_RV_BACKFILL)
                    } else {
                        return false
                    }
                }
                // Rewarded ad first; the interstitial only when no rewarded ad is loaded.
                TTPInterstitialRvMode.TTP_INTER_RV_BACKFILL -> {
                    if (isRVReady) {
                        Log.d("TTPInterRVBackfill", "show: RV is ready")
                        return manager.rewardedAdsService.internalShow(path)
                    } else if (isInterReady) {
                        Log.d("TTPInterRVBackfill", "show: inter is ready")
                        return manager.interstitials.showAsRVBackfill(path, TTPInterstitialRvMode.TTP_INTER_RV_BACKFILL)
                    } else {
                        Log.e("TTPInterRVBackfill", "show: inter and RV not ready")
                        return false
                    }
                }
                // No backfill: only a loaded rewarded ad is shown.
                TTPInterstitialRvMode.TTP_INTER_NORMAL -> {
                    return if (isRVReady) manager.rewardedAdsService.internalShow(path) else {
                        Log.e("TTPInterRVBackfill", "show: RV is not ready")
                        false
                    }
                }
            }
        } else {
            return internalShow(path)
        }
    }

    /**
     * Shows the rewarded ad itself, bypassing backfill selection, but it still requires isReady(),
     * which includes the popup manager's approval.
     */
    fun internalShow(path: String?): Boolean {
        Log.d(TAG, "show: $path")

        var sourcePath = path
        // A null or blank placement becomes "default".
        if (sourcePath == null || sourcePath.isBlank()) {
            sourcePath = "default"
        }

        if (!isReady()) {
            return false
        }

        popupMgr?.onRequestShow(TTPsourceType.TTP_RV)

        // True only means the request was handed to the provider; the outcome arrives later
        // through onAdShown or onAdFailedToShow.
        return actualShow(sourcePath)
    }

    private fun actualShow(path: String): Boolean {
        rewardedAdsProvider.show(path)
        return true
    }

    /**
     * A failed show is handled like a close: the popup manager and the external listener hear of
     * the failure, then dismissAds sends a close result and refreshes readiness.
     */
    override fun onAdFailedToShow(adNetwork: String, errorCode: String, location: String) {
        Log.d(TAG, "onRewardedAdFailedToShow:adNetwork=" + adNetwork + "  code=" + errorCode + " location=" + location)
        TTPBreadCrumbs.writeBreadCrumb("TTPRewardedAdsServiceImpl:onRewardedAdFailedToShow:adNetwork=$adNetwork error=$errorCode")
        onShowFailed()
        dismissAds()
    }

    /**
     * Sends the stored revenue payload as the close result, or an empty object when none is
     * stored, with no shouldReward key, and then clears the per-show state.
     */
    override fun onAdFailedToShow(adNetwork: String?) {
        onClosedWithResult(ilrdData ?: JSONObject())
        this.ilrdData = null
        rewarded = false
    }

    /**
     * Ends the current show: the result starts with shouldReward and gets each ILRD key copied
     * after it. Example: rewarded true with ILRD {"revenue":0.01} gives
     * {"shouldReward":true,"revenue":0.01}.
     */
    private fun dismissAds() {
        showing = false

        val adClosedResult = JSONObject()
        try {
            adClosedResult.put("shouldReward", rewarded)
            ilrdData?.let { data ->
                val keys = data.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    adClosedResult.put(key, data.get(key))
                }
            }
        } catch (t: JSONException) {
            t.printStackTrace()
        }
        onClosedWithResult(adClosedResult)
        this.ilrdData = null
        rewarded = false

        // Readiness is recomputed because the ad just shown is spent.
        internalAdIsReady()
    }

    override fun isReady(): Boolean {
        if (!isEnabled()) {
            Log.d(TAG, "isReady returning false: rv is disabled in configuration")
            return false
        }
        // Elvis binds tighter than &&, so the popup manager must allow the show and then either
        // the backfill manager's check for the current mode or, without a manager, the provider's
        // loaded state decides.
        return popupMgrReady() && interRVBackfillManager?.isReadyForMode(getInterRvMode()) ?: adIsLoaded()
    }

    fun adIsLoaded(): Boolean {
        return rewardedAdsProvider.loaded()
    }

    /**
     * Maps the popup manager's two flags onto four modes; a missing popup manager reads as both
     * flags off, which gives TTP_INTER_NORMAL. Example: backfill off and max-value on gives
     * TTP_INTER_RV_BACKFILL_MAX_VALUE.
     */
    private fun getInterRvMode(): TTPInterstitialRvMode {
        val interBackfillEnabled = (popupMgr?.interBackfillEnabled() == true)
        val maxValEnabled = (popupMgr?.interBackfillMaxValueEnabled() == true)
        return if (!interBackfillEnabled && !maxValEnabled) TTPInterstitialRvMode.TTP_INTER_NORMAL
        else if (interBackfillEnabled && !maxValEnabled) TTPInterstitialRvMode.TTP_INTER_RV_BACKFILL
        else if (!interBackfillEnabled && maxValEnabled) TTPInterstitialRvMode.TTP_INTER_RV_BACKFILL_MAX_VALUE
        else TTPInterstitialRvMode.TTP_INTER_RV_BACKFILL_AND_MAX_VALUE
    }

    override fun disableAd() {
        adIsNotReady()
    }

    /**
     * Starts a show: it clears the reward flag and the stored lastInterEcpm, notifies the popup
     * manager and external listener, marks the ad not ready and records the view for the offer
     * service.
     */
    override fun onAdShown(adNetwork: String, location: String) {
        showing = true
        rewarded = false

        interRVBackfillManager?.lastInterEcpm = null
        Log.d(TAG, "onRewardedVideoAdOpened:")
        TTPBreadCrumbs.writeBreadCrumb("TTPRewardedAdsServiceImpl:onRewardedVideoAdOpened:adNetwork=$adNetwork")

        adShown(adNetwork, location)

        externalListener.adShown(adNetwork, location)

        adIsNotReady()

        popupMgr?.onDidShow(TTPsourceType.TTP_RV)
        clikInfoOfferService?.trackAdWatched(TTPAdType.REWARDED_ADS)
    }

    override fun getServiceVersion(): String {
        return  TTPUtils.parseServiceVersion("6.3.0.0.3")
    }

    /**
     * A null argument leaves any existing backfill manager in place.
     */
    override fun setInterstitialService(interServices: Interstitials?) {
        interServices?.let {
            interRVBackfillManager = RvBackfillReadiness(this, interServices)
        }

    }

    /**
     * Every load outcome recomputes readiness instead of reporting success or failure directly.
     */
    override fun onAdFailedToLoad() {
        internalAdIsReady()
    }

    override fun onAdLoaded() {
        internalAdIsReady()
    }

    override fun onAdLoaded(adNetwork: String) {
        Log.d(TAG, ": onRewardedVideoAdLoaded:adNetwork=$adNetwork")
        TTPBreadCrumbs.writeBreadCrumb("adCached: RV")
        internalAdIsReady()
    }

    /**
     * The revenue is stored as lastInterEcpm for the max-value comparison in show() and forwarded
     * to the external listener.
     */
    override fun onAdRevenueReceived(revenue: Double) {
        Log.d(TAG, "onAdRevenueReceived: $revenue")
        interRVBackfillManager?.lastInterEcpm = revenue
        externalListener.onRevenueReceived(revenue)
    }

    /**
     * Called after startCaching registered this object because mediation had not yet initialised.
     */
    override fun onMediationInit() {
       Log.d(TAG, "startCaching::admobInitialized:")
        rewardedAdsProvider.startCaching()
    }

    override fun onUserEarnedReward(amount: Int, itemName: String, adNetworkName: String) {
        Log.d(TAG, "onRewarded: rewardItem=$itemName amount=$amount")
        rewarded = true
    }

    /**
     * When disabled, neither ready nor not-ready is emitted, so listeners keep the last state they
     * received.
     */
    private fun internalAdIsReady() {
        if (!isEnabled()) {
            Log.d(TAG, "internalAdIsReady: rv is disabled, do nothing")
            return
        }
        if (interRVBackfillManager?.let { it.isReadyForMode(getInterRvMode()) } ?: adIsLoaded()) {
            adIsReady()
        } else {
            adIsNotReady()
        }
    }

    private fun isEnabled(): Boolean {
        return rvParser.rvMode !is TTPRvMode.Disabled
    }

    override fun onAdFailedToLoad(errorCode: String, adNetwork: String) {
        Log.d(TAG, "onRewardedVideoAdFailedToLoad code: $errorCode")
        TTPBreadCrumbs.writeBreadCrumb("cachingError: RV")
        internalAdIsReady()
    }

    override fun onAdClosed(adNetwork: String, location: String) {
        Log.d(TAG, "onRewardedVideoAdClosed:adNetwork=$adNetwork mRewarded=$rewarded")
        this.dismissAds()
    }

    /**
     * Unlike dismissAds, this close path always grants the reward and does not reset showing,
     * rewarded or ilrdData.
     */
    override fun onAdClosed(ilrdData: JSONObject?) {
        val adClosedResult = JSONObject()
        try {
            adClosedResult.put("shouldReward", true)
            ilrdData?.let { data ->
                val keys = data.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    adClosedResult.put(key, data.get(key))
                }
            }
        } catch (t: JSONException) {
            t.printStackTrace()
        }
        onClosedWithResult(adClosedResult)
    }

    override fun onClosedWithResult(result: JSONObject) {
        popupMgr?.onClose(TTPsourceType.TTP_RV)

        externalListener.onClosedWithResult(result)
    }

    /**
     * Revenue reaches the external listener from onAdRevenueReceived, so nothing is done here.
     */
    override fun onRevenueReceived(value: Double) {
        // external listener sends revenue
    }

    /**
     * The provider gets the new mode even when it is Disabled, but caching restarts only for an
     * enabled mode; the health manager gets the new key and waterfall first.
     */
    override fun onRemoteConfigReady(dataJson: JSONObject?) {
        Log.d(TAG, "onRemoteConfigReady: $dataJson")
        rvParser.onRemoteConfigUpdate(dataJson)

        val newKey = rvParser.admobKey
        healthManager?.setRvKey(newKey)
        healthManager?.setRVWaterfall(rvParser.waterfallList)

        val rvMode = rvParser.rvMode
        Log.d(TAG, "onRemoteConfigReady configuration = ${rvParser.getDescription()}")

        rewardedAdsProvider.setConfiguration(rvMode)

        if (isEnabled()) {
            startCaching()
        }

        Log.d(TAG, "onRemoteConfigReady: key=$newKey")
    }

    override fun onAdClicked(adNetwork: String) {
        Log.d(TAG, "onAdClicked=$adNetwork")
    }

    /**
     * Backfill shows are reported with the fixed location "default", and the popup manager and the
     * showing flag are not involved.
     */
    override fun onAdShownBFAD(adNetwork: String?) {
        externalListener.adShown(adNetwork, "default")
        clikInfoOfferService?.trackAdWatched(TTPAdType.REWARDED_ADS)
    }

    /**
     * If mediation has not started, this object registers with the provider and onMediationInit
     * later starts caching.
     */
    private fun startCaching() {
        Log.d(TAG, "startCaching")

        if (adProvider.isMediationInitiated) {
            Log.d(TAG, "startCaching::admobInitialized:")
            TTPBreadCrumbs.writeBreadCrumb("cachingAd: RV")
            rewardedAdsProvider.startCaching()
        } else {
            adProvider.register(this)
        }
    }

    override fun adShown(adNetwork: String?, location: String) {
        popupMgr?.onShow(TTPsourceType.TTP_RV, location, adNetwork)
    }

    /**
     * The callback is read under a lock, because setBackgroundRevenueCallback may replace it from
     * another thread while this runs on a pool thread.
     */
    private fun notifyRevenuePaid(message: String) {
        val callback = synchronized(TTPRewardedAdsServiceImpl::class.java) {
            backgroundRevenueCallback
        }
        callback?.onRevenuePaid(message) ?: Log.d(TAG, "onPaidEvent: backgroundRevenueCallback is null")
    }

    /**
    *
    * BFAD methods
    *
    */

    override fun resetInterRevenue() {
        // Clearing lastRvEcpm makes the max-value modes fall back to their default rewarded-first
        // order.
        interRVBackfillManager?.lastRvEcpm = null
    }

    override fun onInterRevenueReceived(arpdum: Double?) {
        interRVBackfillManager?.lastRvEcpm = arpdum
    }

    interface BackgroundRevenueCallback {
        fun onRevenuePaid(message: String)
    }

    /**
     * Without a popup manager, showing is always allowed.
     */
    private fun popupMgrReady(): Boolean {
        val popupReady = (popupMgr == null || popupMgr?.shouldShow(TTPsourceType.TTP_RV)!!)
        Log.d(TAG, "popupMgrReady:: popupMgr can show RV: $popupReady")
        return popupReady
    }

    /**
     * Clears the stored lastRvEcpm and pushes a new readiness state, because interstitial backfill
     * may no longer be counted.
     */
    override fun disableInters() {
        interRVBackfillManager?.lastRvEcpm = null
        internalAdIsReady()
    }

}
