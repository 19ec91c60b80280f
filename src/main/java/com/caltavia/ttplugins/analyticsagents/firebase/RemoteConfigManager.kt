/*
 * Coordinates remote config loading: construction reads a timeout and a mid-session flag from the
 * plug-in configuration, arms a main-looper timeout timer and asks MidSessionFetcher to load.
 * Fetched configs come back through onConfigUpdate, which passes base loads to
 * RemoteConfigDataManager and mid-session loads to a RemoteConfigMidSessionDataManager created on
 * first use. When the base parse completes, or the timer fires first, handleRemoteConfigReady
 * marks the config ready, stores the next timeout, sends analytics events in chunks of at most ten
 * keys, notifies the FirebaseAgent and answers queued value and dictionary requests. The
 * configReady, timeoutReached and timerGeneration flags decide whether the timer or the fetch
 * wins. Every read lays mid-session values over base values.
 */
package com.caltavia.ttplugins.analyticsagents.firebase

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.Pair
import com.caltavia.ttplugins.analytics.TTPAnalytics
import com.caltavia.ttplugins.analyticsagents.firebase.models.FeatureConfigUtils
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.common.TTPAppInfo
import com.caltavia.ttplugins.core.common.TTPConfiguration
import com.caltavia.ttplugins.core.common.TTPErrorCenter
import com.caltavia.ttplugins.core.common.TTPErrorCode
import com.caltavia.ttplugins.core.common.TTPLocalStorage
import com.caltavia.ttplugins.core.common.getIntOrNull
import com.caltavia.ttplugins.core.interfaces.Analytics
import com.caltavia.ttplugins.core.interfaces.TTPIHealthEventsManager
import com.caltavia.ttplugins.core.stopwatch.Stopwatch
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Manages remote config loading, the load timeout and mid-session config updates.
 */
