package com.caltavia.ttplugins.core.floorAdjusted

import org.json.JSONObject

interface TTPFloorAdjustedCoordinator {
    fun updateConfig(config: TTPFloorAdjustedConfiguration)
    /**
     * Each result is handed to the callback as a JSON object, or null once no ad unit is left.
     */
    fun next(callback: (JSONObject?) -> Unit)
}
