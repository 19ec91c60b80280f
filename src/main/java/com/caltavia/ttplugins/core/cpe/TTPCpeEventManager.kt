/*
 * Turns game progress values (cumulative ARPU in cents, level, rewarded and interstitial watch
 * counts) into one-time CPE events sent to AppsFlyer and Firebase analytics. Thresholds and
 * windows for each category are read from "cpe_configs" inside the "additionalConfig"
 * configuration at construction. The storage, time and sending services are filled in later by a
 * setup listener. Each setter hands its value to logCPEEvent, which pairs every met threshold with
 * every window still open by days since install and builds names through a per-category generator.
 * Each name is sent only once and remembered by a boolean in local storage.
 */
package com.caltavia.ttplugins.core.cpe

import android.util.Log
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.common.TTPConfiguration
import com.caltavia.ttplugins.core.common.TTPGameTimeManager
import com.caltavia.ttplugins.core.common.TTPLocalStorage
import com.caltavia.ttplugins.core.interfaces.Analytics
import com.caltavia.ttplugins.core.interfaces.AppsFlyer
import com.caltavia.ttplugins.core.interfaces.CpeEventManager
import org.json.JSONObject

class TTPCpeEventManager(serviceMap: TTPServiceManager.ServiceMap) : CpeEventManager {
    /**
     * These four stay null until the setup listener in init runs. Before then, no event is stored
     * as sent and no event is sent.
     */
    private var localStorage: TTPLocalStorage? = null
    private var gameTimeManager: TTPGameTimeManager? = null
    private var mmp: AppsFlyer? = null
    private var analytics: Analytics? = null
    /**
     * Example: threshold 500 and window 7 give "cumulative_arpu500_d7". The threshold is joined to
     * the prefix with no separator.
     */
    private val arpuCpeEventNameGenerator: CPEEventNameGenerator = object : CPEEventNameGenerator {
        override fun getEventName(threshold: Int, window: Int): String {
            return "cumulative_arpu" + threshold + "_" + windowFormat(window)
        }

        override fun getEventTag(): String {
            return "cumulative_arpu"
        }
    }
    /**
     * Example: threshold 10 and window -1 give "reached_level10_ltv".
     */
    private val levelCpeEventNameGenerator: CPEEventNameGenerator = object : CPEEventNameGenerator {
        override fun getEventName(threshold: Int, window: Int): String {
            return "reached_level" + threshold + "_" + windowFormat(window)
        }

        override fun getEventTag(): String {
            return "reached_level"
        }
    }
    /**
     * Example: threshold 5 and window 3 give "RV_watched_5_d3", because the tag already ends in an
     * underscore.
     */
    private val rvWatchedCpeEventNameGenerator: CPEEventNameGenerator =
        object : CPEEventNameGenerator {
            override fun getEventName(threshold: Int, window: Int): String {
                return "RV_watched_" + threshold + "_" + windowFormat(window)
            }

            override fun getEventTag(): String {
                return "RV_watched_"
            }
        }
    private val interWatchedCpeEventNameGenerator: CPEEventNameGenerator =
        object : CPEEventNameGenerator {
            override fun getEventName(threshold: Int, window: Int): String {
                return "Inter_watched_" + threshold + "_" + windowFormat(window)
            }

            override fun getEventTag(): String {
                return "Inter_watched_"
            }
        }
    private val interRvWatchedCpeEventNameGenerator: CPEEventNameGenerator =
        object : CPEEventNameGenerator {
            override fun getEventName(threshold: Int, window: Int): String {
                return "Inter_RV_watched_" + threshold + "_" + windowFormat(window)
            }

            override fun getEventTag(): String {
                return "Inter_RV_watched_"
            }
        }
    /**
     * Each config stays null when its section is absent or unparseable, and its setter then only
     * logs an error.
     */
    private var arpuConfig: CpeEventConfig? = null
    private var levelConfig: CpeEventConfig? = null
    private var rvWatchedConfig: CpeEventConfig? = null
    private var interWatchedConfig: CpeEventConfig? = null
    private var interRvWatchedConfig: CpeEventConfig? = null

