/*
 * Decides which interstitial loading mode to use and which AdMob key goes with it, first from the
 * build-time "interstitials" configuration and then on each remote config update. The constructor
 * takes the configuration and the session manager from the service map and sets an initial mode.
 * After that, onRemoteConfigUpdate reads the key, the disable flag and the requested mode from the
 * remote JSON, and falls back to the build configuration through resolveMode when remote values
 * are missing or unusable. Two private flags track disabling: permanentlyDisabled stops all later
 * updates, while disabled only blocks a later switch into dynamic mode. The last seen session
 * number limits floor adjusted changes to the start of a session, and floor adjusted and dynamic
 * modes are accepted only when their js algorithm file declares the same mode on its first line.
 */
package com.caltavia.ttplugins.interstitials

import android.util.Log
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.TTPSessionMgr
import com.caltavia.ttplugins.core.common.TTPBreadCrumbs
import com.caltavia.ttplugins.core.common.TTPConfiguration
import com.caltavia.ttplugins.core.enums.TTPInterMode
import java.io.File
import org.json.JSONObject

internal class InterstitialsConfigParser(serviceMap: TTPServiceManager.ServiceMap) {
    /**
     * Both services are looked up once at construction, and every later read of the build
     * configuration goes through this same reference.
     */
    private val configuration: JSONObject = serviceMap.getService(TTPConfiguration::class.java).getConfiguration(CONFIG_NAME)
    /**
     * Stays empty until a non-empty key is found; it can be read from outside but is changed only
     * here, from the build configuration or from a remote update.
     */
    var adMobKey: String = ""
        private set
    /**
     * Holds the ad unit list of the current waterfall mode; most branches that leave waterfall
     * mode reset it to empty.
     */
    var waterfallKeys: List<String> = emptyList()
        private set
    var mode: TTPInterMode = TTPInterMode.Disabled
        private set
    /**
     * Set when a remote update disables ads or carries no usable key. Nothing in this class clears
     * it, so from then on every remote request for dynamic mode is ignored, though other modes can
     * still be chosen.
     */
    private var disabled = false
    /**
     * Set only when dynamic mode is disabled remotely; once true, onRemoteConfigUpdate returns at
     * once and the mode stays Disabled.
     */
    private var permanentlyDisabled = false
    private val sessionManager: TTPSessionMgr = serviceMap.getService(TTPSessionMgr::class.java)
    /**
     * Starts at -1, so the first update that reaches the session check counts as a new session
     * unless the session manager reports -1.
     */
    private var lastSessionNumber: Long = -1

    init {
        val key = configuration.optString(KEY_ADMOB_INT, "")
        // With no build key the mode stays Disabled and resolveMode is skipped, so a build
        // configuration without a key picks no mode here.
        if (key.isNotEmpty()) {
            adMobKey = key
            mode = TTPInterMode.SingleCaching(adMobKey)
            waterfallKeys = emptyList()
        }

        // This is true whenever a key was found above; resolveMode may then replace single caching
        // with the build's waterfall or preload mode.
        if (mode is TTPInterMode.SingleCaching) {
            resolveMode()
        }
    }

    private fun refreshAdMobKey() {
        adMobKey = configuration.optString(KEY_ADMOB_INT, "")
    }

    /**
     * The literal "disable" counts the same as a missing key, here and in the dynamic branch of
     * onRemoteConfigUpdate.
     */
    private val isAdKeyValid: Boolean
        get() = adMobKey != "disable" && adMobKey.isNotEmpty()

    /**
     * Returns null rather than an empty list when the key is absent, is not an array, or holds
     * only empty entries, so callers test only for null. Empty strings are dropped; for example
     * ["a","","b"] gives [a, b].
     */
    private fun getWaterfall(json: JSONObject): ArrayList<String>? {
        if (!json.has(KEY_WATERFALL_ARRAY)) {
            Log.d(TAG, "getWaterfall: waterfallArray is not present")
            return null
        }
        val waterfallJsonArray = json.optJSONArray(KEY_WATERFALL_ARRAY) ?: return null
        val result = ArrayList<String>()
        for (i in 0 until waterfallJsonArray.length()) {
            val value = waterfallJsonArray.optString(i, null)
            if (value != null && value.isNotEmpty()) {
                result.add(value)
            }
        }
        Log.d(TAG, "getWaterfall: waterfallArray = ${result.joinToString(",")}")
        return if (result.isEmpty()) null else result
    }

