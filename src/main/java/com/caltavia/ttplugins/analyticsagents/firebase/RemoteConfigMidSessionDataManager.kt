/*
 * Narrows remote config to an allow-list of "fileConfig_" keys plus every "clikConfig"-prefixed
 * key, on two paths. manageNewConfig filters the downloaded JSON and hands only that subset to the
 * inherited loadAndParseConfig, while getSettings filters the parent's settings map. Both paths
 * read the shared allowedKeys set, so setAllowedKeys should run before either one, or all
 * "fileConfig_" entries are dropped. In getSettings, clikConfig keys come through only when
 * includeClikConfig is true.
 */
package com.caltavia.ttplugins.analyticsagents.firebase

import android.util.ArraySet
import android.util.Log
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.common.TTPAppInfo
import com.caltavia.ttplugins.core.interfaces.Analytics
import com.caltavia.ttplugins.core.interfaces.TTPILocalStorage
import com.caltavia.ttplugins.core.stopwatch.Stopwatch
import org.json.JSONObject

class RemoteConfigMidSessionDataManager(
    appInfo: TTPAppInfo,
    localStorage: TTPILocalStorage,
    serviceMap: TTPServiceManager.ServiceMap
) : RemoteConfigDataManager(appInfo, localStorage, serviceMap) {
    val logTag2: String = "RemoteConfigMidSessionDataManager"

    val allowedKeys = ArraySet<String>()
    var includeClikConfig: Boolean = false

    /**
     * Replaces the set rather than adding to it; a null list leaves it empty.
     */
    fun setAllowedKeys(keys: List<String>?) {
        allowedKeys.clear()
        keys?.let { allowedKeys.addAll(it) }
    }

    override val logTag: String get() = logTag2

    override fun manageNewConfig(
        newConfig: JSONObject,
        newConfigReady: (Analytics.RemoteConfigError?) -> Unit
    ) {
        Log.d(logTag2, "manageNewConfig:: newConfig: $newConfig")
        Stopwatch.stopwatchInstance.start("RCParseDownload")
        val filteredConfig = filterConfig(newConfig)
        // Only the filtered subset is parsed, and this path always sets fromLocal to false.
        loadAndParseConfig(filteredConfig, fromLocal = false) {
            newConfigReady(it)
        }
    }

    private fun filterConfig(original: JSONObject): JSONObject {
        Log.d(logTag2, "filterConfig:: original result: $original")
        val filteredResult = JSONObject()
        original.keys().forEach { key ->
            if (key.startsWith("fileConfig_")) {
                if (allowedKeys.contains(key)) {
                    filteredResult.put(key, original.get(key))
                }
            } else if (key.startsWith("clikConfig")) {
                filteredResult.put(key, original.get(key))
            }
        }
        Log.d(logTag2, "filterConfig:: filtered result: $filteredResult")
        return filteredResult
    }

    override fun getSettings(): LinkedHashMap<String, String> {
        val filteredSettings = linkedMapOf<String, String>()
        val allSettings = super.getSettings()
        // Allowed keys that are missing from the parent's settings are skipped, and entries come
        // out in allowedKeys order.
        allowedKeys.forEach { key ->
            if (allSettings.containsKey(key)) {
                filteredSettings[key] = allSettings[key] ?: ""
            }
        }
        // Runs after the allow-list pass, so clikConfig entries come after the allowed keys.
        if (includeClikConfig) {
            allSettings.forEach { (key, value) ->
                if (key.startsWith("clikConfig")) {
                    filteredSettings[key] = value
                }
            }
        }
        return filteredSettings
    }
}
