/*
 * Runs the app-open ad service: it decides when an app-open ad may be cached, shown or skipped,
 * and reports each decision to analytics and to the popup manager. The constructor gathers the
 * sibling services and works out the ad key, the enabled flag and the cached consent. It then
 * registers for lifecycle, billing, remote-config, privacy and connectivity callbacks and makes a
 * first caching attempt. Each attempt passes through handleCaching and cacheAd, which gate on
 * shared flags, and the provider callbacks onAdLoaded, onAdFailedToLoad and onAdClosed move
 * mStatus between NotCached, Caching and Cached. A show request goes from tryToShow to
 * showAdIfAvailable, which shows a loaded ad or puts up a loading screen guarded by a 10 second
 * timer, and every path that gives up calls closeAndNotify so listeners always receive onClosed.
 */
package com.caltavia.ttplugins.openads

import android.content.IntentFilter
import android.net.ConnectivityManager
import android.text.TextUtils
import android.util.Log
import com.caltavia.ttplugins.core.TTPAppLifeCycleMgr
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.TTPSessionMgr
import com.caltavia.ttplugins.core.common.TTPAppInfo
import com.caltavia.ttplugins.core.common.TTPBreadCrumbs
import com.caltavia.ttplugins.core.common.TTPConfiguration
import com.caltavia.ttplugins.core.common.TTPLocalStorage
import com.caltavia.ttplugins.core.common.TTPUtils
import com.caltavia.ttplugins.core.enums.ConsentType
import com.caltavia.ttplugins.core.enums.TTPsourceType
import com.caltavia.ttplugins.core.interfaces.Analytics
import com.caltavia.ttplugins.core.interfaces.AppsFlyer
import com.caltavia.ttplugins.core.interfaces.Billing
import com.caltavia.ttplugins.core.interfaces.ECPMService
import com.caltavia.ttplugins.core.interfaces.OpenAds
import com.caltavia.ttplugins.core.interfaces.PopupMgr
import com.caltavia.ttplugins.core.interfaces.PrivacySettings
import com.caltavia.ttplugins.core.interfaces.RemoteConfig
import com.caltavia.ttplugins.core.interfaces.TTPIHealthEventsManager
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdProvider
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdsManager
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAppOpenListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAppOpenProvider
import com.caltavia.ttplugins.core.interfaces.internal.TTPNoAdsItemPurchased
import com.caltavia.ttplugins.core.interfaces.internal.TTPService
import com.caltavia.ttplugins.core.interfaces.internal.TTPUnityMessenger
import com.caltavia.ttplugins.openads.android.AndroidOpenAdsDelegate
import com.caltavia.ttplugins.openads.unity.UnityOpenAdsDelegate
import org.json.JSONException
import org.json.JSONObject
import java.util.ArrayList
import java.util.Date
import java.util.Timer

/**
 * The class listens to itself as an OpenAdsListener and as the provider's TTPAppOpenListener, so
 * provider events and the listener fan-out both arrive here.
 */
