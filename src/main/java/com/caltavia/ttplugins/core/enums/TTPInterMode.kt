/*
 * Closed set of inter modes, each case holding only its own settings, so a when over TTPInterMode
 * needs no else branch.
 */
package com.caltavia.ttplugins.core.enums

import org.json.JSONObject

sealed class TTPInterMode {
    data object Disabled : TTPInterMode()
    data class SingleCaching(val key: String) : TTPInterMode()
    data class PreloadCaching(val numOfAds: Int, val key: String) : TTPInterMode()
    /**
     * Carries no key, as Disabled doesn't either.
     */
    data class Waterfall(val waterfallArray: List<String>) : TTPInterMode()
    data class FloorAdjusted(val algorithmPath: String, val adUnitIds: JSONObject, val key: String) : TTPInterMode()
    data class Dynamic(val algorithmPath: String, val key: String) : TTPInterMode()
}