    // Picks the mode from the build configuration.
    private fun resolveMode() {
        // optString returns an empty string for a missing mode, which falls through to the single
        // caching branch.
        val modeString = configuration.optString(KEY_MODE)
        mode = when (modeString) {
            KEY_MODE_WATERFALL -> {
                val array = getWaterfall(configuration)
                if (array != null) {
                    waterfallKeys = array
                    TTPInterMode.Waterfall(array)
                } else {
                    // A waterfall mode without a usable array falls back to single caching with
                    // the current key.
                    TTPInterMode.SingleCaching(adMobKey)
                }
            }
            KEY_MODE_PRELOAD -> {
                val num = if (configuration.optString(KEY_MODE) == KEY_MODE_PRELOAD) {
                    // The ad count defaults to 3 and is clamped into 1..5; for example 0 becomes 1
                    // and 8 becomes 5.
                    val value = configuration.optInt(KEY_ADMOB_PRELOAD_INTER_NUM_OF_ADS, 3)
                    if (value <= 0) 1
                    else if (value > 5) 5
                    else value
                } else null

                if (num != null) {
                    waterfallKeys = emptyList()
                    TTPInterMode.PreloadCaching(num, adMobKey)
                }
                else TTPInterMode.SingleCaching(adMobKey)
            }
            else -> {
                waterfallKeys = emptyList()
                TTPInterMode.SingleCaching(adMobKey)
            }
        }
    }

