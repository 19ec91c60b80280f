/*
 * Sends two delayed health-check analytics events (one at 10 seconds, one at 60 seconds) that
 * capture how the app's setup stands at those moments. Other components push values in through the
 * setters: ad keys, waterfalls, pop-up config and remote-config flags. The timers start once the
 * service manager reports setup complete, and again on each new-session resume when the
 * "clickHealthEventOnNewSession" flag is on. Each start creates a fresh Timer and cancels the
 * previous one, so its pending events are dropped. Each event gathers its parameters at fire time
 * and clears the shared error center, so the second event reports only errors recorded after the
 * first.
 */
package com.caltavia.ttplugins.core

import android.util.Log
import com.caltavia.ttplugins.core.common.TTPConfiguration
import com.caltavia.ttplugins.core.common.TTPConnectivityManager
import com.caltavia.ttplugins.core.common.TTPErrorCenter
import com.caltavia.ttplugins.core.common.TTPLocalStorage
import com.caltavia.ttplugins.core.interfaces.Analytics
import com.caltavia.ttplugins.core.interfaces.Billing
import com.caltavia.ttplugins.core.interfaces.PrivacySettings
import com.caltavia.ttplugins.core.interfaces.TTPIHealthEventsManager
import com.caltavia.ttplugins.core.interfaces.delegates.AppLifeCycleOptionalListener
import com.caltavia.ttplugins.core.interfaces.internal.TTPUnityMessenger
import com.google.common.annotations.VisibleForTesting
import org.json.JSONObject
import java.util.Timer
import java.util.TimerTask

