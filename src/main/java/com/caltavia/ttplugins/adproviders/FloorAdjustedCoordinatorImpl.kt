/*
 * Drives floor-adjusted decisions for ad type 1. Each call to next loads that type's ad history
 * and sends it, with mode floor_adjusted, to the JS decide function. It hands back the decision
 * JSON, or null once the reply names no ad unit. On construction and on every updateConfig it also
 * calls the script's getAdUnits and checks that each returned floor key is present in
 * adUnitEcpmMap, reporting missing keys to analytics. The companion helpers take the coordinator
 * explicitly to reach the base class's jsExecutionManager, adUnitEcpmMap and adsCollector.
 */
package com.caltavia.ttplugins.adproviders

import android.app.Activity
import android.util.Log
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.floorAdjusted.TTPAdHistoryCollector
import com.caltavia.ttplugins.core.floorAdjusted.TTPFloorAdjustedConfiguration
import com.caltavia.ttplugins.core.floorAdjusted.TTPFloorAdjustedCoordinator
import com.caltavia.ttplugins.core.interfaces.Analytics
import org.json.JSONObject

/**
 * The ad type passed to the base builder is fixed at 1; adType then drives the history lookup and
 * the analytics label.
 */
class FloorAdjustedCoordinatorImpl(
    serviceMap: TTPServiceManager.ServiceMap,
    configuration: TTPFloorAdjustedConfiguration,
    adsCollector: TTPAdHistoryCollector,
    activity: Activity
) : BaseAdRequestBuilder(
    serviceMap,
    configuration,
    adsCollector,
    activity,
    1
),
    TTPFloorAdjustedCoordinator {

    /**
     * May be null, in which case validateFloorKeys still logs mismatches but sends no event.
     */
    private val analytics = serviceMap.getService(Analytics::class.java)

    /**
     * Starts the first key check during construction; its result arrives later through the JS
     * callback.
     */
    init {
        loadAdUnits()
    }

    private fun loadAdUnits() {
        requestAdUnits { floorAdUnits ->
            validateFloorKeys(floorAdUnits)
        }
    }

    /**
     * Calls the algorithm's `getAdUnits()` function and passes the parsed
     * `floorAdUnits` keys to [callback].
     */
    private fun requestAdUnits(callback: (floorAdUnits: List<String>) -> Unit) {
        jsExecutionManager.call("getAdUnits", emptyList()) { jsResult ->
            handleAdUnitsResponse(callback, this, jsResult)
        }
    }

    /**
     * Cross-checks the floor ad unit keys against the eCPM map. Missing keys
     * are logged and reported to analytics.
     */
    private fun validateFloorKeys(floorAdUnits: List<String>) {
        // An empty list also arrives when getAdUnits failed or returned nothing, so a failed fetch
        // reports no mismatch.
        if (floorAdUnits.isEmpty()) return
        // E.g. floor keys [a, b, c] with only a in the map give missingKeys [b, c], sent as "b,c".
        val missingKeys = floorAdUnits.filterNot { adUnitEcpmMap.has(it) }
        if (missingKeys.isEmpty()) {
            Log.d(
                "TTPFloorAdjustedCoordinatorImpl",
                "validateFloorKeys: all ${floorAdUnits.size} floor ad units present in eCPM map"
            )
            return
        }

        val adTypeName = TTPAdProviderUtils.adShowAdType(adType)
        Log.d(
            "TTPFloorAdjustedCoordinatorImpl",
            "validateFloorKeys: floor ad units missing from eCPM map for $adTypeName: $missingKeys"
        )

        val payload = JSONObject().apply {
            put("adType", adTypeName)
            put("mismatchedKeys", missingKeys.joinToString(","))
        }
        analytics?.logEvent(
            Analytics.ANALYTICS_TARGET_FIREBASE,
            "floorKeyMismatched",
            payload,
            false,
            true
        )
    }

    override fun updateConfig(config: TTPFloorAdjustedConfiguration) {
        Log.d(
            "TTPFloorAdjustedCoordinatorImpl",
            "updateConfig: algorithmPath=${config.algorithmPath} adUnitsEcpmMap=${config.adUnitsEcpmMap}"
        )
        // Replaced before loadAdUnits so validation compares the new keys against the new map.
        adUnitEcpmMap = config.adUnitsEcpmMap
        // Re-initialized with the new algorithm path before getAdUnits is called again.
        jsExecutionManager.initialize(activity, config.algorithmPath, 1)
        loadAdUnits()
    }

    /**
     * Each call yields one decision; null tells the caller there is no further ad unit to try.
     */
    override fun next(callback: (decision: JSONObject?) -> Unit) {
        Log.d("TTPFloorAdjustedCoordinatorImpl", "next: requesting history for type=$adType")
        adsCollector.getByAdType(adType) { history ->
            requestNextDecision(this, callback, history)
        }
    }

    companion object {

        private fun requestNextDecision(
            coordinator: FloorAdjustedCoordinatorImpl,
            callback: (decision: JSONObject?) -> Unit,
            history: JSONObject
        ) {
            val params = coordinator.buildRequestParams(history)
            // Put after the base parameters, so it overwrites any mode value the builder set.
            params.put("mode", "floor_adjusted")

            Log.d(
                "TTPFloorAdjustedCoordinatorImpl",
                "next: calling JS decide for adType = ${coordinator.adType}, params = $params"
            )

            val startTime = System.currentTimeMillis()
            coordinator.jsExecutionManager.call(
                "decide",
                listOf(params)
            ) { jsResult ->
                handleNextDecision(startTime, callback, coordinator, jsResult)
            }
        }

        private fun handleNextDecision(
            startTime: Long,
            callback: (decision: JSONObject?) -> Unit,
            coordinator: FloorAdjustedCoordinatorImpl,
            jsResult: String
        ) {
            val duration = System.currentTimeMillis() - startTime
            Log.d(
                "TTPFloorAdjustedCoordinatorImpl",
                "next: JS decide duration=${duration}ms"
            )

            // Empty, invalid or adUnit-less replies all yield null, which ends the sequence for
            // the caller.
            if (jsResult.isEmpty()) {
                Log.d(
                    "TTPFloorAdjustedCoordinatorImpl",
                    "next: JS returned empty result, coordinator exhausted"
                )
                callback(null)
                return
            }

            val decision = runCatching { JSONObject(jsResult) }.getOrNull()
            if (decision == null || decision.optString("adUnit").isEmpty()) {
                Log.d(
                    "TTPFloorAdjustedCoordinatorImpl",
                    "next: JS returned invalid JSON or missing/empty adUnit, coordinator exhausted"
                )
                callback(null)
                return
            }

            Log.d(
                "TTPFloorAdjustedCoordinatorImpl",
                "next: JS decision adUnit=${decision.optString("adUnit")}, calculatedCPM=${decision.opt("calculatedCPM")}, adUnitCPM=${decision.opt("adUnitCPM")}"
            )
            // The whole decision object is passed on, including calculatedCPM and adUnitCPM, which
            // are only logged here.
            callback(decision)
        }
        /**
         * Parses like AdUnitFetcher but keeps only floorAdUnits and leaves the shared manager
         * alive; every failure becomes an empty list.
         */
        private fun handleAdUnitsResponse(
            callback: (floorAdUnits: List<String>) -> Unit,
            coordinator: FloorAdjustedCoordinatorImpl,
            jsResult: String
        ) {
            if (jsResult.isEmpty()) {
                Log.d("TTPFloorAdjustedCoordinatorImpl", "getAdUnits: JS returned empty result")
                callback(emptyList())
                return
            }

            val root = runCatching { JSONObject(jsResult) }.getOrNull()
            if (root == null) {
                Log.d("TTPFloorAdjustedCoordinatorImpl", "getAdUnits: JS returned invalid JSON")
                callback(emptyList())
                return
            }

            val floorArray = root.optJSONArray("floorAdUnits")
            val floorAdUnits = if (floorArray != null) {
                (0 until floorArray.length()).mapNotNull { index ->
                    floorArray.optString(index).takeIf { it.isNotEmpty() }
                }
            } else {
                emptyList()
            }

            Log.d("TTPFloorAdjustedCoordinatorImpl", "getAdUnits: floorAdUnits=$floorAdUnits")
            callback(floorAdUnits)
        }
    }
}
