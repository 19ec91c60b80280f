/*
 * Bundles an algorithm path, a JSON eCPM map for ad units and an ad type, with the class and every
 * property open for subclasses.
 */
package com.caltavia.ttplugins.core.floorAdjusted

import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType

import org.json.JSONObject

open class TTPFloorAdjustedConfiguration(
    open val algorithmPath: String,
    open val adUnitsEcpmMap: JSONObject,
    open val adType: TTPAdType
)