internal class TTPOpenAdsImpl(serviceMap: TTPServiceManager.ServiceMap, globalConfig: JSONObject?) : TTPService,
    OpenAds, PrivacySettings.Listener, RemoteConfig.Listener, TTPNoAdsItemPurchased, OpenAdsListener,
    TTPAppOpenListener {

    internal lateinit var mAppInfo: TTPAppInfo
    private var mPopupMgr: PopupMgr? = null
    private lateinit var mEcpm: ECPMService
    @JvmField internal var mAnalytics: Analytics? = null
    private lateinit var mLocalStorage: TTPLocalStorage
    private lateinit var mAppsFlyer: AppsFlyer
    private lateinit var mSessionMgr: TTPSessionMgr
    private var healthManager: TTPIHealthEventsManager? = null
    private var mPrivacySettings: PrivacySettings? = null
    private lateinit var mAdProvider: TTPAdProvider
    private lateinit var mAppOpenProvider: TTPAppOpenProvider
    /**
     * Ad unit key resolved in init and possibly replaced by remote config; null, empty or
     * "disable" turns the service off through changeEnabledStatus.
     */
    private var mKey: String? = null
    /**
     * Assigned in both branches of init, so it is always set once construction ends; writes from
     * the load and dismiss paths are done under a lock on this instance.
     */
    private lateinit var mStatus: CacheStatus
    private var externalListener: OpenAdsListener? = null
    /**
     * Fan-out list for onClosed and the loading-screen callbacks; init adds the external delegate
     * first and this instance second, so the platform delegate is notified before this class's own
     * popup-manager bookkeeping.
     */
    private val mListeners = ArrayList<OpenAdsListener?>()
    private var mTimerCaching: Timer? = null
    private var mTimerShowing: Timer? = null
    /**
     * These flags have internal visibility, so other code in the module can read and write them;
     * mApplicationInBG also makes dismissAds defer caching by setting mShouldCacheNewAd.
     */
    internal var mShouldCacheNewAd = false
    internal var mConnected = false
    private var isShowingAd = false
    private var mEnabled = true
    /**
     * Set to true by every give-up path (closeAndNotify, stopShowingLoadingScreen, dismissAds) and
     * cleared only by tryToShow; while true, a freshly loaded ad is not shown automatically.
     */
    private var mTimeOutPassed = false
    internal var mApplicationInBG = false
    internal var mOnStartCalled = false
    private var mNoAdsPurchased = false
    private var mWaitForRemote = false
    /**
     * True when a key from an earlier remote config was read from storage; it lets caching go
     * ahead before the current remote config arrives.
     */
    private var mCachedKeyExists = false
    /**
     * Epoch millis of the last successful load; the value 0 makes the 4-hour freshness check fail
     * until an ad has loaded.
     */
    private var loadTime: Long = 0
    private var mLandscape = false

    private val mTestDevices: MutableList<String?> = ArrayList()

    private var mIlrdData = JSONObject()

    /** Keep track of the consent mode between sessions  */
    private var mCachedConsentMode: ConsentType? = ConsentType.UNKNOWN
    /**
     * Uses the live consent unless it is UNKNOWN, in which case it falls back to the stored value;
     * with no PrivacySettings service the safe call yields null, and because null differs from
     * UNKNOWN, isConsentReady then counts as true.
     */
    private fun getConsent(): ConsentType? {
        return if (mPrivacySettings?.consent != ConsentType.UNKNOWN) {
            mPrivacySettings?.consent
        } else mCachedConsentMode
    }

    private var mAdNetwork: String? = null
    /**
     * Showing after background requires a RESUME state, the popup manager's confirmation that the
     * app came back from background, and a session that is not the first.
     */
    private fun shouldShowAdAfterBackground(sessionState: TTPSessionMgr.SessionState?): Boolean {
        return (sessionState == TTPSessionMgr.SessionState.RESUME
                && appOpenBackFromBackground()
                && !mSessionMgr.isFirstSession)
    }

    /**
     * Order matters here: services are fetched before any listener registration, and handleCaching
     * runs last, after the key, consent and mStatus are set.
     */
    init {
        mListeners.clear()
        mTestDevices.clear()
        mIlrdData = JSONObject()
        mCachedConsentMode = ConsentType.UNKNOWN
        Log.d(TAG, "OpenAds starts.")
        mEnabled = true
        mAppInfo = serviceMap.getService(TTPAppInfo::class.java)
        mPopupMgr = serviceMap.getService(PopupMgr::class.java)
        mEcpm = serviceMap.getService(ECPMService::class.java)
        mAnalytics = serviceMap.getService(Analytics::class.java)
        mLocalStorage = serviceMap.getService(TTPLocalStorage::class.java)
        mAppsFlyer = serviceMap.getService(AppsFlyer::class.java)
        mSessionMgr = serviceMap.getService(TTPSessionMgr::class.java)
        healthManager = serviceMap.getService(TTPIHealthEventsManager::class.java)
        mPrivacySettings =
            serviceMap.getService(PrivacySettings::class.java)
        mAdProvider = serviceMap.getService(TTPAdProvider::class.java)
        mAppOpenProvider = mAdProvider.appOpenProvider
        val adsManager = serviceMap.getService(TTPAdsManager::class.java)

        val adplatform = adsManager?.adPlatform
        // App open ads stay disabled when the ad platform is MAX
        if (adsManager != null && adplatform != null && adplatform.equals(
                "max",
                ignoreCase = true
            )
        ) {
            // In the MAX case nothing is registered, no listener is added and no caching starts;
            // the key is null, so every later show attempt ends in closeAndNotify.
            mEnabled = false
            mKey = null
            externalListener = null
            mStatus = CacheStatus.NotCached
        } else {
            // Caching that was blocked because mediation had not started is retried from this
            // registration callback, but only when the provider says it waits for mediation.
            mAppOpenProvider.setListener(this)
            mAdProvider.register {
                if (mAppOpenProvider.shouldWaitForMediationInit()) {
                    handleCaching("mediationInit")
                }
            }
            val lifecycleMgr = serviceMap.getService(TTPAppLifeCycleMgr::class.java)
            lifecycleMgr.register(OpenAdsLifecycleListener(this))
            val billing = serviceMap.getService(Billing::class.java)
            if (billing != null) {
                billing.registerNoAdsItemPurchasedListener(this)
                mNoAdsPurchased = billing.isNoAdsItemPurchased
            }
            // An enabled remote config blocks caching (mWaitForRemote) until onRemoteConfigReady,
            // unless a cached key already exists.
            val remoteConfig = serviceMap.getService(RemoteConfig::class.java)
            if (remoteConfig != null && remoteConfig.isEnabled) {
                mWaitForRemote = true
                remoteConfig.addListener(this)
            }
            val privacySettings = mPrivacySettings
            if (privacySettings != null) {
                // Live consent wins and is saved; when it is UNKNOWN, the value saved in an
                // earlier session is restored so caching need not wait for the consent flow again.
                mCachedConsentMode = privacySettings.consent
                if (mCachedConsentMode == ConsentType.UNKNOWN) {
                    val tmp: String? = mLocalStorage.getString(OPENADS_CACHED_CONSENT)
                    if (!TextUtils.isEmpty(tmp)) mCachedConsentMode = ConsentType.fromString(tmp)
                } else {
                    mLocalStorage.setString(OPENADS_CACHED_CONSENT,
                        mCachedConsentMode.toString()
                    )
                }
                privacySettings.addListener(this)
                // A consent form appearing cancels any pending loading screen and logs the reason
                // through stopShowingLoadingScreen.
                privacySettings.addConsentFormListener(PrivacySettings.ConsentFormListener {
                    Log.d(TAG, "onConsentFormWillBeShown: ")
                    stopShowingLoadingScreen("consent will be shown")
                })
            }
            // Picks the Unity delegate when a Unity messenger exists; otherwise the Android
            // delegate needs a non-null activity, and a null activity throws here.
            val unityMessenger =
                serviceMap.getService(TTPUnityMessenger::class.java)
            if (unityMessenger != null) {
                externalListener = UnityOpenAdsDelegate(unityMessenger)
            } else {
                val activity = mAppInfo.activity
                externalListener = AndroidOpenAdsDelegate(activity!!)
            }
            mListeners.add(externalListener)
            mListeners.add(this)

            /** Service configuration  */
            val openAdConfig = serviceMap.getService(TTPConfiguration::class.java)
                .getConfiguration("openads")
            // The key is resolved in rising priority: "openads" config, then "additionalConfig"
            // (the current key is used as the default when absent), then a key cached from remote
            // config.
            mKey = openAdConfig.optString("appOpenAdMobKey")
            val additionalConfig = serviceMap.getService(TTPConfiguration::class.java)
                .getConfiguration("additionalConfig")
            mKey = additionalConfig.optString("appOpenAdMobKey", mKey)
            val admobCachedKey = mLocalStorage.getString(OPENADS_CACHED_KEY)
            val admobAppOpenPreload = mLocalStorage.getBoolean(ADMOB_APP_OPEN_PRELOAD, false)
            val admobAppOpenPreloadNumOfAds =
                mLocalStorage.getInt(ADMOB_APP_OPEN_PRELOAD_NUM_OF_ADS, 3)
            if (admobCachedKey != null) {
                Log.v("TTPOpenAdsImpl", "using cached key = $admobCachedKey")
                mKey = admobCachedKey
                mCachedKeyExists = true
                // The enabled flag is recomputed only on the cached-key path, using the stored
                // remote disable flag; without a cached key mEnabled keeps its initial true.
                changeEnabledStatus(
                    mLocalStorage.getBoolean(
                        TTP_OPEN_ADS_DISABLE_ALL_ADS,
                        false
                    )
                )
            }

            if (healthManager != null) {
                // The health manager receives an empty string when no key was found.
                healthManager!!.setAppOpenKey(mKey ?: "")
            }

            Log.v("TTPOpenAdsImpl", "initOpenAdsService:key=$mKey")
            // Preload settings saved by an earlier remote config are applied before the first
            // load; the count defaults to 3.
            if (admobAppOpenPreload) {
                mAppOpenProvider.setPreloadNumberOfAds(admobAppOpenPreloadNumOfAds)
            }
            // Case-sensitive comparison: only the exact string "landscape" sets landscape loading;
            // "Landscape" gives portrait.
            mLandscape =
                (globalConfig?.optString("orientation", "") ?: "").equals("landscape", ignoreCase = false)
            // Collects the non-null string entries of the "testDevices" array; a missing array
            // gives a length of 0 and no entries.
            val testDevices = globalConfig?.optJSONArray("testDevices")
            var index: Int
            val len = testDevices?.length() ?: 0
            index = 0
            while (index < len) {
                val device = testDevices?.optString(index, null)
                if (device != null) {
                    mTestDevices.add(device)
                }
                index += 1
            }
            mStatus = CacheStatus.NotCached
            // The connectivity receiver is registered on the activity with the legacy
            // CONNECTIVITY_ACTION filter; the activity must be non-null here as well.
            mAppInfo.activity!!.registerReceiver(
                ConnectivityReceiver(this),
                IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
            )
            handleCaching("init")
        }
    }

    /**
     * Example: with the flag false but a key of "disable", the expression inside !() is true, so
     * mEnabled becomes false; any null or empty key also disables.
     */
    private fun changeEnabledStatus(disabled: Boolean) {
        mEnabled = !(disabled || mKey == null || mKey!!.length == 0 || mKey == "disable")
        Log.v(TAG, "changeEnabledStatus:: $mEnabled")
    }

    /**
     * Sole place that starts a load; handleCaching has already checked consent, connection and the
     * other flags before calling it.
     */
    private fun cacheAd(callerParams: JSONObject?) {

        if (mAnalytics != null) {
            mAnalytics!!.logEvent(
                Analytics.ANALYTICS_TARGET_FIREBASE,
                "cacheAdCalled",
                callerParams,
                false
            )
        }

        Log.d(TAG, "cacheAd")
        if (TextUtils.isEmpty(mKey)) {
            Log.d(TAG, "Missing openAds key - ad will not load")
            return
        }
        TTPBreadCrumbs.writeBreadCrumb("cachingAd: AppOpen")
        // The status becomes Caching only when the provider holds no ad, so an already loaded ad
        // keeps its status while another load is requested.
        if (!mAppOpenProvider.loaded()) mStatus = CacheStatus.Caching
        mAppOpenProvider.loadAd(
            mKey,
            mLandscape,
            if (mPrivacySettings != null) mPrivacySettings!!.gotConsent(getConsent()) else true
        )
    }

    /**
     * Runs after an ad closes or fails to show: it resets the show state, notifies the popup
     * manager and the listeners, then caches the next ad.
     */
    private fun dismissAds() {
        isShowingAd = false
        mTimeOutPassed = true
        synchronized(this@TTPOpenAdsImpl) {
            // Under the same lock as onAdLoaded, the status drops to NotCached only if the
            // provider has no other loaded ad.
            if (!mAppOpenProvider.loaded()) mStatus = CacheStatus.NotCached
        }
        // Listeners receive a copy, because mIlrdData is replaced with a new empty object right
        // after the loop.
        val ilrdData = JSONObject()
        try {
            val keys = mIlrdData.keys()
            while (keys.hasNext()) {
                val parameterName = keys.next()
                ilrdData.put(parameterName, mIlrdData[parameterName])
            }
        } catch (error: JSONException) {
            error.printStackTrace()
        }
        if (mPopupMgr != null) {
            mPopupMgr!!.onClose(TTPsourceType.TTP_OPENADS)
        }
        for (listener in mListeners) {
            listener!!.onClosed(ilrdData)
        }
        mIlrdData = JSONObject()
        // In background the next load is deferred by setting mShouldCacheNewAd; in foreground it
        // starts right away.
        if (mApplicationInBG) mShouldCacheNewAd =
            true else handleCaching("dismissAds")
    }

    /**
     * With no popup manager, a return from background is never reported, so
     * shouldShowAdAfterBackground is always false.
     */
    private fun appOpenBackFromBackground(): Boolean {
        return if (mPopupMgr != null)
            mPopupMgr!!.appOpenBackFromBackground()
        else false
    }

    private fun startTimerShowingOpenAds() {
        Log.d(TAG, "startTimerShowingOpenAds")
        if (mAnalytics != null) {
            mAnalytics!!.logEvent(
                Analytics.ANALYTICS_TARGET_FIREBASE,
                "openAdsLoadAd",
                null,
                true
            )
        }
        mTimerShowing = Timer()
        // The loading screen is allowed 10000 ms (10 s); the task receives this instance and runs
        // on the Timer's own thread.
        mTimerShowing!!.schedule(LoadingTimeoutTask(this), 10000)
    }

    override fun getServiceVersion(): String {
        return TTPUtils.parseServiceVersion("0.0.0.0.193")
    }

    /**
     * Entry point for session events: only a new non-first session, or a qualifying resume from
     * background, may lead to a show; every other case logs a reason and closes.
     */
    internal fun tryToShow(sessionState: TTPSessionMgr.SessionState?) {
        val firstSession = mSessionMgr.isFirstSession
        // Example: a new session that is also the first session gives newSession false; if the
        // resume rule also fails, the logged reason is "first session".
        val newSession =
            TTPSessionMgr.isNewSession(sessionState) && !firstSession
        val shouldShowAfterBackground = shouldShowAdAfterBackground(sessionState)
        Log.d(TAG, "tryToShow: isFirstSession - " + firstSession
                + ", isNewSession - " + newSession
                + ", appOpenBackFromBackground - " + appOpenBackFromBackground()
                + ", shouldShowAdAfterBackground - " + shouldShowAfterBackground
        );
        if (!newSession && !shouldShowAfterBackground) {
            forceSendGameAdLocationEvent(
                if (TTPSessionMgr.isNewSession(sessionState)
                    && mSessionMgr.isFirstSession
                ) "first session" else "should not show after background"
            )
            closeAndNotify()
            return
        }
        // Clears the give-up flag so that a loading-screen wait started below can still be
        // completed by onAdLoaded.
        mTimeOutPassed = false
        if (!isShowingAd) {
            showAdIfAvailable()
        }
    }

    /**
     * Checks run in order: disabled, no-ads purchased, missing key, then ready-to-show; each
     * earlier failure sends openAdsWillNotShow and closes, so listeners always get onClosed.
     */
    private fun showAdIfAvailable() {
        Log.d(
            TAG, "showAdIfAvailable" +
                    ":isShowingAd=" + isShowingAd + ", isAdAvailable=" + isAdAvailable
        )
        // The popup manager's status is captured as a string for analytics; "should show" stands
        // in when there is no popup manager.
        val popupMgrDecision =
            if (mPopupMgr != null) mPopupMgr!!.shouldShowStatus(
                TTPsourceType.TTP_OPENADS, ""
            )
                .toString() else "should show"
        // Disabled, no-ads and missing-key paths close and notify listeners.
        if (!mEnabled) {
            Log.v("TTPOpenAdsImpl", "showAdIfAvailable: will not show: enabled=$mEnabled")
            sendWillNotShowEvent("disabled")
            closeAndNotify()
            return
        }

        if (mNoAdsPurchased) {
            sendWillNotShowEvent("no ads purchased")
            Log.d("TTPOpenAdsImpl", "showAdIfAvailable: will not show:mNoAdsPurchased=$mNoAdsPurchased")
            closeAndNotify()
            return
        }

        if (mKey == null || mKey!!.length == 0) {
            sendWillNotShowEvent("key missing")
            Log.d(TAG, "showAdIfAvailable: will not show: missing key")
            closeAndNotify()
            return
        }
        // The show call is posted to the UI thread from a new thread; onShown runs right after
        // show() and reports the network, or "admob-unknown" if none was recorded.
        if (canShowAd) {
            Log.d(TAG, "showAdIfAvailable" + ":Will show ad.")
            sendGameAdLocation(popupMgrDecision, mStatus == CacheStatus.Cached)
            val showRunnable = Runnable {
                mAppInfo.activity!!.runOnUiThread {
                    mAppOpenProvider.show()
                    onShown()
                }
            }
            val showThread = Thread(showRunnable)
            showThread.start()
        } else {
            // The else branch also runs when an ad is available but cannot show (already showing,
            // in background or timed out); a new load starts only when nothing usable is cached.
            if (!isAdAvailable) {
                sendWillNotShowEvent("ad is not available (no fill)")
                Log.d(TAG, "showAdIfAvailable" + ":Can not show ad. Try cache a new one.")
                handleCaching("showAdIfAvailable")
            }
            // Waiting makes sense only when connected, allowed by the popup manager and not timed
            // out; otherwise the attempt ends here.
            if (!mConnected || !popupMgrShouldShow() || mTimeOutPassed) {
                sendWillNotShowEvent(if (popupMgrDecision == "should show") "internal logic" else popupMgrDecision)
                closeAndNotify()
                return
            }
            // Waiting path: the timer bounds the wait, and onAdLoaded calls showAdIfAvailable
            // again if the ad arrives first.
            startTimerShowingOpenAds()
            for (listener in mListeners) {
                listener!!.showLoadingScreen()
            }
        }
    }

    /**
     * Does nothing unless a loading-screen timer is running, so a reason is logged at most once
     * for each wait.
     */
    fun stopShowingLoadingScreen(popupMgrDecision: String? = null) {
        Log.d(TAG, "stopShowingLoadingScreen:")
        if (mTimerShowing == null) {
            return
        }
        if(popupMgrDecision!=null){
            forceSendGameAdLocationEvent(popupMgrDecision)
        }
        // Marking the timeout as passed stops a later onAdLoaded from showing the ad after the
        // loading screen is gone.
        mTimeOutPassed = true
        if (mTimerShowing != null) {
            mTimerShowing!!.cancel()
        }
        mTimerShowing = null
        // When an ad is already showing, the loading screen is not reported closed here.
        if (!isShowingAd) {
            for (listener in mListeners) {
                listener!!.closeLoadingScreen(true)
            }
        }
    }

    /**
     * @param timeHours
     * time limit to wait
     * @return true if less than timeHours hours have passed
     */
    private fun wasLoadTimeLessThanNHoursAgo(timeHours: Int): Boolean {
        // Example: with a load 5 hours ago, the difference is about 18,000,000 ms, which is not
        // below 4 × 3,600,000 = 14,400,000, so the ad counts as stale.
        val dateDifference = Date().time - loadTime
        val numMilliSecondsPerHour: Long = 3600000
        return dateDifference < numMilliSecondsPerHour * timeHours
    }

    /**
     * True when the effective consent is known; as getConsent shows, a missing PrivacySettings
     * service also counts as ready.
     */
    private val isConsentReady: Boolean
        get() = getConsent() != ConsentType.UNKNOWN

    /**
     * All three must hold: the provider has an ad, it loaded under 4 hours ago, and this class
     * marked it Cached.
     */
    private val isAdAvailable: Boolean
        get() = mAppOpenProvider.loaded() && wasLoadTimeLessThanNHoursAgo(4) && mStatus == CacheStatus.Cached

    /**
     * Adds the show-time conditions to availability: nothing showing, popup manager agreement, no
     * timeout and the app in foreground.
     */
    private val canShowAd: Boolean
        get() = (!isShowingAd
                && isAdAvailable
                && popupMgrShouldShow() && !mTimeOutPassed
                && !mApplicationInBG)

    private fun popupMgrShouldShow(): Boolean {
        return if (mPopupMgr != null) mPopupMgr!!.shouldShow(TTPsourceType.TTP_OPENADS) else true
    }

    /**
     * Utility method to check if Mediation was initialized before caching
     */
    private fun mediationWasInit(): Boolean {
        // Caching is allowed when the provider does not wait for mediation, or when mediation has
        // already started.
        return !mAppOpenProvider.shouldWaitForMediationInit() || mAdProvider.isMediationInitiated
    }

    /** Handle all cases as too many flags to handle (consent, keys, other services)  */
    fun handleCaching(caller: String?) {
        // Every call is logged with its caller name before any gate, so the analytics show which
        // event triggered each attempt.
        val callerParams = JSONObject()
        callerParams.put("caller", caller)
        if (mAnalytics != null) {
            mAnalytics!!.logEvent(
                Analytics.ANALYTICS_TARGET_FIREBASE,
                "handleCachingCalled",
                callerParams,
                false
            )
        }

        Log.d(TAG, "handleCaching")
        if (!isConsentReady) {
            Log.d(TAG, "handleCaching - no consent yet, delaying caching.")
            return
        }
        // Prevents overlapping loads; the status leaves Caching through onAdLoaded,
        // onAdFailedToLoad or dismissAds.
        if (mStatus === CacheStatus.Caching) {
            Log.d(TAG, "handleCaching - caching already.")
            return
        }
        // && binds tighter than ||, so the remote-config wait blocks only when no cached key
        // exists; a fresh, unexpired ad also stops a new load.
        if (isAdAvailable || mApplicationInBG || !mConnected || !mEnabled || mWaitForRemote && !mCachedKeyExists || mNoAdsPurchased || !mediationWasInit()) {
            Log.w("TTPOpenAdsImpl", "handleCaching:: will not cache:" +
                        "\n mApplicationInBG=" + mApplicationInBG +
                        "\nmConnected=" + mConnected +
                        "\nmEnabled=" + mEnabled +
                        "\nmWaitForRemote=" + mWaitForRemote +
                        "\nmCachedKeyExists=" + mCachedKeyExists +
                        "\nmNoAdsPurchased=" + mNoAdsPurchased)
            return
        }
        cacheAd(callerParams)
    }

    /**
     * Common give-up path: it marks the timeout as passed and sends onClosed(null) to every
     * listener, without ILRD data.
     */
    private fun closeAndNotify(){
        Log.d(TAG, "closeAndNotify: ");
        mTimeOutPassed = true
        if (mListeners != null) {
            for (listener in mListeners) {
                listener!!.onClosed(null)
            }
        } else {
            Log.e(TAG, "mListeners null.")
        }
    }

    /**
     * Logs the current blocking flags, then a gameAdLocation event that carries the given reason
     * as the popup decision.
     */
    private fun sendWillNotShowEvent (statusPopupMgr:String?){
        val params = JSONObject()
        params.put("noAdsPurchased", mNoAdsPurchased)
        params.put("timeoutPassed", mTimeOutPassed)
        params.put("popUpMgrDidntAllow", !popupMgrShouldShow())
        params.put("notConnected", !mConnected)
        params.put("enabled", mEnabled)

        if (mAnalytics != null) {
            mAnalytics!!.logEvent(Analytics.ANALYTICS_TARGET_FIREBASE, "openAdsWillNotShow", params, false);
        }
        sendGameAdLocation(statusPopupMgr, mStatus == CacheStatus.Cached);
    }

    /**
     * Logs a gameAdLocation event with the current cached state for cases that end without the
     * willNotShow flags.
     */
    private fun forceSendGameAdLocationEvent(popupMgrDecision: String?) {
        sendGameAdLocation(popupMgrDecision, mStatus == CacheStatus.Cached)
    }

    /**
     * The event always uses adType APP_OPEN and location "NA"; cached reports whether mStatus is
     * Cached at the time of the call.
     */
    private fun sendGameAdLocation(popupMgrDecision: String?, cached: Boolean) {
        try {
            val params = JSONObject()
            params.put("adType", "APP_OPEN")
            params.put("location", "NA")
            params.put("popupMgrDecision", popupMgrDecision)
            params.put("cached", cached)
            params.put("internetConnection", mConnected)

            if (mAnalytics != null) {
                mAnalytics!!.logEvent(Analytics.ANALYTICS_TARGET_FIREBASE,
                        "gameAdLocation", params, false, true);
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Records a UI interaction for the openAds popup; it is used for the impression in onAdShown.
     */
    private fun sendUiInteractionEvent(type: String) {


        val params = JSONObject()
        try {
            params.put("UIAction", type)
            params.put("UILocation", "NA")
            params.put("UIName", "openAds")
            params.put("UIType", "Popup")
        }  catch ( e: JSONException) {
            e.printStackTrace()
        }

        if (mAnalytics != null) {
            mAnalytics!!.logEvent(Analytics.ANALYTICS_TARGET_DELTA_DNA,
                "uiInteraction", params, false, true);
        }
    }

    /**
     * No-op; the load state is handled in onAdLoaded.
     */
    fun onLoaded() {
    }

    /**
     * Only logs; nothing is copied into mIlrdData here.
     */
    override fun onILRD(ilrdParmas: JSONObject?) {
        Log.d(TAG, "onPaidEvent: ")
    }

    /**
     * A purchase only sets the flag, and the show and caching gates then refuse; clearing it
     * triggers a new caching attempt.
     */
    override fun noAdsPurchased(value: Boolean) {
        Log.d("TTPOpenAdsImpl", "noAdsPurchased:value=$value")
        mNoAdsPurchased = value
        if (!mNoAdsPurchased) {
            handleCaching("noAdsPurchased")
        } else {
            Log.v("TTPOpenAdsImpl", "disabling OpenAds service due to noAds purchase")
        }
    }

    /**
     * Reports the show to the popup manager with the network recorded by onAdLoaded.
     */
    override fun onShown() {
        if (mPopupMgr != null) {
            mPopupMgr!!.onShow(
                TTPsourceType.TTP_OPENADS, "NA",
                if (mAdNetwork != null) mAdNetwork else "admob-unknown"
            )
        }
    }

    /**
     * Forwards a show failure to the popup manager.
     */
    fun onShowFailed() {
        if (mPopupMgr != null) {
            mPopupMgr!!.onShowFailed(TTPsourceType.TTP_OPENADS)
        }
    }

    /**
     * A non-blank remote key replaces the current key and is saved for the next session; a blank
     * key drops the cached key so a stale one is not reused.
     */
    override fun onRemoteConfigReady(parameters: JSONObject?) {
        Log.d("TTPOpenAdsImpl", "onRemoteConfigReady:parameters=$parameters")
        if (parameters != null) {
            val adMobKey = parameters.optString("appOpenAdMobKey")
            if (!adMobKey.isNullOrBlank()) {
                mKey = adMobKey
                if (healthManager != null) {
                    healthManager?.setAppOpenKey(mKey!!)
                }
                mLocalStorage.setString(OPENADS_CACHED_KEY, mKey)
            } else {
                /** handle the case when a cached Key has laps and is no longer valid */
                mCachedKeyExists = false
                mLocalStorage.delete(OPENADS_CACHED_KEY)
            }
            // The disable flag is saved for the next session's init and applied now; with the key
            // rule in changeEnabledStatus, a blank remote key and an empty local key also disable.
            val disableAds = parameters.optBoolean("disableAds", false)
            mLocalStorage.setBoolean(TTP_OPEN_ADS_DISABLE_ALL_ADS, disableAds)
            changeEnabledStatus(disableAds)
            if (!mEnabled) {
                Log.v(TAG, "disabling due to remote configuration")
                closeAndNotify()
            }
            // Preloading is turned on with the remote count (default 3) and saved; otherwise it is
            // set to 0.
            val admobAppOpenPreload = parameters.optBoolean("admobAppOpenPreload", false)
            mLocalStorage.setBoolean(
                ADMOB_APP_OPEN_PRELOAD,
                admobAppOpenPreload
            )
            if (admobAppOpenPreload) {
                val numberOfAdsToPreload =
                    parameters.optInt("admobAppOpenPreloadNumOfAds", 3)
                mLocalStorage.setInt(
                    ADMOB_APP_OPEN_PRELOAD_NUM_OF_ADS,
                    numberOfAdsToPreload
                )
                mAppOpenProvider.setPreloadNumberOfAds(numberOfAdsToPreload)
            } else {
                mAppOpenProvider.setPreloadNumberOfAds(0)
            }
        }
        Log.v("TTPOpenAdsImpl", "onRemoteConfigUpdate: key = $mKey")
        // Clears the remote wait even when parameters are null, so caching can then go ahead.
        mWaitForRemote = false
        handleCaching("onRemoteConfigReady")
    }

    /**
     * As a listener, this instance tells the popup manager that the loading screen closed, but
     * only when hide is true.
     */
    override fun closeLoadingScreen(hide: Boolean) {
        if (hide) {
            if (mPopupMgr != null) {
                mPopupMgr!!.onClose(TTPsourceType.TTP_LOADING_SCREEN)
            }
        }
    }

    /**
     * As a listener, this instance tells the popup manager that the loading screen is shown.
     */
    override fun showLoadingScreen() {
        if (mPopupMgr != null) {
            mPopupMgr!!.onShow(TTPsourceType.TTP_LOADING_SCREEN)
        }
    }

    /**
     * Load success stamps the 4-hour freshness window and the network used later by onShown.
     */
    override fun onAdLoaded(adNetwork: String?) {
        Log.d(TAG, ": onAppOpenAdLoaded:adNetwork=$adNetwork")
        TTPBreadCrumbs.writeBreadCrumb("adCached: AppOpen")
        loadTime = Date().time
        mAdNetwork = adNetwork
        synchronized(this@TTPOpenAdsImpl) { mStatus = CacheStatus.Cached }

        // Completes a pending wait: if no ad is showing and the attempt has not timed out, the
        // show gate is checked again.
        if (!isShowingAd && !mTimeOutPassed) {
            showAdIfAvailable()
        }
    }

    /**
     * Load failure clears the status, ends any loading screen with a reason, and in foreground
     * schedules one retry 30 s later.
     */
    override fun onAdFailedToLoad(adNetwork: String?, loadAdError: String?) {
        // Handle the error.
        Log.d(TAG, "onAppOpenAdFailedToLoad: $loadAdError")
        TTPBreadCrumbs.writeBreadCrumb("cachingError: AppOpen")
        synchronized(this@TTPOpenAdsImpl) {
            if (!mAppOpenProvider.loaded()) mStatus = CacheStatus.NotCached
        }
        stopShowingLoadingScreen("failed to load");
        if (!mApplicationInBG) {
            // The previous retry timer is cancelled so that at most one retry is pending.
            if (mTimerCaching != null) {
                mTimerCaching!!.cancel()
            }
            mTimerCaching = null
            mTimerCaching = Timer()
            mTimerCaching?.schedule(CacheFailureTask(this), 30000)
        }
    }

    override fun onAdShown(adNetwork: String?) {
        Log.d(TAG, "onAdShowedFullScreenContent:adNetwork=$adNetwork")
        // Called while isShowingAd is still false, so listeners get closeLoadingScreen(true) if a
        // loading timer was running.
        stopShowingLoadingScreen()
        isShowingAd = true
        sendUiInteractionEvent("Location Manager Pop Ups - Impression");
        Log.d(TAG, "local log - adShow , params - " + mAppOpenProvider.adShowEventParameters)
        Log.v(TAG, "local log - custom_ad_impression params - " + mAppOpenProvider.createFirebaseAdImpressionEvent())

        if (externalListener != null) {
            externalListener!!.onShown()
        }

        if (mPopupMgr != null) {
            mPopupMgr!!.onDidShow(TTPsourceType.TTP_OPENADS)
        }
    }

    /**
     * A failed show is handled like a close, so state resets and the next ad is cached.
     */
    override fun onAdFailedToShow(adError: String?) {
        Log.d(TAG, "onAdFailedToShowFullScreenContent:adNetwork=" + mAdNetwork + "  code=" + adError)
        dismissAds()
    }

    override fun onAdClicked(adNetwork: String?) {
        Log.d(TAG, "onAdClicked: adNetwork=$adNetwork")
    }

    /**
     * The new consent string is saved for later sessions, then caching is retried because consent
     * may have been the only blocker.
     */
    override fun onConsentUpdate() {
        Log.d(TAG, "onConsentUpdate: ")
        mLocalStorage.setString(
            OPENADS_CACHED_CONSENT,
            if (mPrivacySettings != null) mPrivacySettings!!.consentStr else null
        )
        handleCaching("onConsentUpdate")
    }

    /**
     * No-op for this instance; the external delegate in mListeners handles close notifications.
     */
    override fun onClosed(ilrdData: JSONObject?) {
    }

    /**
     * A dismissed ad resets state, notifies listeners and caches the next ad through dismissAds.
     */
    override fun onAdClosed(adNetwork: String?) {
        Log.d(TAG, "onAdDismissedFullScreenContent: adNetwork=$adNetwork")
        dismissAds()
    }

    /**
     * Storage keys shared across sessions by init and onRemoteConfigReady.
     */
    companion object {
        private const val TAG = "TTPOpenAdsImpl"
        private const val OPENADS_CACHED_KEY = "openAdsCachedKey"
        private const val TTP_OPEN_ADS_DISABLE_ALL_ADS = "TTPOpenAdsDisableAllAds"
        private const val OPENADS_CACHED_CONSENT = "openAdsCachedConsent"
        private const val ADMOB_APP_OPEN_PRELOAD = "admobAppOpenPreload"
        private const val ADMOB_APP_OPEN_PRELOAD_NUM_OF_ADS =
            "admobAppOpenPreloadNumOfAds"
    }
}
