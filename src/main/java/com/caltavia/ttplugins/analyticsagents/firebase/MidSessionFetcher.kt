/*
 * Drives Firebase Remote Config. It applies fetch settings, installs defaults from a bundled JSON
 * file, sends the cached values, then fetches and activates fresh values. startLoad is the entry
 * point. LOAD applies settings first and loads only if that succeeds, while RELOAD and MID_SESSION
 * go straight to loadConfig. Results reach the RemoteConfigManager through two calls:
 * onConfigUpdate carries the reason and an optional error, and onConfigFetchFinished carries the
 * elapsed seconds.
 */
package com.caltavia.ttplugins.analyticsagents.firebase

import android.util.Log
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.common.TTPAppInfo
import com.caltavia.ttplugins.core.common.TTPBreadCrumbs
import com.caltavia.ttplugins.core.common.TTPFileUtils
import com.caltavia.ttplugins.core.common.TTPUtils
import com.caltavia.ttplugins.core.interfaces.Analytics
import com.caltavia.ttplugins.core.stopwatch.Stopwatch
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.google.firebase.remoteconfig.get
import org.json.JSONException
import org.json.JSONObject

class MidSessionFetcher(
    val serviceMap : TTPServiceManager.ServiceMap,
    appInfo: TTPAppInfo,
    val listener: RemoteConfigManager,
    val midSession: Boolean
) {

    val remoteConfig: FirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()

    /**
     * Types each value by trying, in order: a JSON object, a boolean (only for the text true or
     * false, in any case), a long, a double, then the raw string. For example, "42" gives 42,
     * "1.5" fails as a long and gives 1.5, and "abc" stays a string.
     */
    fun getCachedConfig(): JSONObject {
        val json = JSONObject()
        for ((key, value) in remoteConfig.all) {
            val raw = remoteConfig[key]
            // Values with a static source become null. org.json's put removes a key when given
            // null, so those keys are left out of the result.
            val parsed: Any? = if (raw.source == FirebaseRemoteConfig.VALUE_SOURCE_STATIC) null else raw.run {
                val str = asString()
                runCatching { JSONObject(str) }.getOrElse {
                    if (str.equals("true", true) || str.equals("false", true)) {
                        runCatching { asBoolean() }.getOrNull()?.let { return@run it }
                    }
                    runCatching { asLong() as Any }.getOrNull()
                        ?: runCatching { asDouble() as Any }.getOrNull()
                        ?: str
                }
            }
            json.put(key, parsed)
        }
        return json
    }

    fun loadConfig(reason: FetchReason) {
        Log.d("FirebaseRemoteConfigFetcher", "loadConfig::")
        // Default values can be set here.
        val defaultMap: MutableMap<String, Any?> = mutableMapOf()
        var defaultsConfig: JSONObject? = null

        val fu = TTPFileUtils()
        // Defaults come from the bundled asset only when TTPAppInfo is available. Otherwise, or
        // when the lookup returns null, an empty object is used and no defaults are set.
        defaultsConfig = serviceMap.getService(TTPAppInfo::class.java)?.let { appInfo ->
            fu.getConfiguration("ttpGameConfig/keyvalue/defaults.json", appInfo)
        } ?: JSONObject()
        try {
            val map = TTPUtils.jsonKeyValueToMap(defaultsConfig)
            if (map != null) {
                defaultMap.putAll(map)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        remoteConfig.setDefaultsAsync(defaultMap)
        // Load cached config from remote config
        val configPreFetch = getCachedConfig()
        Log.d("FirebaseRemoteConfigManager", "configPreFetch:: firebaseCachedConfig: $configPreFetch")
        listener.listener.sendEvent(
            "firebaseRemoteConfigRequest",
            configPreFetch,
            true
        )

        // Fetch remote config
        val startTime = TTPUtils.nowInMillis()
        TTPBreadCrumbs.writeBreadCrumb("remoteConfigStartDownload:")

        Stopwatch.stopwatchInstance.start("RCFetch")
        Stopwatch.stopwatchInstance.start("RCTotal")

        remoteConfig.fetch().addOnCompleteListener { fetchTask ->
            synchronized(this) {
                if (fetchTask.isSuccessful) {
                    // Fetch is successful, activate it
                    remoteConfig.activate().addOnCompleteListener { activateTask ->
                        Stopwatch.stopwatchInstance.stop("RCFetch")
                        Log.d("FirebaseRemoteConfigFetcher", "loadConfig:: remote config activated.")
                        TTPBreadCrumbs.writeBreadCrumb(
                            if (activateTask.isSuccessful) "remoteConfigDownloaded" else "remoteConfigActivationFailed"
                        )
                        val error = if (activateTask.isSuccessful) null else
                            Analytics.RemoteConfigError.RC_FETCH_ACTIVATION
                        listener.onConfigUpdate(getCachedConfig(), reason, error)
                        // Elapsed time is given in seconds; for example, 2500 ms becomes 2.5.
                        val timeSpent =
                            (TTPUtils.nowInMillis() - startTime).toDouble() / 1000
                        listener.onConfigFetchFinished(
                            timeSpent,
                            activateTask.isSuccessful,
                            null
                        )
                    }
                } else {
                    // A failed fetch still sends the cached config, marked RC_FETCH_ACTIVATION,
                    // and passes the fetch exception on to onConfigFetchFinished.
                    TTPBreadCrumbs.writeBreadCrumb("remoteConfigFetchFailed")
                    listener.onConfigUpdate(getCachedConfig(), reason, Analytics.RemoteConfigError.RC_FETCH_ACTIVATION)
                    val timeSpent =
                        (TTPUtils.nowInMillis() - startTime).toDouble() / 1000
                    listener.onConfigFetchFinished(timeSpent, false, fetchTask.exception)
                }
            }
        }
    }

    /**
     * A zero minimum interval, used in debug mode or mid-session, makes Firebase fetch from the
     * backend every time. Otherwise values fetched within the last 600 seconds are reused. The
     * fetch timeout is 10 seconds, and function receives whether the settings were applied.
     */
    fun setConfigSettings(function: (result: Boolean) -> Unit) {
        // In debug mode or mid-session, fetch immediately; otherwise at most once every 10 minutes
        val minFetchIntervalSec =
            if (TTPUtils.isDebugMode() || midSession) 0L else 10 * 60L

        Log.w(
            "FirebaseRemoteConfigFetcher",
            "setConfigSettings:: firebase minimum fetch interval set to $minFetchIntervalSec; debugMode: ${TTPUtils.isDebugMode()}; midSession: $midSession"
        )
        val settings = FirebaseRemoteConfigSettings.Builder()
            .setMinimumFetchIntervalInSeconds(minFetchIntervalSec)
            .setFetchTimeoutInSeconds(10)
            .build()
        remoteConfig.setConfigSettingsAsync(settings)
            .addOnCompleteListener { task -> function(task.isSuccessful) }
    }

    fun startLoad(reason: FetchReason) {
        when (reason) {
            FetchReason.LOAD -> {
                Log.d("FirebaseRemoteConfigFetcher", "startLoad:: normal config load")
                // If the settings cannot be applied, no fetch happens and the cached config is
                // reported with RC_FETCH_ACTIVATION.
                setConfigSettings { result -> if (result) loadConfig(reason) else listener.onConfigUpdate(getCachedConfig(), reason, Analytics.RemoteConfigError.RC_FETCH_ACTIVATION) }
            }
            FetchReason.RELOAD -> {
                Log.d("FirebaseRemoteConfigFetcher", "startLoad:: force reload (new session on resume).")
                // Reloads reuse whatever settings were last applied to the shared
                // FirebaseRemoteConfig instance.
                loadConfig(reason)
            }
            FetchReason.MID_SESSION -> {
                Log.d("FirebaseRemoteConfigFetcher", "startLoad:: mid-session load")
                loadConfig(reason)
            }
        }
    }
}
