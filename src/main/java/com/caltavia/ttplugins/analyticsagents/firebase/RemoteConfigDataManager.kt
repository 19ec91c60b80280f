/*
 * Holds the parsed remote configuration in four slots (clik configs, game config, misc config and
 * a feature list) and answers key lookups from them in a fixed priority. A new config goes through
 * manageNewConfig, which merges sticky features saved in local storage into the incoming JSON and
 * stores the new sticky set. loadAndParseConfig then fills the clik, game and misc slots at once
 * and hands the rest to a ConfigLoadTask launched on an IO coroutine scope. A successful parse is
 * saved as the last good config, which loadDefaultOrDumped reloads (or the bundled defaults),
 * while cancelAndClean cancels the scope's job, deletes the download cache and empties every slot.
 */
package com.caltavia.ttplugins.analyticsagents.firebase

import android.util.Log
import com.caltavia.ttplugins.analyticsagents.firebase.models.FeatureConfig
import com.caltavia.ttplugins.analyticsagents.firebase.models.FeatureConfigUtils
import com.caltavia.ttplugins.analyticsagents.firebase.models.FeatureFileDownloader
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.common.TTPAppInfo
import com.caltavia.ttplugins.core.common.TTPFileUtils
import com.caltavia.ttplugins.core.interfaces.Analytics
import com.caltavia.ttplugins.core.interfaces.TTPILocalStorage
import com.caltavia.ttplugins.core.stopwatch.Stopwatch
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject

