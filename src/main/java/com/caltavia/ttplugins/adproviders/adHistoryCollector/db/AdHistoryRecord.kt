/*
 * Holds one ad request's history row, with nullable request and response details.
 */
package com.caltavia.ttplugins.adproviders.adHistoryCollector.db

data class AdHistoryRecord(
    @JvmField val id: Long,
    @JvmField val adType: Int,
    @JvmField val sessionNumber: Long,
    @JvmField val timestamp: Long,
    @JvmField val requestCalculatedCpm: Double?,
    @JvmField val requestAdUnitCpm: Double?,
    @JvmField val requestAdUnitKey: String?,
    @JvmField val responseFilled: Boolean?,
    @JvmField val responseEcpm: Double?,
    @JvmField val responseAdNetwork: String?,
    @JvmField val responseTimestamp: Long?
)
