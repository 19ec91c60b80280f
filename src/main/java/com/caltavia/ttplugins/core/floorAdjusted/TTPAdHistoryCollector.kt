/*
 * Declares a per-ad-type recorder of ad requests and their responses, with the collected history
 * read back asynchronously as a JSONObject through callbacks.
 */
package com.caltavia.ttplugins.core.floorAdjusted

import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType

import org.json.JSONObject

interface TTPAdHistoryCollector {
    /**
     * The returned id is what trackAdResponse takes to match a response to this request.
     */
    fun trackAdRequest(
        adType: TTPAdType,
        calculatedCpm: Double?,
        adUnitCpm: Double?,
        adUnitKey: String?
    ): Long

    fun trackAdResponse(id: Long, filled: Boolean, ecpm: Double?, adNetwork: String?)

    fun getByAdType(adType: TTPAdType, callback: (JSONObject) -> Unit)
    fun getByAdType(adType: TTPAdType, adUnitKey: String, callback: (JSONObject) -> Unit)

    fun trackSentinelData(adType: TTPAdType, adUnitKey: String)

    fun trackSentinelData(adType: TTPAdType)
}
