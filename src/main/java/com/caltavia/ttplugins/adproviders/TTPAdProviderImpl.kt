/*
 * Assembles the app's ad stack: rewarded, interstitial, app-open and banner providers, plus an ad
 * history collector and floor-adjusted coordinators. It also decides when mediation may be
 * initialized and reports ad lifecycle events to analytics. Construction gathers services, builds
 * the providers and subscribes to consent and remote config updates, then tries initMediation.
 * That call returns early until consent is known and remote config has been handled. For remote
 * config, onRemoteConfigReady either marks it ready at once or first fetches dynamic floor ad-unit
 * configs, disables their B2B units and then retries. Shared state includes the readiness and
 * initiated flags, the last applied consent mode and the inter/rv ad-unit configs read by
 * makeDynamicCoordinator.
 */
package com.caltavia.ttplugins.adproviders

import android.content.Context
import android.util.Log
import android.util.Pair
import com.caltavia.ttplugins.adproviders.adHistoryCollector.AdHistoryCollectorImpl
import com.caltavia.ttplugins.adproviders.appopen.AppOpenAdProvider
import com.caltavia.ttplugins.adproviders.banners.BannerAdsProvider
import com.caltavia.ttplugins.adproviders.interstitials.InterstitialAdsProvider
import com.caltavia.ttplugins.adproviders.rvs.AdmobRewardedAdsProvider
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.TTPSessionMgr
import com.caltavia.ttplugins.core.common.TTPAppInfo
import com.caltavia.ttplugins.core.common.TTPBreadCrumbs
import com.caltavia.ttplugins.core.common.TTPConnectivityManager
import com.caltavia.ttplugins.core.common.TTPConsentData
import com.caltavia.ttplugins.core.common.TTPLocalStorage
import com.caltavia.ttplugins.core.common.TTPUtils
import com.caltavia.ttplugins.core.enums.ConsentType
import com.caltavia.ttplugins.core.floorAdjusted.TTPAdHistoryCollector
import com.caltavia.ttplugins.core.floorAdjusted.TTPDynamicModeAdUnitConfiguration
import com.caltavia.ttplugins.core.floorAdjusted.TTPDynamicModeCoordinator
import com.caltavia.ttplugins.core.floorAdjusted.TTPFloorAdjustedConfiguration
import com.caltavia.ttplugins.core.floorAdjusted.TTPFloorAdjustedCoordinator
import com.caltavia.ttplugins.core.interfaces.Analytics
import com.caltavia.ttplugins.core.interfaces.PrivacySettings
import com.caltavia.ttplugins.core.interfaces.RemoteConfig
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAd
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdProvider
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdsManager
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAppOpenProvider
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPBannersAdProvider
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPForwardConsent
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialsProvider
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPMediationListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPMediationProvider
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedAdsProvider
import com.caltavia.ttplugins.core.interfaces.internal.TTPService
import com.caltavia.ttplugins.core.stopwatch.Stopwatch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONException
import org.json.JSONObject

/**
 * Needs a service map that resolves every service looked up in init; the global config may be
 * null, in which case no test devices are registered.
 */