    fun onRemoteConfigUpdate(newConfig: JSONObject?) {
        if (permanentlyDisabled) return

        // While dynamic mode is active, an update can only turn it off for good. The key and mode
        // are otherwise left unchanged, so no other mode can replace dynamic.
        if (mode is TTPInterMode.Dynamic) {
            val adsDisabled = newConfig?.optBoolean(KEY_ADS_DISABLED, false) ?: false
            val keyFromRemote = if (newConfig?.has(KEY_ADMOB_INT) == true) {
                newConfig.optString(KEY_ADMOB_INT, adMobKey)
            } else adMobKey
            if (keyFromRemote == "disable" || keyFromRemote.isEmpty() || adsDisabled ) {
                Log.d(TAG, "onRemoteConfigUpdate: dynamic -> permanently disabled")
                mode = TTPInterMode.Disabled
                permanentlyDisabled = true
                return
            }
            return
        }

        // A remote key wins; otherwise the key is read again from the build configuration, which
        // replaces any key set by an earlier remote update.
        if (newConfig != null) {
            if (newConfig.has(KEY_ADMOB_INT)) {
                adMobKey = newConfig.optString(KEY_ADMOB_INT, adMobKey)
            } else {
                refreshAdMobKey()
            }
        } else {
            refreshAdMobKey()
        }

        val adsDisabledFlag = newConfig?.optBoolean(KEY_ADS_DISABLED, false) ?: false
        // A missing or "disable" key, or disableAds set to true, disables interstitials before any
        // session or mode check runs.
        if (!isAdKeyValid || adsDisabledFlag) {
            mode = TTPInterMode.Disabled
            disabled = true
            waterfallKeys = emptyList()
            return
        }

        // The session number is recorded only by updates that get past the disable check, so
        // disabling updates do not count when detecting a new session.
        val currentSession = sessionManager.getSessionNumber()
        val isNewSession = currentSession != lastSessionNumber
        lastSessionNumber = currentSession
        Log.d(TAG, "onRemoteConfigUpdate: isNewSession=$isNewSession, sessionNumber=$currentSession")

        // A floor adjusted mode is only switched into or out of at the start of a session.
        if (!isNewSession) {
            val incomingIsFloorAdjusted = newConfig?.optString(KEY_MODE) == KEY_MODE_FLOOR_ADJUSTED
            val currentIsFloorAdjusted  = mode is TTPInterMode.FloorAdjusted

            // At this point adMobKey may already hold the new remote key, while the kept mode
            // still carries the key it was built with.
            if (incomingIsFloorAdjusted || currentIsFloorAdjusted) {
                Log.d(TAG, "onRemoteConfigUpdate: mid-session, FloorAdjusted involved " +
                        "(currentIsFloorAdjusted=$currentIsFloorAdjusted, incomingIsFloorAdjusted=$incomingIsFloorAdjusted), " +
                        "keeping current mode = ${describeMode()}")
                return
            }
        }

        // When no mode is requested, the build configuration decides, using the key chosen above.
        if (newConfig == null || !newConfig.has(KEY_MODE)) {
            resolveMode()
            return
        }

        when (newConfig.optString(KEY_MODE)) {
            KEY_MODE_WATERFALL -> {
                val array = getWaterfall(newConfig)
                when {
                    array != null -> {
                        Log.d("TTPInterstitialImpl", "onRemoteConfigUpdate: onRemoteConfigUpdateHandleWaterfall")
                        Log.d("TTPInterstitialImpl", "onRemoteConfigUpdate: waterfallArray = ${array.joinToString(",")}")
                        mode = TTPInterMode.Waterfall(array)
                        waterfallKeys = array
                    }
                    // A remote waterfall request without a usable array falls back to the build's
                    // waterfall list, but only when the build mode is also waterfall.
                    configuration.optString(KEY_MODE) == KEY_MODE_WATERFALL -> {
                        val buildArray = getWaterfall(configuration)
                        if (buildArray != null) {
                            Log.d("TTPInterstitialImpl", "onRemoteConfigUpdate: onRemoteConfigUpdateHandleWaterfall")
                            Log.d("TTPInterstitialImpl", "onRemoteConfigUpdate: waterfallArray = ${buildArray.joinToString(",")}")
                            mode = TTPInterMode.Waterfall(buildArray)
                            waterfallKeys = buildArray
                        } else {
                            mode = TTPInterMode.SingleCaching(adMobKey)
                            waterfallKeys = emptyList()
                        }
                    }
                    else -> {
                        mode = TTPInterMode.SingleCaching(adMobKey)
                        waterfallKeys = emptyList()
                    }
                }
            }
            KEY_MODE_FLOOR_ADJUSTED -> {
                // The path value is stored under a key that itself looks like a file name;
                // extractJsMode opens the value as a file path.
                val algorithmfile = newConfig.optString(KEY_ALGORITHM_FILE_NAME)
                val adUnitEcpmMapInter = newConfig.optJSONObject(KEY_AD_UNIT_ECPM_MAP_INTER)
                // Both the path and a non-empty ad unit map are required; without them the build
                // configuration decides the mode.
                if (algorithmfile.isNullOrEmpty() || adUnitEcpmMapInter == null || adUnitEcpmMapInter.length() == 0) {
                    Log.d(TAG, "onRemoteConfigUpdate: floor adjusted parameters are missing or invalid, falling back to other modes")
                    resolveMode()
                } else {
                    val jsMode = extractJsMode(algorithmfile)
                    // The js file must declare the same mode on its first line. An unreadable file
                    // gives null and so counts as a mismatch, which is reported as a non-fatal
                    // exception.
                    if (jsMode != KEY_MODE_FLOOR_ADJUSTED) {
                        Log.d(TAG, "onRemoteConfigUpdate: floor adjusted js mode mismatch (file=$jsMode, remote=$KEY_MODE_FLOOR_ADJUSTED), falling back to build config")
                        TTPBreadCrumbs.reportNonFatalException(Throwable("TTPInterstitialsConfigParser::onRemoteConfigUpdate: floor adjusted js mode mismatch (file=$jsMode, remote=$KEY_MODE_FLOOR_ADJUSTED)"))
                        resolveMode()
                    } else {
                        mode = TTPInterMode.FloorAdjusted(algorithmfile, adUnitEcpmMapInter, adMobKey)
                    }
                }
            }
            KEY_MODE_DYNAMIC -> {
                // Once an update has disabled ads, dynamic requests leave the current mode
                // unchanged.
                if (disabled) {
                    Log.d(TAG, "onRemoteConfigUpdate: dynamic ignored, currently disabled")
                    return
                }
                val algorithmfile = newConfig.optString(KEY_ALGORITHM_FILE_NAME)
                if (algorithmfile.isNullOrEmpty()) {
                    Log.d(TAG, "onRemoteConfigUpdate: dynamic parameters are missing or invalid, falling back to other modes")
                    resolveMode()
                } else {
                    val jsMode = extractJsMode(algorithmfile)
                    if (jsMode != KEY_MODE_DYNAMIC) {
                        Log.d(TAG, "onRemoteConfigUpdate: dynamic js mode mismatch (file=$jsMode, remote=$KEY_MODE_DYNAMIC), falling back to build config")
                        TTPBreadCrumbs.reportNonFatalException(Throwable("TTPInterstitialsConfigParser::onRemoteConfigUpdate: dynamic js mode mismatch (file=$jsMode, remote=$KEY_MODE_DYNAMIC)"))
                        resolveMode()
                    } else {
                        // After entering dynamic mode, later updates take the early dynamic branch
                        // and can only disable it.
                        mode = TTPInterMode.Dynamic(algorithmfile, adMobKey)
                    }
                }
            }
            KEY_MODE_PRELOAD -> {
                // This uses the same clamp as the build path: the count defaults to 3 and is kept
                // within 1..5.
                val num = newConfig.optInt(KEY_ADMOB_PRELOAD_INTER_NUM_OF_ADS, 3)
                val clamped = if (num <= 0) 1 else if (num > 5) 5 else num
                mode = TTPInterMode.PreloadCaching(clamped, adMobKey)
                waterfallKeys = emptyList()
            }
            else -> {
                mode = TTPInterMode.SingleCaching(adMobKey)
                waterfallKeys = emptyList()
            }
        }
    }

