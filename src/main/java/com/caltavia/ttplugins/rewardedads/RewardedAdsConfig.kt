/*
 * Resolves which rewarded-video mode runs, from the stored `rewardedAds` configuration and from
 * later remote-config updates. The constructor reads the stored config once. If that config has an
 * AdMob key, it starts in single caching and then refines the mode from the stored `rvMode`
 * through selectModeFromConfig. After that, onRemoteConfigUpdate passes each update through
 * several gates: permanent disable, a global disable, the mid-session floorAdjusted freeze and the
 * dynamic lock. It then dispatches on the update's `rvMode` and falls back to the stored config
 * when parameters are missing. admobKey, rvMode, waterfallList and lastSessionNumber are mutable
 * state shared by all of these paths.
 */
package com.caltavia.ttplugins.rewardedads

import android.util.Log
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.TTPSessionMgr
import com.caltavia.ttplugins.core.common.TTPBreadCrumbs
import com.caltavia.ttplugins.core.common.TTPConfiguration
import com.caltavia.ttplugins.core.enums.TTPRvMode
import java.io.File
import org.json.JSONObject

// Reads the remote-config `rewardedAds` JSON, holds the resolved runtime state
// (mode, waterfall, admob key) and applies remote-config updates.
class RewardedAdsConfig(serviceMap: TTPServiceManager.ServiceMap) {
    companion object {
        const val TAG = "d"
        const val REWARDED_ADS_CONFIG_KEY = "rewardedAds"
        const val RV_MODE_KEY = "rvMode"
        const val MODE_WATERFALL = "waterfall"
        const val MODE_PRELOAD_CACHING = "preloadCaching"
        const val MODE_FLOOR_ADJUSTED = "floorAdjusted"
        const val MODE_DYNAMIC = "dynamic"
        const val WATERFALL_ARRAY_KEY = "rewardedAdsWaterfall"
        const val NUM_OF_ADS_KEY = "admobRvPreloadNumOfAds"

        /**
         * Despite the file-like value, this is used as a JSON key. Its value in the update is the
         * path of the JS algorithm file read by both the floorAdjusted and dynamic branches.
         */
        const val DYNAMIC_FLOOR_FILE = "fileConfig_dynamicFloor_rv.js"
        /**
         * Key of the ad-unit object that floorAdjusted requires. A missing or empty object sends
         * the update back to selectModeFromConfig.
         */
        const val AD_UNIT_ECPM_MAP_KEY = "adUnitEcpmMapRv"

        // Matches a `const mode = "..."` declaration and captures its value. `mode` must
        // immediately follow `const`, so other references to `mode` are not matched.
        val MODE_REGEX = Regex("const\\s+mode\\s*=\\s*[\"']([^\"']+)[\"']")

        // Reads the first line of a JS file and returns the value of its `const mode = "..."`
        // declaration, or null if the file can't be read or the declaration isn't found there.
        fun extractJsMode(filePath: String): String? {
            return try {
                // Only the first line is read, and `use` closes the reader. An empty file gives a
                // null line, and the `return null` inside `try` leaves the whole function.
                val firstLine = File(filePath).bufferedReader().use { it.readLine() } ?: return null
                val match = MODE_REGEX.find(firstLine) ?: return null
                // Group 1 is the quoted value. For example, a first line `const mode = "dynamic";`
                // returns "dynamic".
                match.groupValues[1]
            } catch (e: Exception) {
                Log.d(TAG, "extractJsMode: failed to read js file '$filePath': ${e.message}")
                null
            }
        }
    }

    /**
     * Fetched once at construction and never replaced by updates. Every fallback to the "stored
     * config" reads this object, not the latest update.
     */
    val remoteConfig: JSONObject =
        serviceMap.getService(TTPConfiguration::class.java)
            .getConfiguration(REWARDED_ADS_CONFIG_KEY)
    val sessionMgr: TTPSessionMgr = serviceMap.getService(TTPSessionMgr::class.java)

    /**
     * Stays empty when no key is configured. An empty key, or the value "disable", makes
     * onRemoteConfigUpdate switch ads off.
     */
    var admobKey: String = ""
    var waterfallList: List<String> = emptyList()
    /**
     * Starts at -1, so the first update counts as a new session unless getSessionNumber itself
     * returns -1.
     */
    var lastSessionNumber: Long = -1
    /**
     * Remains Disabled("") after construction when the stored config has no AdMob key, because
     * init only changes it inside the key check.
     */
    var rvMode: TTPRvMode = TTPRvMode.Disabled("")
    /**
     * Set only by the dynamic branch and never cleared, so one disable while dynamic ends all
     * later updates.
     */
    var isPermanentlyDisabled: Boolean = false
    /**
     * Set whenever an update disables ads. Nothing here clears it, so it keeps a later dynamic
     * update from taking effect.
     */
    var isDisabledByConfig: Boolean = false

