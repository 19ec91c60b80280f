/*
 * Fetches the floor and no-floor ad unit keys from an algorithm script in one shot. fetchAdUnits
 * starts its own JS execution manager on the given path and calls getAdUnits. handleAdUnitsResult
 * then destroys that manager and parses the reply into a TTPDynamicModeAdUnitConfiguration. An
 * empty or non-JSON reply still reaches the callback, as an empty configuration.
 */
package com.caltavia.ttplugins.adproviders

import android.app.Activity
import android.util.Log
import com.caltavia.ttplugins.core.common.TTPJsExecutionManager
import com.caltavia.ttplugins.core.floorAdjusted.TTPDynamicModeAdUnitConfiguration
import org.json.JSONObject

/**
 * One-shot helper that fetches the ad-unit configuration from the algorithm
 * script via the JS "getAdUnits" function. The JS execution manager is
 * destroyed once the result arrives.
 */
object AdUnitFetcher {

    fun fetchAdUnits(
        activity: Activity,
        algorithmPath: String,
        callback: ConfigResumeCallback,
    ) {
        Log.d("TTPDynamicModeCoordinatorImpl", "fetchAdUnits algorithmPath=$algorithmPath")

        // Owned by this fetch alone; handleAdUnitsResult destroys it when the reply arrives.
        val jsExecutionManager = TTPJsExecutionManager()
        jsExecutionManager.initialize(activity, algorithmPath, 1)

        jsExecutionManager.call("getAdUnits", emptyList()) { jsResult: String ->
            handleAdUnitsResult(jsExecutionManager, callback, jsResult)
        }
    }

    fun handleAdUnitsResult(
        jsExecutionManager: TTPJsExecutionManager,
        callback: (TTPDynamicModeAdUnitConfiguration) -> Unit,
        jsResult: String
    ) {
        // Destroyed before any parsing so the manager is released on every path, including both
        // early returns.
        jsExecutionManager.destroy()

        if (jsResult.isEmpty()) {
            Log.d("TTPDynamicModeCoordinatorImpl", "fetchAdUnits: JS returned empty result")
            callback(TTPDynamicModeAdUnitConfiguration(emptyList(), null))
            return
        }

        val root = runCatching { JSONObject(jsResult) }.getOrNull()
        if (root == null) {
            Log.d("TTPDynamicModeCoordinatorImpl", "fetchAdUnits: JS returned invalid JSON")
            callback(TTPDynamicModeAdUnitConfiguration(emptyList(), null))
            return
        }

        val floorArray = root.optJSONArray("floorAdUnits")
        // Empty entries are dropped, e.g. ["a", "", "b"] gives [a, b]; a missing or non-array
        // floorAdUnits gives an empty list.
        val floorAdUnits = if (floorArray != null) {
            (0 until floorArray.length()).mapNotNull { i ->
                floorArray.optString(i).takeIf { it.isNotEmpty() }
            }
        } else emptyList()

        // A missing key, a JSON null and an empty string all give null.
        val noFloorAdUnit =
            if (root.isNull("noFloorAdUnit")) null
            else root.optString("noFloorAdUnit").takeIf { it.isNotEmpty() }

        Log.d("TTPDynamicModeCoordinatorImpl", "fetchAdUnits: floorAdUnits=$floorAdUnits, noFloorAdUnit=$noFloorAdUnit")
        callback(TTPDynamicModeAdUnitConfiguration(floorAdUnits, noFloorAdUnit))
    }
}