    init {
        val serviceManager = serviceMap.getService(TTPServiceManager::class.java)
        // Service lookups are deferred to setup; only configuration is read eagerly below.
        serviceManager.addSetupListener {
            localStorage = it.getService(TTPLocalStorage::class.java)
            gameTimeManager = it.getService(TTPGameTimeManager::class.java)
            mmp = it.getService(AppsFlyer::class.java)
            analytics = it.getService(Analytics::class.java)
        }
        val configuration = serviceMap.getService(TTPConfiguration::class.java)
        val additionalConfig = configuration.getConfiguration("additionalConfig")
        val cpeConfigs = additionalConfig.optJSONObject("cpe_configs")
        if (cpeConfigs != null) {
            // The keys here ("arpu", "level", "rvWatched", …) differ from the event-name prefixes
            // the generators produce.
            arpuConfig = parseConfig(cpeConfigs.optJSONObject("arpu"))
            levelConfig = parseConfig(cpeConfigs.optJSONObject("level"))
            rvWatchedConfig = parseConfig(cpeConfigs.optJSONObject("rvWatched"))
            interWatchedConfig = parseConfig(cpeConfigs.optJSONObject("interWatched"))
            interRvWatchedConfig = parseConfig(cpeConfigs.optJSONObject("interRvWatched"))
        }
    }

    /**
     * The event name itself is the storage key. With no storage yet, every event counts as not
     * sent.
     */
    private fun eventAlreadySent(eventName: String): Boolean {
        return localStorage?.getBoolean(eventName, false) ?: false
    }

    /**
     * Used only in the debug log. Example: 30 hours since install is 108000000 ms; 108000000 /
     * 86400000 = 1, plus 1 gives day 2. Missing time data counts as day 1.
     */
    private fun getCurrentTimeWindow(): Int {
        return ((gameTimeManager?.millisSinceInstall() ?: 0L) / DAY_MILLIS + 1).toInt()
    }

    private fun isInside(window: Int): Boolean {
        // Valid for LTV
        if (window == -1) return true
        // A missing time manager is treated as zero time since install, so every window counts as
        // open.
        val millisSinceInstall = gameTimeManager?.millisSinceInstall() ?: 0L
        // Valid for 0 window for anytime in 0 - 24 hours range
        if (window == 0 && millisSinceInstall <= DAY_MILLIS) return true
        // Valid while the current (1-based) day since install has not passed the window
        return window >= (millisSinceInstall / DAY_MILLIS + 1).toInt()
    }

    /**
     * Sends one event per met threshold and open window. Example: thresholds [100, 500], windows
     * [3, -1] and value 600 on day 2 give cumulative_arpu100_d3, cumulative_arpu100_ltv,
     * cumulative_arpu500_d3 and cumulative_arpu500_ltv. Calling again with the same or a higher
     * value re-checks these names and skips the ones already stored.
     */
    private fun logCPEEvent(
        eventConfig: CpeEventConfig?,
        value: Int,
        nameGenerator: CPEEventNameGenerator
    ) {
        if (eventConfig == null) return

        Log.d(
            TAG,
            "logCPEEvent: try log event: " + nameGenerator.getEventTag() +
                    "; value:" + value +
                    "; event windows: " + eventConfig.windows +
                    "; event thresholds: " + eventConfig.thresholds +
                    "; current timeframe: " + getCurrentTimeWindow()
        )


        for (threshold in eventConfig.thresholds) {
            // The value is compared with each threshold as-is, so callers pass running totals, not
            // increments.
            if (value >= threshold) {
                Log.d(TAG, "logCPEEvent: threshold match for: $threshold")
                for (window in eventConfig.windows) {
                    // Validate if we are in the window range
                    if (!isInside(window)) continue
                    Log.d(TAG, "logCPEEvent: threshold = " + threshold + ", window match for: " + window)
                    logCpeEventIfNotLoggedYet(
                        nameGenerator.getEventName(
                            threshold,
                            window
                        )
                    )
                }
            }
        }
    }