    init {
        val key = remoteConfig.optString("rewardedAdsAdMobKey", "")
        if (key.isNotEmpty()) {
            admobKey = key
            rvMode = TTPRvMode.SingleCaching(admobKey)
            waterfallList = emptyList()
        }
        // True only when a key was found above. With no key, the stored `rvMode` is not consulted
        // at startup.
        if (rvMode is TTPRvMode.SingleCaching) {
            selectModeFromConfig()
        }
    }

    /**
     * Used in logs. The `when` is an expression with no else, so a new TTPRvMode subtype must get
     * a branch here or the code will not compile.
     */
    fun getDescription(): String = when (val mode = rvMode) {
        is TTPRvMode.Disabled -> "disabled"
        is TTPRvMode.SingleCaching -> "singleCaching with key: ${mode.key}"
        is TTPRvMode.Waterfall -> "waterfall with: ${mode.waterfallArray}"
        is TTPRvMode.PreloadCaching -> "preloadCaching with key: ${mode.key} and numOfAds: ${mode.numOfAds}"
        is TTPRvMode.FloorAdjusted -> "floorAdjusted with path = ${mode.algorithmPath}, adUnitsMap = ${mode.adUnitIds}"
        is TTPRvMode.Dynamic -> "dynamic with path = ${mode.algorithmPath}"
    }