    fun describeMode(): String {
        // The explicit casts are needed because mode is a mutable property, which Kotlin will not
        // smart cast.
        return when (mode) {
            is TTPInterMode.Disabled        -> "disabled"
            is TTPInterMode.SingleCaching   -> "singleCaching with key: ${(mode as TTPInterMode.SingleCaching).key}"
            is TTPInterMode.Waterfall       -> "waterfall with: ${(mode as TTPInterMode.Waterfall).waterfallArray}"
            is TTPInterMode.PreloadCaching  -> "preloadCaching with key: ${(mode as TTPInterMode.PreloadCaching).key} and numOfAds: ${(mode as TTPInterMode.PreloadCaching).numOfAds}"
            is TTPInterMode.FloorAdjusted   -> "floorAdjusted with path = ${(mode as TTPInterMode.FloorAdjusted).algorithmPath}, adUnitsMap = ${(mode as TTPInterMode.FloorAdjusted).adUnitIds}"
            is TTPInterMode.Dynamic         -> "dynamic with path = ${(mode as TTPInterMode.Dynamic).algorithmPath}"
        }
    }

    private companion object {
        val TAG: String = InterstitialsConfigParser::class.java.simpleName
        const val CONFIG_NAME = "interstitials"
        const val KEY_ADMOB_INT = "interstitialsAdMobKey"
        const val KEY_MODE = "interMode"
        const val KEY_MODE_WATERFALL = "waterfall"
        const val KEY_MODE_PRELOAD = "preloadCaching"
        const val KEY_MODE_FLOOR_ADJUSTED = "floorAdjusted"
        const val KEY_WATERFALL_ARRAY = "interstitialWaterfall"
        const val KEY_MODE_DYNAMIC = "dynamic"
        const val KEY_ADS_DISABLED = "disableAds"
        const val KEY_ADMOB_PRELOAD_INTER_NUM_OF_ADS = "admobInterPreloadNumOfAds"
        const val KEY_ALGORITHM_FILE_NAME = "fileConfig_dynamicFloor_inter.js"
        const val KEY_AD_UNIT_ECPM_MAP_INTER = "adUnitEcpmMapInter"
        // Matches a line such as: const mode = "dynamic"
        val JS_MODE_REGEX = Regex("""const\s+mode\s*=\s*["']([^"']+)["']""")

        // Reads the mode declared on the first line of the algorithm js file.
        fun extractJsMode(file: String): String? {
            return try {
                // Only the first line is read. An empty file returns null, and any exception, such
                // as a missing file, is logged and also returns null.
                File(file).bufferedReader().use { reader ->
                    val firstLine = reader.readLine() ?: return null
                    // The first capture group is the quoted mode; for example, const mode =
                    // 'dynamic' yields dynamic.
                    JS_MODE_REGEX.find(firstLine)?.groupValues?.get(1)
                }
            } catch (e: Exception) {
                Log.d(TAG, "extractJsMode: failed to read js file '$file': ${e.message}")
                null
            }
        }
    }
}