    /**
     * The sent flag is written only after both sends are attempted. Without local storage nothing
     * is recorded, so the same name is tried again on later calls.
     */
    private fun logCpeEventIfNotLoggedYet(eventName: String) {

        if (!eventAlreadySent(eventName)) {
            Log.d(
                TAG,
                "logCPEEvent: logging CPE event: $eventName"
            )

            mmp?.logCpeEvent(eventName)
            analytics?.logEvent(Analytics.ANALYTICS_TARGET_FIREBASE, eventName, JSONObject(), false)
            localStorage?.setBoolean(eventName, true)
        } else {
            Log.w(TAG, "logCPEEvent: event $eventName already logged.")
        }
    }

    /**
     * ARPU thresholds are compared with the value in cents. Example: threshold 500 matches once
     * arpuInCents reaches 500.
     */
    override fun setArpu(arpuInCents: Int) {
        Log.d(TAG, "setArpu: $arpuInCents")
        if (arpuConfig != null) {
            logCPEEvent(arpuConfig, arpuInCents, arpuCpeEventNameGenerator)
        } else {
            Log.e(TAG, "setArpu: arpu event not configured!")
        }
    }

    /**
     * Uses the same flow as setArpu, with the interRvWatched config and the Inter_RV_watched_ name
     * generator.
     */
    override fun setInterRvWatchedCount(interRvWatchCount: Int) {
        Log.d(TAG, "setInterRvWatchedCount: $interRvWatchCount")
        if (interRvWatchedConfig != null) {
            logCPEEvent(
                interRvWatchedConfig,
                interRvWatchCount,
                interRvWatchedCpeEventNameGenerator
            )
        } else {
            Log.e(TAG, "setInterRvWatchedCount: Inter_RV_watched event not configured!")
        }
    }

    /**
     * Uses the same flow, with the interWatched config and the Inter_watched_ names.
     */
    override fun setInterWatchedCount(interWatchCount: Int) {
        Log.d(TAG, "setInterWatchedCount: $interWatchCount")
        if (interWatchedConfig != null) {
            logCPEEvent(interWatchedConfig, interWatchCount, interWatchedCpeEventNameGenerator)
        } else {
            Log.e(TAG, "setInterWatchedCount: Inter_watched event not configured!")
        }
    }

    /**
     * Uses the same flow, with the level config; the level reached is compared against the
     * thresholds.
     */
    override fun setLevel(level: Int) {
        Log.d(TAG, "setLevel: $level")
        if (levelConfig != null) {
            logCPEEvent(levelConfig, level, levelCpeEventNameGenerator)
        } else {
            Log.e(TAG, "setLevel: level event not configured!")
        }
    }

    /**
     * Uses the same flow, with the rvWatched config and the RV_watched_ names.
     */
    override fun setRvWatchedCount(rvWatchCount: Int) {
        Log.d(TAG, "setRvWatchedCount: $rvWatchCount")
        if (rvWatchedConfig != null) {
            logCPEEvent(rvWatchedConfig, rvWatchCount, rvWatchedCpeEventNameGenerator)
        } else {
            Log.e(TAG, "setRvWatchedCount: RV_watched event not configured!")
        }
    }

    /**
     * Each category supplies one implementation. getEventName builds the stored and sent name,
     * while getEventTag is used only in debug logging.
     */
    private interface CPEEventNameGenerator {
        fun getEventName(threshold: Int, window: Int): String

        fun getEventTag(): String
    }

    companion object {
        const val TAG = "TTPCpeEventManager"
        /**
         * This is 24 × 60 × 60 × 1000, one day in milliseconds, and it is the unit for every
         * window and day calculation above.
         */
        const val DAY_MILLIS: Long = 86400000L
    }
}
