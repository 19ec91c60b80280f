/*
 * Pairs a list of floored ad unit keys with an optional unfloored key.
 */
package com.caltavia.ttplugins.core.floorAdjusted

data class TTPDynamicModeAdUnitConfiguration(
    val floorAdUnits: List<String>,
    val noFloorAdUnit: String?
)