    /**
     * Applies an incoming remote-config update. No-op once permanently disabled.
     *
     * Mid-session, transitions involving floorAdjusted are ignored; they are only applied
     * on a new session.
     */
    fun onRemoteConfigUpdate(newConfig: JSONObject?) {
        if (isPermanentlyDisabled) return

        // Dynamic mode ignores config updates, except that switching ads off disables it permanently.
        if (rvMode is TTPRvMode.Dynamic) {
            // While dynamic, a key missing from the update falls back to the current admobKey, not
            // the stored one, and admobKey itself is not changed. For example,
            // {"rewardedAdsAdMobKey":"disable"} disables for good, and Disabled keeps the old key.
            val ignoreAds = newConfig?.optBoolean("disableAds", false) ?: false
            val key = if (newConfig != null && newConfig.has("rewardedAdsAdMobKey")) newConfig.optString("rewardedAdsAdMobKey", admobKey) else admobKey
            val disableAll = key == "disable" || key.isEmpty()
            if (ignoreAds || disableAll) {
                Log.d(TAG, "onRemoteConfigUpdate: dynamic -> permanently disabled")
                rvMode = TTPRvMode.Disabled(admobKey)
                isPermanentlyDisabled = true
            }
            return
        }

        // Early Exit: Check if Ads are disabled Globally
        val ignoreAds = newConfig?.optBoolean("disableAds", false) ?: false
        // When the update lacks a key, the stored config's key is used, not the previous admobKey.
        // An update without a key can therefore undo a key set by an earlier update.
        admobKey = if (newConfig != null && newConfig.has("rewardedAdsAdMobKey")) {
            newConfig.optString("rewardedAdsAdMobKey", admobKey)
        } else {
            remoteConfig.optString("rewardedAdsAdMobKey", "")
        }

        // Even if `rvMode` is missing in config, if key is disabled or missing ads are disabled
        if (ignoreAds || admobKey == "disable" || admobKey.isEmpty()) {
            rvMode = TTPRvMode.Disabled(admobKey)
            isDisabledByConfig = true
            waterfallList = emptyList()
            return
        }

        val sessionNumber = sessionMgr.getSessionNumber()
        // lastSessionNumber is overwritten right away, so only the first update that passes this
        // point in each session counts as new.
        val isNewSession = sessionNumber != lastSessionNumber
        lastSessionNumber = sessionNumber
        Log.d(TAG, "onRemoteConfigUpdate: isNewSession=$isNewSession, sessionNumber=$sessionNumber")

        // On floorAdjusted mid-session updates, keep the current mode.
        // At startup (new session), proceed to re-evaluate.
        if (!isNewSession) {
            // optString gives "" for an update with no `rvMode`, so that case is not treated as
            // incoming floorAdjusted.
            val incomingIsFloorAdjusted = newConfig?.optString(RV_MODE_KEY) == MODE_FLOOR_ADJUSTED
            val currentIsFloorAdjusted = rvMode is TTPRvMode.FloorAdjusted
            if (incomingIsFloorAdjusted || currentIsFloorAdjusted) {
                Log.d(TAG, "onRemoteConfigUpdate: mid-session, FloorAdjusted involved (currentIsFloorAdjusted=$currentIsFloorAdjusted, incomingIsFloorAdjusted=$incomingIsFloorAdjusted), keeping current mode = ${getDescription()}")
                return
            }
        }

        // Without an `rvMode` in the new config, the mode is taken from the stored config.
        if (newConfig == null || !newConfig.has(RV_MODE_KEY)) {
            selectModeFromConfig()
            return
        }

        // Waterfall tries the new config, then the stored config, then single caching.
        // FloorAdjusted and dynamic fall back to the stored config when their parameters are
        // missing or the JS file declares a different mode.
        when (newConfig.optString(RV_MODE_KEY)) {
            MODE_WATERFALL -> {
                val newArray = getWaterfall(newConfig)
                // getWaterfall already returns null for an empty list, so a non-null result here
                // always has at least one entry.
                val preFilledMap = newArray?.takeIf { it.isNotEmpty() }?.let { TTPRvMode.Waterfall(it, admobKey) }
                if (preFilledMap != null) {
                    Log.d("TTPRewardedAdsServiceImpl", "onRemoteConfigUpdate: onRemoteConfigUpdateHandleWaterfall")
                    Log.d(TAG, "onRemoteConfigUpdate: waterfallArray = ${preFilledMap.waterfallArray.joinToString(",")}")
                    rvMode = preFilledMap
                    waterfallList = preFilledMap.waterfallArray
                } else {
                    // The stored waterfall is reused only when the stored config's own `rvMode` is
                    // also waterfall. Otherwise this goes straight to single caching.
                    val oldArray = if (remoteConfig.optString(RV_MODE_KEY) == MODE_WATERFALL) getWaterfall(remoteConfig) else null
                    val oldPreFilled = oldArray?.takeIf { it.isNotEmpty() }?.let { TTPRvMode.Waterfall(it, admobKey) }
                    if (oldPreFilled != null) {
                        Log.d("TTPRewardedAdsServiceImpl", "onRemoteConfigUpdate: onRemoteConfigUpdateHandleWaterfall")
                        Log.d(TAG, "onRemoteConfigUpdate: waterfallArray = ${oldPreFilled.waterfallArray.joinToString(",")}")
                        rvMode = oldPreFilled
                        waterfallList = oldPreFilled.waterfallArray
                    } else {
                        rvMode = TTPRvMode.SingleCaching(admobKey)
                        waterfallList = emptyList()
                    }
                }
            }

            MODE_PRELOAD_CACHING -> {
                // Values of 0 or less are treated as 1; values above 5 are clamped to 5
                val numOfAds = when (val v = newConfig.optInt(NUM_OF_ADS_KEY, 3)) {
                    in 1..5 -> v
                    in Int.MIN_VALUE..0 -> 1
                    else -> 5
                }
                rvMode = TTPRvMode.PreloadCaching(numOfAds, admobKey)
                waterfallList = emptyList()
            }

            MODE_FLOOR_ADJUSTED -> {
                // optString returns "" rather than null when the key is absent, and isNullOrEmpty
                // catches that case.
                val algorithmPath = newConfig.optString(DYNAMIC_FLOOR_FILE)
                val adUnitsObj = newConfig.optJSONObject(AD_UNIT_ECPM_MAP_KEY)

                if (algorithmPath.isNullOrEmpty() || adUnitsObj == null || adUnitsObj.length() == 0) {
                    // Missing parameters, fall back to standard modes
                    Log.d(TAG, "onRemoteConfigUpdate: floor adjusted parameters are missing or invalid, falling back to other modes")
                    selectModeFromConfig()
                    return
                }

                // The file's first line must declare floorAdjusted. An unreadable file returns
                // null, which also counts as a mismatch and is reported as a non-fatal error.
                val resolvedMode = extractJsMode(algorithmPath)
                if (resolvedMode != MODE_FLOOR_ADJUSTED) {
                    Log.d(TAG, "onRemoteConfigUpdate: floor adjusted js mode mismatch (file=$resolvedMode, remote=$MODE_FLOOR_ADJUSTED), falling back to build config")
                    TTPBreadCrumbs.reportNonFatalException(
                        Throwable("TTPRewardedAdsConfigParser::onRemoteConfigUpdate: floor adjusted js mode mismatch (file=$resolvedMode, remote=$MODE_FLOOR_ADJUSTED)")
                    )
                    selectModeFromConfig()
                    return
                }

                rvMode = TTPRvMode.FloorAdjusted(algorithmPath, adUnitsObj, admobKey)
            }

            MODE_DYNAMIC -> {
                // Once an update has disabled ads, dynamic is refused and the Disabled mode is
                // kept.
                if (isDisabledByConfig) {
                    Log.d(TAG, "onRemoteConfigUpdate: dynamic ignored, currently disabled")
                    return
                }

                val algorithmPath = newConfig.optString(DYNAMIC_FLOOR_FILE)
                if (algorithmPath.isNullOrEmpty()) {
                    Log.d(TAG, "onRemoteConfigUpdate: dynamic parameters are missing or invalid, falling back to other modes")
                    selectModeFromConfig()
                    return
                }

                val resolvedMode = extractJsMode(algorithmPath)
                if (resolvedMode != MODE_DYNAMIC) {
                    Log.d(TAG, "onRemoteConfigUpdate: dynamic js mode mismatch (file=$resolvedMode, remote=$MODE_DYNAMIC), falling back to build config")
                    TTPBreadCrumbs.reportNonFatalException(
                        Throwable("TTPRewardedAdsConfigParser::onRemoteConfigUpdate: dynamic js mode mismatch (file=$resolvedMode, remote=$MODE_DYNAMIC)")
                    )
                    selectModeFromConfig()
                    return
                }

                // From this point every later update takes the dynamic branch at the top, which
                // can only disable ads permanently or return unchanged.
                rvMode = TTPRvMode.Dynamic(algorithmPath, admobKey)
            }

            else -> {
                // Any other `rvMode` value ends in single caching with the current key.
                rvMode = TTPRvMode.SingleCaching(admobKey)
                waterfallList = emptyList()
            }
        }
    }

