/*
 * Answers per-ad-unit floor queries in dynamic mode. getFloorForAdUnit loads the ad history for
 * this coordinator's ad type and the given key. requestFloorDecision turns that history into the
 * base builder's request parameters, tagged with mode and adUnitKey, and sends them to the JS
 * decide function. handleDecideResult reduces the reply to a single CPM or null. The
 * jsExecutionManager used here belongs to the base class and is not destroyed here.
 */
package com.caltavia.ttplugins.adproviders

import android.app.Activity
import android.util.Log
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.floorAdjusted.TTPAdHistoryCollector
import com.caltavia.ttplugins.core.floorAdjusted.TTPDynamicModeCoordinator
import com.caltavia.ttplugins.core.floorAdjusted.TTPFloorAdjustedConfiguration
import org.json.JSONObject

/**
 * Dynamic-mode coordinator. [getFloorForAdUnit] asks the JS algorithm for the
 * CPM (floor) of a specific ad unit, based on the current ad history.
 */
class DynamicModeCoordinatorImpl(
    serviceMap: TTPServiceManager.ServiceMap,
    configuration: TTPFloorAdjustedConfiguration,
    adsCollector: TTPAdHistoryCollector,
    activity: Activity,
    adType: Int,
) : BaseAdRequestBuilder(serviceMap, configuration, adsCollector, activity, adType),
    TTPDynamicModeCoordinator {

    /**
     * The callback runs only after both the history lookup and the JS call finish, and it receives
     * null whenever no usable CPM comes back.
     */
    override fun getFloorForAdUnit(adUnitKey: String, callback: (Double?) -> Unit) {
        adsCollector.getByAdType(adType, adUnitKey) { history ->
            requestFloorDecision(this, adUnitKey, callback, history)
        }
    }

    companion object {

        private fun requestFloorDecision(
            coordinator: DynamicModeCoordinatorImpl,
            adUnitKey: String,
            callback: (Double?) -> Unit,
            history: JSONObject
        ) {
            val params = coordinator.buildRequestParams(history)
            // These keys are put after the base parameters, so they overwrite any same-named keys
            // the builder set.
            params.put("mode", "dynamic")
            params.put("adUnitKey", adUnitKey)

            // Taken before the call so handleDecideResult can log the JS round-trip time.
            val start = System.currentTimeMillis()
            Log.d(
                "TTPDynamicModeCoordinatorImpl",
                "getFloorForAdUnit: calling JS decide for adUnitKey=$adUnitKey with params=$params"
            )

            coordinator.jsExecutionManager.call("decide", listOf(params)) { jsResult ->
                handleDecideResult(start, adUnitKey, callback, coordinator, jsResult)
            }
        }

        fun handleDecideResult(
            start: Long,
            adUnitKey: String,
            callback: (Double?) -> Unit,
            coordinator: DynamicModeCoordinatorImpl,
            jsResult: String
        ) {
            val duration = System.currentTimeMillis() - start
            Log.d(
                "TTPDynamicModeCoordinatorImpl",
                "getFloorForAdUnit: JS decide duration=${duration}ms adUnitKey=$adUnitKey"
            )

            if (jsResult.isEmpty()) {
                Log.d("TTPDynamicModeCoordinatorImpl", "getFloorForAdUnit: JS returned empty result for adUnitKey=$adUnitKey")
                callback(null)
                return
            }

            // The decision is a JSON object with an "adUnitCPM" field.
            val adUnitCPM = runCatching { JSONObject(jsResult) }.getOrNull()
                ?.optDouble("adUnitCPM")
                ?.takeUnless { it.isNaN() }

            // Invalid JSON, a missing field and a non-numeric value all end here, because
            // optDouble returns NaN for the last two; e.g. {"adUnitCPM": 1.25} yields 1.25, and {}
            // yields null.
            if (adUnitCPM == null) {
                Log.d(
                    "TTPDynamicModeCoordinatorImpl",
                    "getFloorForAdUnit: JS returned invalid/missing adUnitCPM for adUnitKey=$adUnitKey"
                )
                callback(null)
                return
            }

            Log.d("TTPDynamicModeCoordinatorImpl", "getFloorForAdUnit: adUnitKey=$adUnitKey adUnitCPM=$adUnitCPM")
            callback(adUnitCPM)
        }
    }
}