class TTPHealthEventsManager(
    serviceMap: TTPServiceManager.ServiceMap,
    configuration: TTPConfiguration,
) : TTPIHealthEventsManager {

    private var analytics: Analytics? = null
    private var billing: Billing? = null
    private var privacy: PrivacySettings? = null
    private var unityMessenger: TTPUnityMessenger? = null
    private var localStorage: TTPLocalStorage? = null
    private var connectivityManager: TTPConnectivityManager? = null

    private var interKey: String = ""
    private var rvKey: String = ""
    private var bannersKey: String = ""
    private var appOpenKey: String = ""
    /**
     * Three states: -1 until setClokTimeoutReached is called, then 0 or 1; clokTimeoutStatus maps
     * these to "null", "no" and "yes".
     */
    private var clokTimeoutReached: Int = -1

    private var clokRemoteConfigReceived: String = ""
    private var interWaterfall: ArrayList<String> = arrayListOf()
    private var rvWaterfall: ArrayList<String> = arrayListOf()

    private var popUpMgrConfiguration: JSONObject = JSONObject()

    private var hasMidSessionConfig: Boolean = false

    /**
     * Only the most recently started Timer is kept, so that restarting the events can cancel the
     * one still pending.
     */
    private var timerInstance: Timer? = null

    private var clickHealthEventOnNewSession = false

    init {
        Log.d(TAG, "init::")
        // The flag is read once, so later changes to "additionalConfig" do not affect resume
        // behaviour.
        serviceMap.getService(TTPConfiguration::class.java).getConfiguration("additionalConfig").apply {
            clickHealthEventOnNewSession = optBoolean("clickHealthEventOnNewSession", false)
        }

        // Service fields stay null until this callback runs, and the first timers are only started
        // after they are assigned.
        serviceMap.getService(TTPServiceManager::class.java).addSetupListener(
            { serviceMap ->
                analytics = serviceMap.getService(Analytics::class.java)
                billing = serviceMap.getService(Billing::class.java)
                privacy = serviceMap.getService(PrivacySettings::class.java)
                unityMessenger = serviceMap.getService(TTPUnityMessenger::class.java)
                localStorage = serviceMap.getService(TTPLocalStorage::class.java)
                connectivityManager = serviceMap.getService(TTPConnectivityManager::class.java)

                Log.d(TAG, "init:: onSetupComplete")
                startEventTimers()
            }
        )

        serviceMap.getService(TTPAppLifeCycleMgr::class.java).register(object :
            AppLifeCycleOptionalListener() {
            override fun onResume(sessionState: TTPSessionMgr.SessionState) {
                // Only a resume that begins a new session restarts the timers, and only when the
                // config flag enabled it; other resumes leave any pending events alone.
                if (sessionState == TTPSessionMgr.SessionState.NEW_SESSION) {
                    if (clickHealthEventOnNewSession) {
                        Log.d(TAG, "onResume:: sessionState: $sessionState")
                        startEventTimers()
                    }
                }
            }
        })
    }

    override fun setAppOpenKey(key: String) {
        appOpenKey = key
    }

    override fun setBannersKey(key: String) {
        bannersKey = key
    }

    override fun setClokRemoteConfigReceived(clokRemoteConfigReceived: String?) {
        this.clokRemoteConfigReceived = clokRemoteConfigReceived ?: ""
    }

    override fun setClokTimeoutReached(clokTimeoutReached: Boolean) {
        this.clokTimeoutReached = if (clokTimeoutReached) 1 else 0
    }

    override fun setHasMidSessionConfig(hasMidSessionConfig: Boolean) {
        this.hasMidSessionConfig = hasMidSessionConfig
    }

    override fun setInterKey(key: String) {
        interKey = key
    }

    override fun setInterWaterfall(waterfall: List<String>) {
        // The list's contents are replaced rather than the reference, so this holds its own
        // elements rather than the caller's list.
        interWaterfall.clear()
        interWaterfall.addAll(waterfall)
    }

    override fun setPopUpMgrConfig(config: JSONObject) {
        this.popUpMgrConfiguration = config
    }

    override fun setRVWaterfall(waterfall: List<String>) {
        this.rvWaterfall.clear()
        this.rvWaterfall.addAll(waterfall)
    }

    override fun setRvKey(key: String) {
        rvKey = key
    }


    private fun startEventTimers() {
        Log.d(TAG, "startEventTimers::")
        // getTimerInstance cancels any earlier Timer first, so at most one pair of pending events
        // exists at a time.
        with(getTimerInstance()) {
            this?.schedule(object : TimerTask() {
                override fun run() {
                    // Runs on the Timer's own background thread, not the thread that started it.
                    tenSecondsPassed()
                }
            }, TEN_SECONDS)
            this?.schedule(object : TimerTask() {
                override fun run() {
                    oneMinutePassed()
                }
            }, ONE_MINUTE)
        }
    }

    private fun tenSecondsPassed() {
        Log.d(TAG, "tenSecondsPassed::")
        // create params object
        val eventParameters = generateEventParams()

        analytics?.logEvent(
            Analytics.ANALYTICS_TARGET_FIREBASE,
            "session_started_initial",
            eventParameters,
            false,
            true
        )
    }

    private fun oneMinutePassed() {
        Log.d(TAG, "oneMinutePassed::")
        // create params object
        val eventParameters = generateEventParams()

        analytics?.logEvent(
            Analytics.ANALYTICS_TARGET_FIREBASE,
            "session_started_2nd_try",
            eventParameters,
            false,
            true
        )
    }

    /**
     * Builds a new object on every call, and each call empties the error center as a side effect.
     */
    @VisibleForTesting
    private fun generateEventParams(): JSONObject =
        JSONObject().apply {
            put("activeFirebaseRemoteConfigs", hasActiveFirebaseRemoteConfig())
            put("clokRemoteConfigReceived", clokRemoteConfigReceived)
            put("clokTimeoutStatus", clokTimeoutStatus())

            // With no privacy service the value is null, and org.json's put with a null value
            // removes the key, so "tcfString" is then absent; the same holds for "errorLog" when
            // no codes are returned.
            put("tcfString", privacy?.getConsentTCFStringFromSharedPreferences())

            put("onlineStatus", getOnlineStatus())

            put("errorLog", getErrorLogAndCleanCodes())

            // A missing billing service counts as not purchased, giving 0.
            put("noAdsStatus", if (billing?.isNoAdsItemPurchased() == true) 1 else 0)
            put("subscriptionStatus", if (billing?.isSubscriptionActive() == true) 1 else 0)

            // These keys are written last, so they would override an earlier key with the same
            // name.
            dividePopUpConfigIntoChunks().forEach {
                put(it.key, it.value)
            }
            getMonetizationEventDict().forEach {
                put(it.key, it.value)
            }
        }

    private fun hasActiveFirebaseRemoteConfig(): Boolean {
        Log.d(TAG, "hasActiveFirebaseRemoteConfig::")
        if (hasMidSessionConfig) {
            Log.d(TAG, "hasActiveFirebaseRemoteConfig:: has mid session config return true")
            return true
        }

        // With no local storage the answer is false; only the key's presence is checked, not its
        // value.
        return localStorage?.let {
            it.hasKey("lastGoodConfigWasLoadedFromThisFirebaseConfig")
        } ?: false
    }

    private fun clokTimeoutStatus(): String {
        return when (clokTimeoutReached) {
            0 -> "no"
            1 -> "yes"
            else -> "null"
        }
    }

    /**
     * Only the first 200 characters of the config's JSON text are sent.
     */
    private fun dividePopUpConfigIntoChunks(): Map<String, String> {
        Log.d(TAG, "dividePopUpConfigIntoChunks:: forConfig: $popUpMgrConfiguration")
        val chunkSize = 100 // maximum characters per chunk
        val popUpMgrConfigDivided = mutableMapOf<String, String>()
        var key = 1
        val configString = popUpMgrConfiguration.toString()
        var startIndex = 0
        // Worked example: a 250-character string gives popUpMgrService_1 as characters 0–99 and
        // popUpMgrService_2 as 100–199, and the last 50 are dropped. An empty JSONObject
        // serialises to "{}", giving a single two-character chunk.
        while (startIndex < configString.length && key <= 2) {
            val endIndex = minOf(startIndex + chunkSize, configString.length)
            val chunk = configString.substring(startIndex, endIndex)
            popUpMgrConfigDivided["popUpMgrService_$key"] = chunk
            startIndex = endIndex
            key += 1
        }

        return popUpMgrConfigDivided
    }

    private fun getOnlineStatus() =
        when (connectivityManager?.connectionStatus) {
            TTPConnectivityManager.NetworkStatus.ReachableViaWiFi -> "online_wifi"
            TTPConnectivityManager.NetworkStatus.ReachableViaWWAN -> "online_cellular"
            else -> "offline"
        }


    // monetizationKeyInterRV + monetizationkeyBannerAppopen + (monetizationKeyAuwInterTop + monetizationKeyAuwInterBottom) + (monetizationKeyAuwRvTop + monetizationKeyAuwRvBottom)
    private fun getMonetizationEventDict(): Map<String, String> {
        val eventDict = mutableMapOf<String, String>()

        // Empty keys are still joined, so interKey "a" with rvKey "" gives "a,".
        eventDict["monetizationKeyInterRV"] = listOf(interKey, rvKey).joinToString(",")
        eventDict["monetizationkeyBannerAppopen"] = listOf(bannersKey, appOpenKey).joinToString(",")

        eventDict.putAll(
            getWaterfallMap(
                interWaterfall,
                "monetizationKeyAuwInterTop",
                "monetizationKeyAuwInterBottom"
            )
        )
        eventDict.putAll(
            getWaterfallMap(
                rvWaterfall,
                "monetizationKeyAuwRvTop",
                "monetizationKeyAuwRvBottom"
            )
        )

        return eventDict
    }

    /**
     * Splits a waterfall into its first two entries and the rest. For [A, B, C, D] this gives
     * topKey "A,B" and bottomKey "C,D"; for [A] only topKey "A" is set; an empty list yields an
     * empty map.
     */
    private fun getWaterfallMap(
        waterfall: List<String>,
        topKey: String,
        bottomKey: String
    ): Map<String, String> {
        val map = mutableMapOf<String, String>()
        val waterfallCount = waterfall.size

        if (waterfall.isNotEmpty()) {
            val topCount = minOf(2, waterfallCount)
            val topElements = waterfall.subList(0, topCount)
            // With two or fewer entries there is no remainder, so the bottom key is left out
            // rather than set to an empty string.
            val bottomElements = if (waterfallCount > topCount) {
                waterfall.subList(topCount, waterfallCount)
            } else {
                null
            }

            if (topElements.isNotEmpty()) {
                map[topKey] = topElements.joinToString(",")
            }
            if (bottomElements != null && bottomElements.isNotEmpty()) {
                map[bottomKey] = bottomElements.joinToString(",")
            }
        }

        return map
    }

    /**
     * The codes are read before clearing, so each code appears in at most one event.
     */
    private fun getErrorLogAndCleanCodes(): String? =
        TTPErrorCenter.sharedInstance().allErrorCodes().also {
            TTPErrorCenter.sharedInstance().clear()
        }

    private fun getTimerInstance(): Timer? {
        // A cancelled Timer cannot schedule again, so a new one is always made; cancel discards
        // the old Timer's pending tasks, and purge removes them from its queue.
        timerInstance?.apply {
            cancel()
            purge()
        }
        return Timer().also {
            timerInstance = it
        }
    }


    companion object {
        private const val TAG = "TTPHealthEventsManager"
        /**
         * Delays are in milliseconds, as Timer.schedule expects.
         */
        private const val TEN_SECONDS = 10_000L
        private const val ONE_MINUTE = 60_000L
    }
}