open class RemoteConfigDataManager(
    val appInfo: TTPAppInfo,
    val localStorage: TTPILocalStorage,
    val serviceMap: TTPServiceManager.ServiceMap
) {
    /**
     * Null until loadAndParseConfig runs and again after cancelAndClean; its parameters are merged
     * anew on every getValue call.
     */
    var clikConfigs: List<FeatureConfig>? = null
    var gameConfig: FeatureConfig? = null
    var features: List<FeatureConfig>? = null
    var miscConfig: FeatureConfig? = null
    val listeners = ArrayList<Any>()
    open val logTag = "RemoteConfigDataManager"
    /**
     * cancelAndClean cancels this job and swaps in a new job and scope, so launches must read the
     * current scope rather than a stored reference, or they would land on a cancelled job.
     */
    var job: CompletableJob = Job()
    var scope: CoroutineScope = CoroutineScope(job + Dispatchers.IO)

    /**
     * Get values from the config, in priority order:
     * clik config -> game config -> misc config -> features config
     */
    fun getValue(key: String): Any? {
        // When the key is absent from the merged clik parameters, opt gives null and the elvis
        // falls through to the game config, then misc, then features.
        return this.clikConfigs?.let {
            val mergedConfig = FeatureConfigUtils.mergeParameters(it)
            mergedConfig.opt(key)
        } ?: run {
            gameConfig?.parameters?.opt(key) ?: run {
                miscConfig?.parameters?.opt(key) ?: run {
                    // Features are matched by name rather than by parameter, and the whole
                    // parameters object is returned; e.g. key "x" with a feature named "x" yields
                    // that feature's full JSONObject.
                    features?.firstOrNull { it.featureName == key }?.parameters
                }
            }
        }
    }

    fun getValues(keys: HashSet<String>): JSONObject {
        val values = JSONObject()
        keys.forEach {
            // A null result from getValue makes put drop the key, so keys found in no slot are
            // simply absent; any exception from put is swallowed per key.
            runCatching { values.put(it, getValue(it)) }
        }
        return values
    }

    fun cancelAndClean() {
        Log.e(logTag, "cancelAndClean::")
        // The old job is cancelled before the replacement is made, so tasks already launched stop
        // while later loads still run on the fresh scope.
        job.cancel()
        job = Job()
        scope = CoroutineScope(job + Dispatchers.IO)
        // clear the feature files download cache
        with(appInfo.activity) {
            // Takes the same lock as FeatureFileDownloader, so the cache is deleted only while no
            // other holder of that lock is inside it.
            synchronized(FeatureFileDownloader.lock) {
                val path = "${filesDir.path}${File.separator}downloadCache36738814"
                val file = File(path)
                if(!file.exists())
                    file.mkdirs()
                File(path).deleteRecursively()
            }
        }
        // After this, getValue returns null for every key until another config is loaded.
        clikConfigs = null
        gameConfig = null
        features = null
        miscConfig = null
    }

    /** Drops the loaded config and loads the last good (or the default) config again. */
    fun cancelAndReset(onReset: () -> Unit) {
        Log.e(logTag, "cancelAndReset::")
        // Cleaning first puts the reload's ConfigLoadTask on the new scope instead of the
        // cancelled one.
        cancelAndClean()
        loadDefaultOrDumped(onReset)
    }

    /** The clik features the mid-session config has taken over leave the base config. */
    fun mergeMidSessionConfig(midSessionFeatureNames: List<String>) {
        // Every clik entry whose name is in the list is removed; a null clikConfigs stays null.
        clikConfigs = clikConfigs?.filter { it.featureName !in midSessionFeatureNames }
    }

    fun loadDefaultOrDumped(onSuccess: () -> Unit) {
        Log.d(logTag, "loadDefaultOrDumped::")

        // Written by handleParseResult after a successful parse of a new config.
        val lastGoodConfigString = this.localStorage.getString(ANALYTICS_LAST_GOOD_CONFIG)
        // A last good config that cannot be parsed falls back to the bundled defaults.
        val lastGoodConfig = lastGoodConfigString?.let { runCatching { JSONObject(it) }.getOrNull() }
        // An exception thrown while loading is swallowed, and onSuccess is then not called.
        runCatching {
            if (lastGoodConfig != null) {
                Log.d(
                    logTag, "loadDefaultOrDumped:: will try to load last good config: " +
                            lastGoodConfigString
                )
                val config = lastGoodConfig
                // The error passed to the callback is ignored, so onSuccess runs whether or not
                // the task reports a parse error.
                loadAndParseConfig(config, fromLocal = true) {
                    onSuccess()
                }
            } else {
                Log.d(logTag, "loadDefaultOrDumped:: will try to load default config.")
                val file = TTPFileUtils()
                // Without a TTPAppInfo service an empty JSONObject is loaded.
                val config = serviceMap.getService(TTPAppInfo::class.java)?.let {
                    file.getConfiguration(
                        "ttpGameConfig/keyvalue/defaults.json",
                        it
                    )
                } ?: JSONObject()
                //load the default configs
                this.loadAndParseConfig(config, fromLocal = true) {
                    onSuccess()
                }
            }
        }
    }

    open fun manageNewConfig(newConfig: JSONObject, newConfigReady: (Analytics.RemoteConfigError?) -> Unit) {
        Log.d(logTag, "manageNewConfig:: newConfig: $newConfig")

        Stopwatch.stopwatchInstance.start(
            "RCParseDownload"
        )
        Log.d("StickyConfigUtils", "getAndHandleStickyData: newConfig: $newConfig")

        // newStickyJSONData collects the sticky set to persist; finalJSONData is the config
        // actually loaded.
        val newStickyJSONData = JSONObject()
        val finalJSONData = JSONObject()

        var stickyStoredJSONData = JSONObject()
        val lastSavedSticky = localStorage.getString(
            STICKY_FEATURES_JSON
        )
        // An unparseable stored string leaves the empty object, so no sticky feature is carried
        // over.
        if (lastSavedSticky != null) {
            runCatching {
                stickyStoredJSONData = JSONObject(lastSavedSticky)
            }
        }
        Log.d(
            "StickyConfigUtils",
            "getAndHandleStickyData: saved sticky features: $stickyStoredJSONData"
        )

        // A semicolon-separated list; e.g. "e1;e2" becomes ["e1", "e2"].
        val activeClokExperiments = newConfig.optString("active_clok_experiments").split(";")

        // Plain let, not ?.let, so the key loop runs even when there are no game parameters.
        newConfig.optJSONObject("gameConfig")?.optJSONObject("parameters").let { gameParams ->
            newConfig.keys().forEach { key ->
                if (key.startsWith(CLIK_CONFIG_PREFIX) || key == GAME_CONFIG || key.startsWith(
                        KEY_FILE_CONFIG_PREFIX
                    )
                ) {
                    Log.d("StickyConfigUtils", "getAndHandleStickyData: $key is a feature")
                    // this is a feature, we need to check for its sticky flag
                    newConfig.optJSONObject(key)?.let { newFeature ->
                        // get the matching sticky feature
                        val stickyFeature = stickyStoredJSONData.optJSONObject(key)
                        val savedStickyExperimentId = stickyFeature?.optJSONObject(
                            "metadata"
                        )?.optString("experiment_id")

                        // A saved sticky feature replaces the incoming one only while its
                        // experiment_id is in the active list; e.g. a saved feature with
                        // experiment "e1" and active "e1;e2" is kept.
                        if (stickyFeature != null && savedStickyExperimentId != null &&
                            activeClokExperiments.contains(savedStickyExperimentId)
                        ) {
                            //last feature is marked as sticky and the configID wasn't made inactive
                            // so we need to carry it forward
                            Log.d(
                                "StickyConfigUtils",
                                "getAndHandleStickyData: saved sticky $key is still active, using and saving saved sticky $key"
                            )
                            runCatching {
                                newStickyJSONData.put(key, stickyFeature)
                                finalJSONData.put(key, stickyFeature)
                            }
                        } else {
                            Log.d(
                                "StickyConfigUtils",
                                "getAndHandleStickyData: saved sticky $key not found or is not active, using new $key feature"
                            )
                            // we will add the new feature to the final data
                            val newFeatureMetaData = newFeature.optJSONObject("metadata")
                            newFeatureMetaData?.let { featureMetaData ->
                                val isSticky = featureMetaData.optBoolean("Sticky")
                                if (isSticky) {
                                    Log.d(
                                        "StickyConfigUtils",
                                        "getAndHandleStickyData: new $key feature is marked as sticky, saving new $key feature"
                                    )
                                    // the current feature is marked as sticky so we need to save it for later
                                    newStickyJSONData.put(key, newFeature)
                                }
                            }
                            // Sticky or not, the incoming feature is what gets loaded this time.
                            finalJSONData.put(key, newFeature)
                        }
                    }
                } else {
                    Log.d("StickyConfigUtils", "getAndHandleStickyData: $key is not a feature")
                    // Top-level keys that also appear in the game config's parameters are left
                    // out, so those values arrive only through the gameConfig feature.
                    if (gameParams != null && gameParams.has(key)) {
                        // this is a game config parameter, we don't need to do anything
                        Log.d(
                            "StickyConfigUtils",
                            "getAndHandleStickyData: $key is not a feature but it is a parameter that we need to ignore."
                        )
                    } else {
                        // this is a flat config parameter, we will add it to the final data.
                        runCatching { finalJSONData.put(key, newConfig.get(key)) }
                    }
                }
            }
        }

        // Saved sticky features absent from the new config are restored as long as their
        // experiment is still active.
        stickyStoredJSONData.keys().forEach { key ->
            val storedExperimentId = stickyStoredJSONData.optJSONObject(key)
                ?.optJSONObject("metadata")?.optString("experiment_id")
            if (finalJSONData.has(key).not() && storedExperimentId != null &&
                activeClokExperiments.contains(storedExperimentId)
            ) {
                Log.d(
                    "StickyConfigUtils",
                    "getAndHandleStickyData: saved feature $key found, but doesn't exist in new config, will use saved feature"
                )

                runCatching {
                    finalJSONData.put(key, stickyStoredJSONData.opt(key))
                    newStickyJSONData.put(key, stickyStoredJSONData.opt(key))
                }
            }
        }

        // The stored set is replaced whole, so stickies whose experiment went inactive drop out of
        // storage.
        localStorage.setString(
            STICKY_FEATURES_JSON,
            newStickyJSONData.toString()
        )

        loadAndParseConfig(
            finalJSONData,
            fromLocal = false,
        ) {
            // fromLocal is false here, and only this path saves the result as the last good
            // config.
            handleParseResult(it, finalJSONData, newConfigReady)
        }
    }

    fun loadAndParseConfig(config: JSONObject,
        fromLocal: Boolean,
        newConfigReady: (Analytics.RemoteConfigError?) -> Unit) {

        Log.d(logTag, "loadAndParseConfig::")


        // Clik and game are assigned first because the misc config is built from both of them.
        this.clikConfigs = config.createClikConfig()
        this.gameConfig = config.createGameConfig()
        this.miscConfig = config.createMiscConfig(clikParams = this.clikConfigs, gameParams = this.gameConfig)

        Log.d(logTag, "loadAndParseConfig:: clik, game and misc config parsed.")
        //process the parsed configuration in the background
        val isNewRemoteConfigAvailable = Ref.BooleanRef()
        // The callback goes to ConfigLoadTask, so callers learn the outcome only when that task
        // invokes it.
        scope.launch {
            ConfigLoadTask(
                config, this@RemoteConfigDataManager,
                isNewRemoteConfigAvailable, fromLocal,
                newConfigReady
            ).run(this)
        }
    }

    private fun handleParseResult(
        error: Analytics.RemoteConfigError?,
        config: JSONObject,
        newConfigReady: (Analytics.RemoteConfigError?) -> Unit
    ) {
        // On success the sticky-merged config, not the raw incoming one, is saved; the callback is
        // called on both paths.
        if (error == null) {
            //save this config as last good config
            Log.d(
                logTag,
                "manageNewConfig::loadAndParseConfig: managed to parse config successfully, will save as last good config"
            )
            Log.d(logTag, "dumpLoadedFromConfig:: saving config as last good config.")
            localStorage.setString(ANALYTICS_LAST_GOOD_CONFIG, config.toString())
        }
        newConfigReady(error)
    }

    /**
     * Only writes the current slots to the debug log; nothing is checked or changed.
     */
    fun validateConfigs() {
        Log.d(logTag, "**********CONFIG_FEATURES**********")

        this@RemoteConfigDataManager.clikConfigs?.forEach { dataMap ->
            Log.d(
                logTag,
                "firebaseRemoteConfigUpdated: final CLIK (${dataMap.featureName}) params: ${dataMap.parameters}"
            )
            Log.d(
                logTag,
                "firebaseRemoteConfigUpdated: final CLIK (${dataMap.featureName}) meta: ${dataMap.metadata}"
            )
        }
        Log.d(
            logTag,
            "firebaseRemoteConfigUpdated: final GAME params: ${this@RemoteConfigDataManager.gameConfig?.parameters}"
        )
        Log.d(
            logTag,
            "firebaseRemoteConfigUpdated: final GAME meta: ${this@RemoteConfigDataManager.gameConfig?.metadata}"
        )
        Log.d(
            logTag,
            "firebaseRemoteConfigUpdated: final MISC params: ${this@RemoteConfigDataManager.miscConfig?.parameters}"
        )
        Log.d(
            logTag,
            "firebaseRemoteConfigUpdated: final MISC meta: ${this@RemoteConfigDataManager.miscConfig?.metadata}"
        )
        this@RemoteConfigDataManager.features?.forEach { dataMap ->
            Log.d(
                logTag,
                "firebaseRemoteConfigUpdated: final ${dataMap.featureName} params: ${dataMap.parameters}"
            )
            Log.d(
                logTag,
                "firebaseRemoteConfigUpdated: final ${dataMap.featureName} meta: ${dataMap.metadata}"
            )
        }
        Log.d(logTag, "**********CONFIG_FEATURES**********")
    }

    fun getMergedConfig(): JSONObject {
        // Later puts win, so for a shared key misc beats game and game beats clik, the reverse of
        // getValue; e.g. a key "k" in both clik and misc yields misc's value here but clik's from
        // getValue.
        val mergedConfig = JSONObject()

        this.clikConfigs?.let {
            FeatureConfigUtils.mergeParameters(features = it).apply {
                this.keys().asSequence().forEach { key ->
                    mergedConfig.put(key, this.get(key))
                }
            }
        }

        gameConfig?.parameters?.apply {
            this.keys().asSequence().forEach { key ->
                mergedConfig.put(key, this.get(key))
            }
        }

        features?.forEach {
            val featureConfig = JSONObject()
            it.parameters?.apply {
                this.keys().asSequence().forEach { key ->
                    featureConfig.put(key, this.get(key))
                }
            }
            // Each feature is nested as an object under its name instead of being flattened.
            mergedConfig.put(it.featureName, featureConfig)
        }

        miscConfig?.parameters?.apply {
            this.keys().asSequence().forEach { key ->
                mergedConfig.put(key, this.get(key))
            }
        }

        return mergedConfig
    }

    /**
     * Every clik, game and feature config that has metadata gets an entry even without an
     * experiment_id; the misc config is not included and a repeated featureName overwrites the
     * earlier entry.
     */
    fun getExperimentIds(): HashMap<String, String> = HashMap<String, String>().apply {
        clikConfigs?.forEach { config ->
            config.metadata?.let { metadata ->
                metadata.optString("experiment_id").let { experimentId ->
                    this[config.featureName] = experimentId
                }
            }
        }

        gameConfig?.let { config ->
            config.metadata?.let { metadata ->
                metadata.optString("experiment_id").let { experimentId ->
                    this[config.featureName] = experimentId
                }
            }
        }

        features?.forEach { config ->
            config.metadata?.let { metadata ->
                metadata.optString("experiment_id").let { experimentId ->
                    this[config.featureName] = experimentId
                }
            }
        }
    }

    fun getAllKeys(): List<String> = run {
        val clikConfig = this.clikConfigs
        val clikKeys = clikConfig?.let {
            FeatureConfigUtils.mergeParameters(features = it).keys().asSequence().toList()
        } ?: listOf()
        val gameKeys = this.gameConfig?.parameters?.keys()?.asSequence()?.toList() ?: listOf()
        val miscKeys = this.miscConfig?.parameters?.keys()?.asSequence()?.toList() ?: listOf()
        val featureKeys = this.features?.map { it.featureName } ?: listOf()

        // Lists are concatenated, so a key present in several slots appears more than once, and
        // features contribute their names rather than their parameter keys.
        clikKeys + gameKeys + miscKeys + featureKeys
    }

    /**
     * Each value has the form "setting;setting_id"; "NA" appears only when metadata is null, since
     * optString never returns null. The misc config is not included.
     */
    open fun getSettings(): LinkedHashMap<String, String> {
        val settings = LinkedHashMap<String, String>()

        clikConfigs?.forEach { config ->
            settings[config.featureName] = "${config.metadata?.optString("setting") ?: "NA"};${config.metadata?.optString("setting_id") ?: "NA"}"
        }

        gameConfig?.let { config ->
            settings[config.featureName] = "${config.metadata?.optString("setting") ?: "NA"};${config.metadata?.optString("setting_id") ?: "NA"}"
        }

        features?.forEach { config ->
            settings[config.featureName] = "${config.metadata?.optString("setting") ?: "NA"};${config.metadata?.optString("setting_id") ?: "NA"}"
        }

        return settings
    }

    companion object {
        /**
         * These three names decide in manageNewConfig which top-level keys are treated as features
         * subject to sticky handling.
         */
        const val CLIK_CONFIG_PREFIX = "clikConfig"
        const val KEY_FILE_CONFIG_PREFIX = "fileConfig_"
        const val GAME_CONFIG = "gameConfig"
        /**
         * Local storage key for the last config that parsed without error.
         */
        const val ANALYTICS_LAST_GOOD_CONFIG = "lastGoodConfigWasLoadedFromThisFirebaseConfig"
        const val STICKY_FEATURES_JSON = "sticky_features_json"
    }
}
