package com.caltavia.ttplugins.adproviders.adHistoryCollector.db

/**
 * The response fields and responseTimestamp are nullable, so a record can hold a request that has
 * no response yet.
 */
data class AdHistoryRecord(
    val id: Long,
    val adType: Int,
    val sessionNumber: Long,
    val timestamp: Long,
    val requestCalculatedCpm: Double?,
    val requestAdUnitCpm: Double?,
    val requestAdUnitKey: String?,
    val responseFilled: Boolean?,
    val responseEcpm: Double?,
    val responseAdNetwork: String?,
    val responseTimestamp: Long?
)
