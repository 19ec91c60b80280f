/*
 * Same modes as TTPInterMode, but every case, Disabled included, passes its key up, so key is
 * readable without matching the case.
 */
package com.caltavia.ttplugins.core.enums

import org.json.JSONObject

/**
 * Open so each data subclass overrides key, making key part of its equals, hashCode and copy.
 */
sealed class TTPRvMode(open val key: String) {
    data class Disabled(override val key: String) : TTPRvMode(key)
    data class SingleCaching(override val key: String) : TTPRvMode(key)
    data class PreloadCaching(val numOfAds: Int, override val key: String) : TTPRvMode(key)
    data class Waterfall(val waterfallArray: List<String>, override val key: String) : TTPRvMode(key)
    data class FloorAdjusted(val algorithmPath: String, val adUnitIds: JSONObject, override val key: String) : TTPRvMode(key)
    data class Dynamic(val algorithmPath: String, override val key: String) : TTPRvMode(key)
}
