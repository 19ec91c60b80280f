package com.caltavia.ttplugins.adproviders.adHistoryCollector

import kotlinx.coroutines.sync.withLock

/**
 * Carries a response for a record created earlier by trackAdRequest; requestId must be the id that
 * call returned.
 */
internal class ResponseUpdateTask(
    private val owner: AdHistoryCollectorImpl,
    private val requestId: Long,
    private val filled: Boolean,
    private val ecpm: Double?,
    private val adNetwork: String?,
    private val responseTime: Long
) {
    // Runs under the collector's mutex so responses are applied one at a time.
    suspend fun run() = owner.mutex.withLock {
        // The response time is captured by the caller when the response arrives, not when this
        // update runs.
        owner.dao.updateResponse(
            requestId,
            filled,
            ecpm,
            adNetwork,
            responseTime
        )
    }
}
