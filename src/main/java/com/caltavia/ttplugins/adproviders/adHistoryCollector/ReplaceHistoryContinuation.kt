package com.caltavia.ttplugins.adproviders.adHistoryCollector

import com.caltavia.ttplugins.adproviders.adHistoryCollector.db.AdHistoryRecord

/**
 * Stores the record, then trims the stored history.
 */
internal suspend fun AdHistoryCollectorImpl.replaceHistory(entity: AdHistoryRecord) {
    // Insert first so trimToLimit counts the new record when deciding what to drop.
    dao.insert(entity)
    trimToLimit()
}
