/*
 * Helpers that recognise CPE event names and turn a JSON config section into a CpeEventConfig of
 * integer thresholds and day windows. parseConfig is the entry point and returns null unless both
 * arrays yield at least one usable entry. windowFormat is the reverse of the window parsing and is
 * used when building event names.
 */
package com.caltavia.ttplugins.core.cpe

import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

fun isCPEEvent(eventName: String): Boolean {
    // The prefixes are the same as the tags of the name generators in TTPCpeEventManager.
    return eventName.startsWith("cumulative_arpu") || eventName.startsWith("reached_level") || eventName.startsWith("RV_watched_") || eventName.startsWith(
        "Inter_watched_"
    ) || eventName.startsWith("Inter_RV_watched_")
}

fun parseConfig(config: JSONObject?): CpeEventConfig? {
    if (config == null) return null
    val thresholds = parseThresholds(config.optJSONArray("thresholds")) ?: return null
    val windows = parseWindows(config.optJSONArray("windows")) ?: return null
    return CpeEventConfig(thresholds, windows)
}

fun parseThresholds(thresholdsArray: JSONArray?): List<Int>? {
    if (thresholdsArray == null) return null
    val thresholds: MutableList<Int> = ArrayList<Int>()
    for (i in 0 until thresholdsArray.length()) {
        // Entries that getInt rejects are skipped rather than failing the whole array.
        runCatching { thresholds.add(thresholdsArray.getInt(i)) }
    }
    return if (thresholds.isEmpty()) null else thresholds
}

fun parseWindows(windowsArray: JSONArray?): List<Int>? {
    if (windowsArray == null) return null
    val windows: MutableList<Int> = ArrayList<Int>()
    for (i in 0 until windowsArray.length()) {
        runCatching {
            val window = windowsArray.getString(i)
            // Only these two exact spellings map to -1; "Ltv" is neither matched here nor by the D
            // check below, so it is dropped.
            if (window == "LTV" || window == "ltv") {
                windows.add(-1)
            }
            // Example: "D7" lowercases to "d7" and loses its prefix, giving 7. "7d" becomes "7d",
            // toInt throws, and the inner runCatching drops it. Duplicates are kept.
            if (window.contains("D", true)) {
                val numericWindow = window.lowercase(Locale.ROOT).removePrefix("d")
                runCatching { windows.add(numericWindow.toInt()) }
            }
        }
    }
    return if (windows.isEmpty()) null else windows
}

fun windowFormat(day: Int): String {
    // Example: 7 gives "d7" and -1 gives "ltv".
    return if (day == -1) "ltv" else "d$day"
}
