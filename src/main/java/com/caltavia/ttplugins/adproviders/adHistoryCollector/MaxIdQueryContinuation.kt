package com.caltavia.ttplugins.adproviders.adHistoryCollector

/**
 * Keeps the id counter ahead of the highest id stored in the ad history.
 */
internal suspend fun AdHistoryCollectorImpl.maxIdQuery() {
    (dao.maxId() ?: 0L).let {
        // Only raises the counter: an empty table (null max, taken as 0) or a lower stored max
        // leaves it unchanged, while a stored max of 41 sets it to 42.
        if (it >= this.idCounter.get()) {
            this.idCounter.set(it + 1)
        }
    }
}
