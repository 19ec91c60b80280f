package com.caltavia.ttplugins.adproviders.adHistoryCollector

import com.caltavia.ttplugins.adproviders.adHistoryCollector.db.AdHistoryRecord

/**
 * Pairs one new record with its collector; run it on the collector's single-threaded scope so the
 * insert and trim are not interleaved with other work.
 */
internal class RequestInsertTask(
    private val collector: AdHistoryCollectorImpl,
    private val record: AdHistoryRecord
) {
    // Inserts the record, then trims the table back to its size limit.
    suspend fun run() {
        collector.dao.insert(record)
        collector.trimToLimit()
    }
}