class TTPAdProviderImpl(
    serviceMap: TTPServiceManager.ServiceMap,
    globalConfig: JSONObject?,
) : TTPService, TTPAdProvider, RemoteConfig.Listener {
    companion object {
        // Formats a revenue value for the debug ad show event
        fun formatDecimal(value: Double): String {
            // Uses Double.toString, so 0.0012 becomes "0.0012" but 0.0001 becomes "1.0E-4", since
            // values below 10^-3 switch to scientific notation.
            return value.toString()
        }
    }

    /**
     * Key in the global config whose JSON array supplies test device ids.
     */
    private val GLOBAL_CONFIG_TEST_DEVICES = "testDevices"
    /**
     * Set once, inside the mediation init callback; it both stops a second initializeMediation
     * call and keeps listeners from being notified twice.
     */
    private var mMediationInitiated = false
    /**
     * Filled once in init and passed to the mediation provider on every consent pass through
     * setMobileAdsConfig.
     */
    private val mTestDevices = mutableListOf<String>()
    private var rewardedAdsProvider: AdmobRewardedAdsProvider
    private var interstitialAdsProvider: InterstitialAdsProvider
    private var mMediationProvider: TTPMediationProvider
    private var mForwardConsent: TTPForwardConsent
    /**
     * Stays false only on the "max" platform with an enabled remote config, until
     * onRemoteConfigReady finishes; initMediation refuses to run while it is false.
     */
    private var isRemoteConfigReady = false
    private val mPrivacySettings: PrivacySettings?
    private var mConsentData = TTPConsentData(HashMap())
    /**
     * Last consent mode forwarded; starting at UNKNOWN makes consentChanged return true, so the
     * first setConsent always forwards consent.
     */
    private var mConsentMode = ConsentMode.UNKNOWN
    private var mAppInfo: TTPAppInfo
    private var mAppOpenProvider: AppOpenAdProvider
    private var mAnalytics: Analytics?
    private val sessionMgr: TTPSessionMgr
    private val mConnectivityManager: TTPConnectivityManager
    private var mServiceMap: TTPServiceManager.ServiceMap
    private var mBannersProvider: BannerAdsProvider
    private val mMediationInitListeners: ArrayList<TTPMediationListener>
    private val collector: AdHistoryCollectorImpl
    private val localStorage: TTPLocalStorage?
    private var mAdsManager: TTPAdsManager
    /**
     * Filled by fetchDynamicFloorAdUnits and read by makeDynamicCoordinator to size the number of
     * iterations; null while no dynamic config has been fetched.
     */
    internal var interAdUnitConfig: TTPDynamicModeAdUnitConfiguration? = null
    internal var rvAdUnitConfig: TTPDynamicModeAdUnitConfiguration? = null
    private val TAG = "TTPAdProviders"


    /**
     * Returns null without suspending for a null or empty path; otherwise suspends until
     * ConfigResumeCallback resumes the continuation with whatever AdUnitFetcher delivers.
     */
    internal suspend fun fetchAdUnitConfig(algorithmPath: String?): TTPDynamicModeAdUnitConfiguration? {
        if (algorithmPath.isNullOrEmpty()) {
            return null
        }
        return suspendCancellableCoroutine { continuation ->
            val activity = mAppInfo.activity
            // Takes the activity current at call time from mAppInfo, not one cached at
            // construction.
            AdUnitFetcher.fetchAdUnits(
                activity,
                algorithmPath,
                ConfigResumeCallback(continuation)
            )
        }
    }

    private fun fetchDynamicFloorAdUnits(interAlgoPath: String?, rvAlgoPath: String?, completion: (withNoB2B: List<String>) ->Unit) {
        // The two fetches run one after the other on the main dispatcher, so the rv fetch starts
        // only after the inter fetch has resumed.
        CoroutineScope(Dispatchers.Main).launch {
            interAdUnitConfig = fetchAdUnitConfig(interAlgoPath)
            rvAdUnitConfig = fetchAdUnitConfig(rvAlgoPath)
            // Merges both floor lists; for example, inter [a, b] with no rv config gives [a, b],
            // which the caller treats as the ad units to exclude from B2B.
            val floorAdUnits = ArrayList<String>()
            interAdUnitConfig?.floorAdUnits?.let { floorAdUnits.addAll(it) }
            rvAdUnitConfig?.floorAdUnits?.let { floorAdUnits.addAll(it) }
            // Runs on the main thread after both fetches, whether or not either returned a config.
            completion(floorAdUnits)
        }
    }

    init {
        mPrivacySettings = serviceMap.getService(PrivacySettings::class.java)
        mAppInfo = serviceMap.getService(TTPAppInfo::class.java)
        mAnalytics = serviceMap.getService(Analytics::class.java)
        sessionMgr = serviceMap.getService(TTPSessionMgr::class.java)
        mConnectivityManager = serviceMap.getService(TTPConnectivityManager::class.java)
        mServiceMap = serviceMap
        mMediationInitListeners = ArrayList()
        collector = AdHistoryCollectorImpl(serviceMap)
        // These providers receive this before init completes, while mAppOpenProvider,
        // mBannersProvider and the remote config wiring are still unset.
        rewardedAdsProvider = AdmobRewardedAdsProvider(serviceMap, this)
        interstitialAdsProvider = InterstitialAdsProvider(serviceMap, this)
        Log.d(TAG, "AdProvider starts.")
        mAdsManager = serviceMap.getService(TTPAdsManager::class.java)
        localStorage =
            serviceMap.getService(TTPLocalStorage::class.java)

        mMediationProvider = mAdsManager.getMediationProvider()
        mForwardConsent = mAdsManager.getForwardConsent()

        // Every consent update reruns initMediation, which reapplies consent flags even after
        // mediation is already initiated.
        mPrivacySettings?.addListener(PrivacySettings.Listener {
            Log.d(TAG, "onConsentUpdate")
            initMediation()
        })

        // Only the "max" platform waits for remote config; any other platform is ready at once.
        val adPlatform = mAdsManager.getAdPlatform()
        if (adPlatform == "max") {
            val remoteConfig: RemoteConfig? =
                serviceMap.getService(RemoteConfig::class.java)?.takeIf { it.isEnabled() }
            if (remoteConfig != null) {
                remoteConfig.addListener(this)
            } else {
                isRemoteConfigReady = true
            }
        } else {
            isRemoteConfigReady = true
        }

        // optJSONArray yields null when the key is absent or is not an array, and then no test
        // devices are added.
        val testDevicesArray = globalConfig?.optJSONArray(GLOBAL_CONFIG_TEST_DEVICES)
        if (testDevicesArray != null) {
            // A JSONException ends the loop but keeps the entries added before the failing index.
            try {
                for (i in 0 until testDevicesArray.length()) {
                    mTestDevices.add(testDevicesArray.getString(i))
                }
            } catch (ignored: JSONException) {
            }
        }
        mAppOpenProvider = AppOpenAdProvider(serviceMap, this)
        mBannersProvider = BannerAdsProvider(serviceMap, this)
        // First attempt; if consent is unknown or remote config is pending, it is retried later by
        // the consent listener or by onRemoteConfigReady.
        initMediation()
    }

    /**
     * Called with the previous mode after mConsentData already holds the new data: true when the
     * mode is UNKNOWN or disagrees with the new consent, for example previous YES and new data
     * without consent.
     */
    private fun consentChanged(consentGiven: ConsentMode): Boolean {
        return consentGiven == ConsentMode.UNKNOWN || (consentGiven == ConsentMode.YES && !mConsentData.gotConsent()) || (consentGiven == ConsentMode.NO && mConsentData.gotConsent())
    }

    /**
     * All four provider getters return instances built in init, so the non-null assertions cannot
     * fail once construction finishes.
     */
    override fun getInterstitialAdsProvider(): TTPInterstitialsProvider {
        return this.interstitialAdsProvider!!
    }

    override fun getRewardedAdsProvider(): TTPRewardedAdsProvider {
        return this.rewardedAdsProvider!!
    }

    override fun getAppOpenProvider(): TTPAppOpenProvider {
        return this.mAppOpenProvider!!
    }

    override fun getBannersAdProvider(): TTPBannersAdProvider {
        return this.mBannersProvider!!
    }

    override fun getCollector(): TTPAdHistoryCollector {
        return this.collector
    }

    /**
     * Null until a dynamic fetch completes, and stays null when the mode is not dynamic.
     */
    override fun getInterAdUnitConfig(): TTPDynamicModeAdUnitConfiguration? {
        return this.interAdUnitConfig
    }

    override fun getRvAdUnitConfig(): TTPDynamicModeAdUnitConfiguration? {
        return this.rvAdUnitConfig
    }

    override fun shouldCacheOnShow(): Boolean {
        return this.mAdsManager.shouldCacheOnShow()
    }

    override fun canCacheWithoutInternet(): Boolean {
        return this.mAdsManager.canCacheWithoutInternet()
    }

    override fun getServiceVersion(): String {
        return TTPUtils.parseServiceVersion(BuildConfig.VERSION_NAME_ADPROVIDERS)
    }

    /**
     * Duplicates are detected by equals; a listener registered after mediation init is not
     * notified retroactively.
     */
    override fun register(mediationListener: TTPMediationListener) {
        if (!mMediationInitListeners.contains(mediationListener)) {
            mMediationInitListeners.add(mediationListener)
        }
    }

    override fun makeDynamicCoordinator(configuration: TTPFloorAdjustedConfiguration): TTPDynamicModeCoordinator {

        // Falls back to a single attempt when there is no dynamic config or it has no ad units.
        val dynamicAdUnitConfig = if (configuration.adType == TTPAdType.REWARDED_ADS) {
            rvAdUnitConfig
        } else {
            interAdUnitConfig
        }

        // Three floor ad units give 3 iterations; a null config gives 1, and an empty list gives
        // 0, which coerceAtLeast raises to 1.
        val totalIterations = (dynamicAdUnitConfig?.floorAdUnits?.size ?: 1).coerceAtLeast(1)
        val activity = mAppInfo.activity
        return DynamicModeCoordinatorImpl(
            mServiceMap,
            configuration,
            this.collector,
            activity,
            totalIterations
        )
    }

    override fun makeIterator(configuration: TTPFloorAdjustedConfiguration): TTPFloorAdjustedCoordinator {
        val services = this.mServiceMap
        val collector = this.collector
        val activity = this.mAppInfo.activity
        // Each call builds a fresh coordinator bound to the current activity and the shared
        // collector.
        return FloorAdjustedCoordinatorImpl(services, configuration, collector, activity)
    }

    override fun fetchDynamicAdUnits(
        adType: TTPAdType,
        algorithmPath: String,
        callback: TTPAdProvider.DynamicAdUnitsCallback,
    ) {
        Log.d(TAG, "fetchDynamicAdUnits: adType=$adType algorithmPath=$algorithmPath")
        // Fire-and-forget on a new main-dispatcher scope; AdUnitConfigFetcher receives this
        // provider and reports through the callback.
        CoroutineScope(Dispatchers.Main).launch {
            AdUnitConfigFetcher(
                this@TTPAdProviderImpl, algorithmPath, adType, callback
            ).fetch()
        }
    }

    override fun onRemoteConfigReady(parameters: JSONObject?) {
        Log.d(TAG, "onRemoteConfigReady")
        // Once readiness is set, later remote config deliveries change nothing.
        if (isRemoteConfigReady) {
            return
        }
        // Non-null only when interMode is "dynamic" and the file key holds a non-empty path;
        // optString returns "" for a missing key, which takeIf then turns into null.
        val interstitialAlgorithm: String? = parameters
            ?.takeIf { it.optString("interMode") == "dynamic" }
            ?.optString("fileConfig_dynamicFloor_inter.js")
            ?.takeIf { it.isNotEmpty() }

        val rewardedAdsAlgorithm: String? = parameters?.let { rvParams ->
            rvParams.takeIf { it.optString("rvMode") == "dynamic" }?.optString("fileConfig_dynamicFloor_rv.js")
                ?.takeIf { it.isNotEmpty() }
        }

        // With neither type in dynamic mode, readiness is granted at once and mediation
        // initialization is attempted.
        if (interstitialAlgorithm == null && rewardedAdsAlgorithm == null) {
            isRemoteConfigReady = true
            this.initMediation()
        } else {
            // Readiness is granted only in the completion, after the B2B exclusion list reaches
            // the mediation provider, so mediation never starts before that list is set.
            this.fetchDynamicFloorAdUnits(
                interstitialAlgorithm, rewardedAdsAlgorithm,
                { noB2BAdUnits ->
                    isRemoteConfigReady = true
                    mMediationProvider.setDisableB2BAdUnits(noB2BAdUnits)
                    initMediation()
                },
            )
        }
    }

    private fun initMediation() {
        Log.d(TAG, "initAdmob:")
        val consent = mPrivacySettings?.getConsent()
        // A null consent (no privacy settings) is not UNKNOWN, so it does not block
        // initialization.
        if (consent == ConsentType.UNKNOWN) {
            Log.d(TAG, "initAdmob:consent is unknown")
            return
        }
        if (!isRemoteConfigReady) {
            Log.d(TAG, "initAdmob:remote config is not ready")
            return
        }

        // Runs on every call that passes both gates, even after mediation is initiated, so later
        // consent changes still reach the mediation provider.
        this.setGlobalConsentFlags()
        if (mMediationInitiated) {
            Log.d(TAG, "initAdmob:mediation is initiated already")
            return
        }

        Log.d(TAG, "initAdmob:initializing mediation")
        // The flag is set and listeners notified on the first callback whatever the successful
        // value is.
        this.mMediationProvider.initializeMediation { successful: Boolean ->
            if (!mMediationInitiated) {
                mMediationInitiated = true
                for (listener in mMediationInitListeners) {
                    listener.onMediationInit()
                }
            }
        }
    }

    /**
     * Optional fields appear only when present: adUnitId is skipped when null or empty, and each
     * CPM is skipped when null.
     */
    fun sendAdRequestEvent(
        adType: TTPAdType,
        adUnitId: String?,
        adRequestId: String,
        calculatedCPM: Double?,
        adUnitCPM: Double?
    ) {
        // On a JSONException the failure is logged and no event is sent.
        try {
            val params = JSONObject()
            params.put("adType", TTPAdProviderUtils.adShowAdType(adType))
            params.put("sessionNumber", this.sessionMgr.sessionNumber)
            params.put("adRequestId", adRequestId)
            params.put("internetConnection", mConnectivityManager.isConnectedToTheInternet())
            if (!adUnitId.isNullOrEmpty()) {
                params.put("adUnitId", adUnitId)
            }
            if (calculatedCPM != null) {
                params.put("calculatedCPM", calculatedCPM)
            }
            if (adUnitCPM != null) {
                params.put("adUnitCPM", adUnitCPM)
            }
            mAnalytics?.logEvent(
                Analytics.ANALYTICS_TARGET_FIREBASE,
                "adRequest",
                params,
                false,
                true
            )
        } catch (e: JSONException) {
            Log.e(TAG, "failed to sendAdRequestEvent to log rewarded video. exception -$e")
            e.printStackTrace()
        }
    }

    fun sendAdReadyEvent(
        isReady: Boolean,
        adNetwork: String,
        adType: TTPAdType,
        ad: TTPAd,
        adRevenue: Double?,
        cacheErrorMessage: String?,
        adUnitId: String? = null,
        calculatedCPM: Double? = null,
        adUnitCPM: Double? = null
    ) {
        // Runs before the isReady check, so a not-ready result can also trigger the first-load
        // timing event.
        sendEventAtFirstSuccessLoadTiming(adType)
        try {
            val params = TTPAdProviderUtils.createParamsForEvent(ad)
            params.put("adProvider", ad.adNetwork)
            params.put("adType", TTPAdProviderUtils.adShowAdType(adType))
            params.put("isReady", isReady)
            // Uses "NA" when the ad has no request id.
            params.put("adRequestId", ad.adRequestId ?: "NA")
            if (cacheErrorMessage != null) {
                params.put("cacheErrorMessage", cacheErrorMessage)
            }
            // NaN is skipped because JSONObject.put rejects non-finite doubles with a
            // JSONException, which would drop the whole event.
            if (adRevenue != null && !adRevenue.isNaN()) {
                params.put("revenue", adRevenue)
            }
            if (!adUnitId.isNullOrEmpty()) {
                params.put("adUnitId", adUnitId)
            }
            if (calculatedCPM != null) {
                params.put("calculatedCPM", calculatedCPM)
            }
            if (adUnitCPM != null) {
                params.put("adUnitCPM", adUnitCPM)
            }
            // A loaded ad whose network is null or contains "unknown" is reported as a non-fatal
            // exception; the event is still logged afterwards.
            if (ad.isLoaded() && (ad.adNetwork == null || ad.adNetwork.contains("unknown"))) {
                TTPBreadCrumbs.reportNonFatalException(Throwable("Ad is loaded but ad network is unknown. adType: $adType, adUnitId: $adUnitId"))
            }
            mAnalytics?.logEvent(
                Analytics.ANALYTICS_TARGET_FIREBASE,
                "adIsReady",
                params,
                false,
                true
            )
        } catch (e: JSONException) {
            Log.e(TAG, "failed to create sendAdReadyEvent. exception -$e")
            e.printStackTrace()
        }
    }

    fun sendAdLoadedInfo(
        adType: TTPAdType,
        adapterResponseInfoList: List<Pair<String, Long>>?,
        adUnitId: String?
    ) {
        // A null list is sent as the empty variant rather than skipped, so every load still
        // produces an event.
        adapterResponseInfoList?.let {
            TTPUtils.sendAdLoadedInfo(
                TTPAdProviderUtils.adShowAdType(adType),
                it,
                this.mAnalytics,
                adUnitId
            )
        } ?: run {
            TTPUtils.sendEmptyAdLoadedInfo(
                TTPAdProviderUtils.adShowAdType(adType),
                mAnalytics,
                adUnitId,
            )
        }
    }

    /*
        Logs an analytics event with the time from setup until the first successful ad load of each type
     */
    private fun sendEventAtFirstSuccessLoadTiming(adType: TTPAdType) {
        if (adType == TTPAdType.INTERSTITIALS) {
            // Track first load timing for interstitial ads
            var isFirstLoad = this.localStorage?.let {
                !it.getBoolean("inter_first_load_timing_event_flag", false)
            } ?: false

            // The flag is stored before logging, so the event is attempted once per stored flag
            // even if logging throws.
            this.localStorage?.setBoolean(
                "inter_first_load_timing_event_flag", true
            )

            if (isFirstLoad) {
                // -1 when no finished MediationInit timer exists; stop ends the
                // setup-to-first-inter timer, and -1 is used when it yields nothing.
                val mediationInitTime =
                    Stopwatch.stopwatchInstance.getFinished("MediationInit")?.inMillis() ?: -1L
                val ttpSetupTimeToFirstLoadAdTimer =
                    Stopwatch.stopwatchInstance.stop("TTPSetupToFirstInter")?.inMillis() ?: -1L
                try {
                    val params = JSONObject()
                    params.put("mediationInitTime", mediationInitTime)
                    params.put("ttpSetupTimeToFirstLoadAdOfThisType", ttpSetupTimeToFirstLoadAdTimer)
                    this.mAnalytics?.logEvent(
                        Analytics.ANALYTICS_TARGET_FIREBASE,
                        "interstitialAdTiming",
                        params,
                        false,
                        true
                    )

                } catch (e: Exception) {
                    Log.e(TAG, e.message ?: "")
                }
            }
        }

        // Same flow as the interstitial case, with its own storage flag, timer name and event
        // name.
        if (adType == TTPAdType.REWARDED_ADS) {
            // Track first load timing for rewarded ads
            var isFirstLoad = this.localStorage?.let {
                !it.getBoolean("rv_first_load_timing_event_flag", false)
            } ?: false

            this.localStorage?.setBoolean(
                "rv_first_load_timing_event_flag", true
            )

            if (isFirstLoad) {
                val mediationInitTime =
                    Stopwatch.stopwatchInstance.getFinished("MediationInit")?.inMillis() ?: -1L
                val ttpSetupTimeToFirstLoadAdTimer =
                    Stopwatch.stopwatchInstance.stop("TTPSetupToFirstRv")?.inMillis() ?: -1L
                try {
                    val params = JSONObject()
                    params.put("mediationInitTime", mediationInitTime)
                    params.put("ttpSetupTimeToFirstLoadAdOfThisType", ttpSetupTimeToFirstLoadAdTimer)
                    this.mAnalytics?.logEvent(
                        Analytics.ANALYTICS_TARGET_FIREBASE,
                        "rvAdTiming",
                        params,
                        false,
                        true
                    )
                } catch (e: Exception) {
                    Log.e(TAG, e.message ?: "")
                }
            }
        }
    }

    /*
        Logs the ad unit ids, providers and revenues of the current ad show, split into several events
     */
    fun sendDebugCurrentAdShowEvent(
        adUnitIds: List<String>,
        adProviders: List<String>,
        revenues: List<Double>,
        adType: String
    ) {
        // Keeps only the text after the last slash, so "a/b/123" becomes "123"; an id without a
        // slash is kept whole.
        val shortIds = adUnitIds.map { it.substringAfterLast("/") }
        // Revenues are formatted but not counted in the chunk length limits.
        val revs = revenues.map { formatDecimal(it) }

        // Chunk into safe ranges (max join length <= 100)
        val chunks = buildList<IntRange> {
            var start = 0
            var runningLen = 0
            var providersLen = 0

            for (i in shortIds.indices) {
                val sep = if (i > start) 1 else 0
                    runningLen += sep + shortIds[i].length
                    providersLen += sep + adProviders[i].length

                    if (i > start && (runningLen > 100 || providersLen > 100)) {
                        add(start until i)
                        start = i
                        runningLen = shortIds[i].length
                        providersLen = adProviders[i].length
                    }
                }
                add(start until shortIds.size)
            }

        // Each range becomes its own event; a JSONException in one chunk is logged and the other
        // chunks are still sent.
        chunks.forEach { range ->
            try {
                val params = JSONObject().apply {
                    put("adUnitId", shortIds.slice(range).joinToString(","))
                    put("adProvider", adProviders.slice(range).joinToString(","))
                    put("revenue", revs.slice(range).joinToString(","))
                    put("adType", adType)
                }
                mAnalytics?.logEvent(
                    Analytics.ANALYTICS_TARGET_FIREBASE,
                    "debugCurrentAdShow",
                    params,
                    false,
                    true
                )
            } catch (e: JSONException) {
                Log.e(TAG, "failed to sendDebugCurrentAdShowEvent. exception -$e")
            }
        }
    }

    private fun setConsent(context: Context, consentData: TTPConsentData, testDevices: List<String>) {
        // The new data is stored and the mobile ads config is pushed before the change check, so
        // test devices and child/age flags are reapplied on every call.
        mConsentData = consentData
        Log.d("TTPAdProviders", "setConsent = " + mConsentData.gotConsent() + ", " + mConsentMode)
        setMobileAdsConfig(
            consentData.tagForChildDirectedTreatment(),
            consentData.isUA(),
            testDevices
        )
        // The lock makes reading and updating mConsentMode one step, so two threads cannot both
        // forward the same change.
        synchronized(this) {
            if (!consentChanged(mConsentMode)) {
                Log.d(
                    "TTPAdProviders",
                    "setConsent No need to set consent - consent has not changed."
                )
                return
            }
            mConsentMode = if (consentData.gotConsent()) {
                ConsentMode.YES
            } else {
                ConsentMode.NO
            }
        }
        if (consentData.isUA()) {
            Log.v("TTPAdProviders", "addExtrasToRequest tag_for_under_age_of_consent - YES")
        }
        Log.v(
            "TTPAdProviders",
            "addExtrasToRequest tagForChildDirectedTreatment " + (if (consentData.tagForChildDirectedTreatment()) "YES" else "NO")
        )
        // Consent is forwarded outside the lock, only when the mode has just changed.
        mForwardConsent.setConsent(context, consentData)
    }

    private fun setGlobalConsentFlags() {
        // With no privacy settings, consent data is built from an empty map.
        val data = TTPConsentData(if (mPrivacySettings != null) mPrivacySettings.getPrivacyMap() else HashMap())
        val activity = mAppInfo.activity
        setConsent(activity, data, mTestDevices)
    }

    override fun isMediationInitiated(): Boolean {
        return this.mMediationInitiated
    }

    private fun setMobileAdsConfig(
        tagForChildDirectedTreatment: Boolean,
        isUA: Boolean,
        testDevices: List<String>
    ) {
        this.mMediationProvider.setMobileAsConfig(
            tagForChildDirectedTreatment, isUA, testDevices
        )
    }

}