    /**
     * Reads only the stored remoteConfig and the current admobKey. Each path sets waterfallList,
     * and a mode whose parameters are invalid ends in single caching.
     */
    private fun selectModeFromConfig() {
        val preFilledMap: TTPRvMode? = when (remoteConfig.optString(RV_MODE_KEY)) {
            "waterfall" -> {
                val array = getWaterfall(remoteConfig)
                if (array != null) {
                    waterfallList = array
                    TTPRvMode.Waterfall(array, admobKey)
                } else null
            }

            MODE_PRELOAD_CACHING -> {
                // A null result would mean the stored config's mode is not preloadCaching. That
                // cannot happen in this branch, which runs only for that mode.
                val map = getPreloadCachingConfig(remoteConfig)
                if (map != null) {
                    waterfallList = emptyList()
                    map
                } else null
            }

            else -> {
                waterfallList = emptyList()
                null
            }
        }

        // If a specified mode is chosen but the parameters are missing/invalid, fall back to Default mode
        rvMode = preFilledMap ?: TTPRvMode.SingleCaching(admobKey)
    }

    /**
     * Collects the non-empty string entries of the waterfall array. For example, ["a","","b"]
     * gives [a, b]. It returns null when the key is missing, when the value is not an array, or
     * when no usable entry remains.
     */
    fun getWaterfall(obj: JSONObject): ArrayList<String>? {
        if (!obj.has(WATERFALL_ARRAY_KEY)) {
            Log.d(TAG, "getWaterfall: waterfallArray is not present")
            return null
        }

        val jsonArray = obj.optJSONArray(WATERFALL_ARRAY_KEY) ?: return null
        val list = ArrayList<String>()
        for (i in 0 until jsonArray.length()) {
            val item = jsonArray.optString(i, null)
            if (item != null && item.length > 0) {
                list.add(item)
            }
        }

        Log.d("TTPRewardedAdsServiceImpl", "getWaterfall: waterfallArray = ${list.joinToString(",")}")

        return if (list.isEmpty()) null else list
    }

    /**
     * Returns null unless `obj` itself declares preloadCaching. The clamping rule matches the
     * update branch, with 3 as the default.
     */
    private fun getPreloadCachingConfig(obj: JSONObject): TTPRvMode.PreloadCaching? {
        if (obj.optString(RV_MODE_KEY) != MODE_PRELOAD_CACHING) return null
        val numOfAds = obj.optInt(NUM_OF_ADS_KEY, 3)
        // Values of 0 or less are treated as 1; values above 5 are clamped to 5
        val validNumOfAds = when {
            numOfAds <= 0 -> 1
            numOfAds > 5 -> 5
            else -> numOfAds
        }
        return TTPRvMode.PreloadCaching(validNumOfAds, admobKey)
    }
}
