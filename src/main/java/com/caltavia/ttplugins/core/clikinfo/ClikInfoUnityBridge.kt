/*
 * Declares the calls the Unity side uses to read and restore saved usage data, query ad and
 * start-time statistics, and pass user properties on.
 */
package com.caltavia.ttplugins.core.clikinfo

import org.json.JSONException

interface ClikInfoUnityBridge {
    fun getAvgRvsWatchedInActiveDays(): Float

    @Throws(JSONException::class)
    fun getSavableCLIKInfo(): String

    fun getTimeSinceFirstAppStart(): Int

    fun getTimeSincePreviousAppStart(): Int

    fun getTotalRvsWatchedCount(timeInHours: Long): Int

    fun getUserPropertiesJSON(): String

    fun restoreUserProperties(
        accountId: String,
        propertiesJson: String,
    )

    fun setSavableCLIKInfo(jsonData: String)
}