class RemoteConfigManager(
    private val serviceMap: TTPServiceManager.ServiceMap,
    private val appInfo: TTPAppInfo,
    private val localStorage: TTPLocalStorage,
    val listener: FirebaseAgent
) {
    /**
     * Null until a MID_SESSION update arrives. Each startTimerAndLoadConfig and each failed
     * mid-session parse set it back to null, so reads fall back to the base config.
     */
    private var midSessionConfig: RemoteConfigMidSessionDataManager? = null
    /**
     * Set to true in handleRemoteConfigReady and to false at each timer start. It decides whether
     * async requests are answered at once or queued, and it turns onTimeoutReached into a no-op
     * once config has arrived.
     */
    private val configReady = AtomicBoolean(false)
    /**
     * Once the timeout sets this, onConfigUpdate drops LOAD and RELOAD results until
     * startTimerAndLoadConfig clears it.
     */
    private val timeoutReached = AtomicBoolean(false)
    /**
     * Incremented at each timer start. A posted timeout acts only if the number it captured still
     * equals the current value.
     */
    private val timerGeneration = AtomicInteger(0)
    /**
     * Value requests waiting for readiness. Each is answered once, either by
     * handleRemoteConfigReady or by its own delay callback, which also removes it.
     */
    private val pendingValueRequests = HashSet<Pair<String, Analytics.RemoteValueRequestListener>>()
    /**
     * Queued dictionary requests. An empty key set means every key of the base config.
     */
    private val pendingDictionaryRequests = HashSet<Pair<HashSet<String>, Analytics.RemoteDictionaryRequestListener>>()

    /**
     * Seconds from additionalConfig, or null when the key is missing or negative. It is the
     * fallback when no timeout is stored locally.
     */
    private val timeoutSeconds: Int?
    private val midSessionEnabled: Boolean
    private val configDataManager = RemoteConfigDataManager(appInfo, localStorage, serviceMap)
    private val healthEventsManager : TTPIHealthEventsManager?

    val midSessionFetcher: MidSessionFetcher

    /**
     * Initialization order matters: healthEventsManager, timeoutSeconds and midSessionFetcher must
     * all be assigned before startTimerAndLoadConfig runs, because it reads the timeout and calls
     * midSessionFetcher.startLoad.
     */
    init {
        Log.d("FirebaseRemoteConfigManager", "init::")
        healthEventsManager = serviceMap.getService(TTPIHealthEventsManager::class.java)

        timeoutSeconds = serviceMap.getService(TTPConfiguration::class.java).run {
            // The -1 default turns a missing key into null, while 0 is kept and gives a zero-delay
            // timer. Example: 5 stays 5; a missing key becomes null.
            getConfiguration("additionalConfig").optInt("remoteConfigTimeoutInSeconds", -1).let {
                if (it >= 0) it else null
            }
        }

        midSessionEnabled = serviceMap.getService(TTPConfiguration::class.java).run {
            getConfiguration("additionalConfig").optBoolean("clikConfigMidSessionEnabled", false)
        }

        // Mid-session fetching is on when the config flag is set, or when midSessionKeys is
        // non-empty and a listener is attached.
        midSessionFetcher = MidSessionFetcher(
            serviceMap, appInfo, this,
            midSessionEnabled || (TTPAnalytics.midSessionKeys != null && !TTPAnalytics.midSessionKeys.isNullOrEmpty() && TTPAnalytics.midSessionAttachedListener)
        )

        this.startTimerAndLoadConfig(FetchReason.LOAD)
    }

    /**
     * Joins the experiment ids of the base and mid-session configs. On a shared map key the
     * mid-session id replaces the base id, and empty ids are skipped. Example: base {a:"1", b:""}
     * with mid {a:"2"} gives "2".
     */
    private fun buildClokSummary(): String {
        val baseIds = configDataManager.getExperimentIds()
        val midIds = midSessionConfig?.getExperimentIds() ?: emptyMap()
        val all = baseIds + midIds
        return all.values
            .filter { it.isNotEmpty() }
            .joinToString(",")
    }

    /**
     * Forwards fetch time and success to the listener. An error event is sent only when an
     * exception is given.
     */
    fun onConfigFetchFinished(timeToFetch: Double, success: Boolean, e: Exception?) {
        Log.d("FirebaseRemoteConfigManager", "onConfigFetchFinished:: timeToFetch: $timeToFetch; success: $success")
        listener.remoteFetchFinished(timeToFetch, success)

        if (e != null) {
            val errorDict = JSONObject()
            val desc = e.localizedMessage

            desc?.let {
                // Keeps the text after the first "UserInfo", or the whole message if that split
                // leaves fewer than two parts. Example: "X UserInfo" splits to ["X ", ""], the
                // trailing empty part is dropped, so the whole message is used.
                val components = it.split(Regex("UserInfo")).dropLastWhile { part -> part.isEmpty() }.toTypedArray()
                val errorOnly = if (components.size >= 2) components[1] else it
                try {
                    // Caps the text at 99 characters; a 150-character message keeps its first 99.
                    val trimmed = if (errorOnly.length >= 99) errorOnly.substring(0, 99) else errorOnly
                    errorDict.put("fetchError", trimmed)
                } catch (_: Throwable) { }
            }
            // Sent even when the message is null, in which case the dictionary is empty.
            listener.sendEvent("firebaseRemoteConfigError", errorDict, true)
        }
    }

    private fun onTimeoutReached(timeoutInSeconds: Int) {
        // Config already arrived, so a timer that is still current but late does nothing.
        if (configReady.get()) return
        // Set before the reset so that a LOAD or RELOAD result arriving later is discarded in
        // onConfigUpdate.
        timeoutReached.set(true)

        healthEventsManager?.setClokTimeoutReached(true)

        Log.e("FirebaseRemoteConfigManager", "remoteConfigTimeoutReached:: resetting config")

        val errorDict = JSONObject()
        try {
            errorDict.put("timeoutInSeconds", timeoutInSeconds)
        } catch (_: Throwable) {}
        listener.sendEvent("firebaseTimeoutReached", errorDict, true)

        // The reset callback completes readiness with RC_TIMEOUT, so queued requests are still
        // answered from whatever the data manager holds after the reset.
        configDataManager.cancelAndReset {
            handleRemoteConfigReady(Analytics.RemoteConfigError.RC_TIMEOUT)
        }
    }

    /**
     * Public entry point for loads and reloads; init calls it with LOAD.
     */
    fun startTimerAndLoadConfig(fetchReason: FetchReason) {
        Log.d("FirebaseRemoteConfigManager", "startTimerAndLoadConfig:: ${localStorage.getInt("remoteConfigTimeoutInSeconds", timeoutSeconds ?: 10)} seconds remaining.")

        // Clears both flags and the mid-session state before the new fetch, so queued requests
        // wait for the new result.
        configReady.set(false)
        timeoutReached.set(false)
        midSessionConfig = null

        // A stored value from the last ready config wins over additionalConfig, with 10 as the
        // last fallback. Example: stored 4 gives a 4000 ms delay; nothing stored and no
        // additionalConfig value gives 10 s.
        val timeoutSeconds = localStorage.getInt("remoteConfigTimeoutInSeconds", this.timeoutSeconds ?: 10)

        // A tick from an earlier run is ignored; if config becomes ready first, onTimeoutReached
        // returns early on the configReady check.
        val generation = timerGeneration.incrementAndGet()
        // Earlier timers are not cancelled; the generation check below neutralizes them.
        Handler(Looper.getMainLooper()).postDelayed({
            Log.d("FirebaseRemoteConfigManager", "startTimerAndLoadConfig:: timeout reached.")
            if (generation == timerGeneration.get()) onTimeoutReached(timeoutSeconds)
        }, timeoutSeconds * 1000L)

        // The fetch starts only after the timer is armed.
        midSessionFetcher.startLoad(fetchReason)
    }

    /**
     * Reached from the base parse callback, carrying the parse or fetch error, or from the timeout
     * with RC_TIMEOUT.
     */
    private fun handleRemoteConfigReady(e: Analytics.RemoteConfigError?) {
        // The health manager gets the cleared timeout flag and the experiment summary only on a
        // non-timeout completion.
        if (e != Analytics.RemoteConfigError.RC_TIMEOUT) {
            healthEventsManager?.setClokTimeoutReached(false)
            healthEventsManager?.setClokRemoteConfigReceived(buildClokSummary())
        }
        Log.d("FirebaseRemoteConfigManager", "handleRemoteConfigReady:: ${e}")
        // Set before events, listener and queue handling. Delay callbacks that fire afterwards see
        // true and leave their requests alone.
        configReady.set(true)

        // The timeout for the next start comes from the merged clik parameters. It is deleted when
        // absent, so the next start falls back to additionalConfig or 10.
        val mergedClikConfigs = configDataManager.clikConfigs?.let { FeatureConfigUtils.mergeParameters(it) }
        val timeoutInSeconds = mergedClikConfigs?.getIntOrNull("remoteConfigTimeoutInSeconds")

        if (timeoutInSeconds != null) {
            localStorage.setInt("remoteConfigTimeoutInSeconds", timeoutInSeconds)
        } else {
            localStorage.delete("remoteConfigTimeoutInSeconds")
        }

        val mergedConfig = configDataManager.getMergedConfig()
        if (mergedConfig.length() == 0) {
            listener.sendEvent("firebaseReceivedConfigEmpty", JSONObject(), true)
        } else {
            listener.sendEvent("firebaseReceivedConfigFirebase", mergedConfig, true)
        }

        configDataManager.miscConfig?.parameters?.let {
            listener.sendEvent("firebaseRemoteConfig", it, false)
        }

        // —– CLOK configs: split into chunks of ≤10 keys —–
        val settingsDict = configDataManager.getSettings().toMutableMap()
        // True when clikConfigs is null or has no features; the "NA;NA" placeholder is then
        // reported.
        if (configDataManager.clikConfigs?.map { it.featureName }?.isEmpty() != false) {
            settingsDict["clikConfig"] = "NA;NA"
        }
        var clokChunk = JSONObject()
        for ((key, value) in settingsDict) {
            try { clokChunk.put(key, value) } catch (_: Throwable) {}
            // Flushes every ten keys. Example: 23 settings give events of 10, 10 and then 3.
            if (clokChunk.length() >= 10) {
                listener.sendEvent("firebaseRemoteConfig_clok", clokChunk, true)
                clokChunk = JSONObject()
            }
        }
        if (clokChunk.length() > 0) {
            listener.sendEvent("firebaseRemoteConfig_clok", clokChunk, true)
        }

        // —– “debug” chunks: split into chunks of ≤10 keys —–
        // Build a single JSON of all debug params
        val allDebugJson = JSONObject().apply {
            // Later puts overwrite earlier ones: clik parameters, then game, then misc, so misc
            // wins on a duplicate key.
            configDataManager.clikConfigs?.let { defs ->
                val merged = FeatureConfigUtils.mergeParameters(defs)
                merged.keys().forEach { key ->
                    put(key, merged.get(key))
                }
            }
            configDataManager.gameConfig?.parameters?.let { params ->
                params.keys().forEach { key ->
                    put(key, params.get(key))
                }
            }
            configDataManager.miscConfig?.parameters?.let { params ->
                params.keys().forEach { key ->
                    put(key, params.get(key))
                }
            }
        }

        // Keyed by feature name; a feature entry overwrites a clik or game entry with the same
        // name.
        val stickyMap = mutableMapOf<String, String>().apply {
            configDataManager.clikConfigs?.forEach {
                put(it.featureName, it.isSticky().toString())
            }
            configDataManager.gameConfig?.let { put(it.featureName, it.isSticky().toString()) }
            configDataManager.features?.forEach {
                put(it.featureName, it.isSticky().toString())
            }
        }
        // optString yields "" when the key is missing, so every feature with metadata adds an
        // entry, possibly empty. Features without metadata are skipped.
        val md5Map = configDataManager.features?.mapNotNull { feature ->
            feature.metadata?.optString("md5checksum")?.let { sum ->
                feature.featureName to sum
            }
        }?.toMap() ?: emptyMap<String, String>()
        // One buffer continues across the raw, sticky and md5 loops, so a chunk may mix all three
        // kinds. Example: 7 raw keys and 5 sticky keys give one event of 10, with 2 carried
        // forward.
        var debugChunk = JSONObject()
        // First, all raw debug parameters
        allDebugJson.keys().forEach { key ->
            try { debugChunk.put(key, allDebugJson.opt(key)) } catch (_: Throwable) {}
            if (debugChunk.length() >= 10) {
                listener.sendEvent("firebaseRemoteConfig_debug", debugChunk, true)
                debugChunk = JSONObject()
            }
        }
// Then, sticky entries
        stickyMap.forEach { (key, value) ->
            try { debugChunk.put("${key}_sticky", value) } catch (_: Throwable) {}
            if (debugChunk.length() >= 10) {
                listener.sendEvent("firebaseRemoteConfig_debug", debugChunk, true)
                debugChunk = JSONObject()
            }
        }
// Then, md5 checksums
        md5Map.forEach { (key, value) ->
            try { debugChunk.put("${key}_md5", value) } catch (_: Throwable) {}
            if (debugChunk.length() >= 10) {
                listener.sendEvent("firebaseRemoteConfig_debug", debugChunk, true)
                debugChunk = JSONObject()
            }
        }
        if (debugChunk.length() > 0) {
            listener.sendEvent("firebaseRemoteConfig_debug", debugChunk, true)
        }

        // Stops the TTPSetup and RCTotal stopwatches and reads the already finished fetch and
        // parse ones. Any that yield null are reported as -1.
        val setup = Stopwatch.stopwatchInstance.stop("TTPSetup")?.inMillis()
        val rcFetch = Stopwatch.stopwatchInstance.getFinished("RCFetch")?.inMillis()
        val rcParse = Stopwatch.stopwatchInstance.getFinished("RCParseDownload")?.inMillis()
        val rcTotal = Stopwatch.stopwatchInstance.stop("RCTotal")?.inMillis()
        // runCatching drops the whole timings event if building it throws.
        runCatching {
            val debugDict = JSONObject()
            debugDict.put("RCTimeToFetch", rcFetch ?: -1L)
            debugDict.put("RCTimeToParseDownload", rcParse ?: -1L)
            debugDict.put("RCTTPSetupToConfRdy", setup ?: -1L)
            debugDict.put("RCTotalTime", rcTotal ?: -1L)
            listener.sendEvent("firebaseRemoteConfigTimings", debugDict,false)
        }

        Log.d("FirebaseRemoteConfigManager", "handleRemoteConfigReady:: notifying listener (FirebaseAgent).")
        // The listener is told before queued requests are answered.
        listener.configLoaded(e)

        // Each queued key is answered with the mid-session value, then the base value, or null
        // when neither exists.
        for (pair in pendingValueRequests) {
            val key = pair.first
            // Mid-session values win over the base config. A key found in neither is answered
            // with null.
            val value = midSessionConfig?.getValue(key)?.toString()
                ?: configDataManager.getValue(key)?.toString()
            pair.second?.oValueFetchComplete(value)
        }
        // An empty key set is expanded to the base keys only, and only base values are returned
        // here, whereas getDictionaryAsync also merges mid-session values.
        for (pair in pendingDictionaryRequests) {
            var keySet = pair.first
            if (keySet.isEmpty()) {
                keySet = hashSetOf<String>()
                for (value in configDataManager.getAllKeys()) {
                    keySet.add(value)
                }
            }
            val valueDict = configDataManager.getValues(keySet)
            pair.second?.onDictionaryFetchComplete(valueDict)
        }
        // Cleared after answering. The requests' own delay callbacks then find configReady true
        // and do nothing.
        pendingValueRequests.clear()
        pendingDictionaryRequests.clear()
    }

    /**
     * Answers at once when ready. Otherwise it queues the request and arms a fallback that answers
     * null.
     */
    fun getValueAsync(
        key: String,
        listener: Analytics.RemoteValueRequestListener,
        delaySeconds: Double
    ) {
        if (configReady.get()) {
            // A non-null mid-session value is returned first; otherwise the base value, which may
            // be null.
            midSessionConfig?.getValue(key)?.toString()?.let {
                listener.oValueFetchComplete(it)
                return
            }

            val result = configDataManager.getValue(key)?.toString()
            listener.oValueFetchComplete(result)
            return
        }

        val fetchTag = Pair(key, listener)
        pendingValueRequests.add(fetchTag)
        // The delay truncates to whole seconds: 2.9 gives 2000 ms and 0.5 gives 0 ms, firing on
        // the next looper turn. If config is still not ready then, the request gets null and
        // leaves the queue.
        Handler(Looper.getMainLooper()).postDelayed({
            if (!configReady.get()) {
                listener.oValueFetchComplete(null)
                pendingValueRequests.remove(fetchTag)
            }
        }, delaySeconds.toLong() * 1000)
    }

    /**
     * Null or empty keys both mean all keys.
     */
    fun getDictionaryAsync(
        keys: Set<String>?,
        listener: Analytics.RemoteDictionaryRequestListener,
        delaySeconds: Double
    ) {
        var keysHashSet: HashSet<String> =
            if (keys.isNullOrEmpty()) {
                hashSetOf<String>()
            } else {
                keys as HashSet<String>
            }

        if (configReady.get()) {
            // Collects the base keys first, then any mid-session keys not already present.
            if (keysHashSet.isEmpty()) {
                val configKeys: MutableList<String> = mutableListOf()
                configKeys.addAll(configDataManager.getAllKeys())
                midSessionConfig?.getAllKeys()?.forEach {
                    if (!configKeys.contains(it)) {
                        configKeys.add(it)
                    }
                }
                keysHashSet = hashSetOf<String>().apply { configKeys.forEach { add(it) } }
            }

            val values = configDataManager.getValues(keysHashSet)
            val midSessionValues = midSessionConfig?.getValues(keysHashSet)
            // Mid-session values are merged over the base values for the same key set.
            listener.onDictionaryFetchComplete(FeatureConfigUtils.mergeInto(values, midSessionValues))
            return
        }

        // The set may be empty; handleRemoteConfigReady expands it to base keys.
        val fetchTag = Pair(keysHashSet, listener)
        pendingDictionaryRequests.add(fetchTag)
        Handler(Looper.getMainLooper()).postDelayed({
            if (!configReady.get()) {
                listener.onDictionaryFetchComplete(null)
                pendingDictionaryRequests.remove(fetchTag)
            }
        }, delaySeconds.toLong() * 1000)
    }

    /** The whole config for the game: the base config with the mid-session config merged over it. */
    val config: JSONObject
        get() = FeatureConfigUtils.mergeInto(configDataManager.getMergedConfig(), midSessionConfig?.getMergedConfig())

    /**
     * The plug-in's own (clik) parameters, base and mid-session features merged, with the downloaded feature files'
     * local paths by file name (e.g. "fileConfig_dynamicFloor_inter.js", read by the ad modules); null before any
     * config was parsed.
     */
    val clikConfig: JSONObject?
        get() = configDataManager.clikConfigs?.let { FeatureConfigUtils.mergeParameters(it + (configDataManager.features ?: emptyList()) + (midSessionConfig?.clikConfigs ?: emptyList())) }

    fun configReady(): Boolean = configReady.get()

    /** A mid-session value wins over the base value, as in getValueAsync. */
    fun getValue(key: String): Any? = midSessionConfig?.getValue(key) ?: configDataManager.getValue(key)

    /** Fetches the mid-session config when mid-session fetching is on. */
    fun fetchMidSession() {
        // Does nothing unless the fetcher was built with mid-session fetching on.
        if (midSessionFetcher.midSession) {
            midSessionFetcher.startLoad(FetchReason.MID_SESSION)
        }
    }

    /**
     * Receives each fetched config with the reason it was fetched.
     */
    fun onConfigUpdate(
        newConfig: JSONObject,
        fetchReason: FetchReason,
        e: Analytics.RemoteConfigError?
    ) {
        when (fetchReason) {
            FetchReason.LOAD, FetchReason.RELOAD -> {
                Log.d("FirebaseRemoteConfigManager", "onConfigUpdate:: received config from firebase: $newConfig")
                // Once the timeout has fired, the RC_TIMEOUT completion stands and this result is
                // ignored.
                if (!timeoutReached.get()) {
                    Log.d("FirebaseRemoteConfigManager", "onConfigUpdate:: sending config to data manager (parse/download)")
                    configDataManager.manageNewConfig(newConfig) { given ->
                        Log.d("FirebaseRemoteConfigManager", "onConfigUpdate:: remoteConfigDataManager.manageNewConfig::")
                        // An error from the data manager takes precedence over the fetch error e.
                        this@RemoteConfigManager.handleRemoteConfigReady(given?.let { given } ?: e)
                    }
                } else {
                    Log.d("FirebaseRemoteConfigManager", "onConfigUpdate:: NOT sending config to data manager, timeout already reached.")
                }
            }
            FetchReason.MID_SESSION -> {
                Log.d("FirebaseRemoteConfigManager", "onConfigUpdate:: received mid-session config from firebase: $newConfig")
                // Created on the first mid-session update and reused until it is reset to null.
                val managerInstance = midSessionConfig ?: run {
                    val instance = RemoteConfigMidSessionDataManager(appInfo, localStorage, serviceMap)
                    // Clik configs are included only under the config flag, not under the
                    // key-based condition that can also enable fetching.
                    instance.includeClikConfig = midSessionEnabled
                    instance.setAllowedKeys(TTPAnalytics.midSessionKeys)
                    midSessionConfig = instance
                    instance
                }

                managerInstance.manageNewConfig(newConfig) { given ->
                    val err = given
                    if (err != null) {
                        // Discards the whole mid-session state and records an error code. No
                        // events are sent and the listener is not told.
                        midSessionConfig = null
                        TTPErrorCenter.sharedInstance()
                            .recordErrorCode(TTPErrorCode.FB_RemoteConfig_Mid_Session_Error)
                    } else {
                        // The base manager receives the names of the mid-session clik features.
                        configDataManager.mergeMidSessionConfig(midSessionConfig?.clikConfigs?.map { it.featureName } ?: emptyList())

                        healthEventsManager?.setClokRemoteConfigReceived(buildClokSummary())

                        val midSessionConfig = this@RemoteConfigManager.midSessionConfig
                        // The health flag is only ever set to true here, never cleared.
                        if (midSessionConfig != null && midSessionConfig.getMergedConfig().length() != 0) {
                            healthEventsManager?.setHasMidSessionConfig(true)
                        }

                        // Falls back to an empty map, recording an error code, when no mid-session
                        // manager is present.
                        var settingsDict = midSessionConfig?.getSettings()?.toMutableMap()
                            ?: run {
                                TTPErrorCenter.sharedInstance()
                                    .recordErrorCode(TTPErrorCode.FB_RemoteConfig_Mid_Session_Nil)
                                mutableMapOf()
                            }

                        // The same placeholder rule as the base config uses.
                        if (midSessionConfig?.clikConfigs?.map { it.featureName }?.isEmpty() != false) {
                            settingsDict["clikConfig"] = "NA;NA"
                        }

                        var clokChunk = JSONObject()
                        for ((key, value) in settingsDict) {
                            try {
                                clokChunk.put(key, value)
                            } catch (_: Throwable) {}
                            if (clokChunk.length() >= 10) {
                                listener.sendEvent("firebaseRemoteConfig_clok", clokChunk, true)
                                clokChunk = JSONObject()
                            }
                        }
                        if (clokChunk.length() > 0) {
                            listener.sendEvent("firebaseRemoteConfig_clok", clokChunk, true)
                        }

                        // Gives the listener one JSON object per mid-session feature holding its
                        // parameters, keyed by feature name.
                        if (TTPAnalytics.midSessionKeys?.isNotEmpty() == true && TTPAnalytics.midSessionAttachedListener) {
                            listener.midSessionConfigReady(
                                midSessionConfig?.let { midConfig ->
                                    JSONObject().also { json ->
                                        midConfig.features?.forEach { feature ->
                                            val featureJson = JSONObject().also { params ->
                                                feature.parameters?.let { parameters ->
                                                    parameters.keys().forEach {
                                                        params.put(it, parameters.get(it))
                                                    }
                                                }
                                            }
                                            json.put(feature.featureName, featureJson)
                                        }
                                    }
                                }
                            )
                        }

                        // configLoaded is called again with the fetch error e, but only under the
                        // config flag.
                        if (midSessionEnabled) {
                            listener.configLoaded(e)
                        }
                    }
                }
            }
        }
    }
}
