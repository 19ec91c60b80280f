/*
 * Reads all stored ad history records for one ad type under the shared mutex and hands them to the
 * callback as session JSON.
 */
package com.caltavia.ttplugins.adproviders.adHistoryCollector

import android.util.Log

import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType

import kotlinx.coroutines.sync.withLock

import org.json.JSONObject

internal suspend fun AdHistoryCollectorImpl.adTypeHistoryQuery(
    adType: TTPAdType,
    callback: (JSONObject) -> Unit,
) {
    val records = mutex.withLock {
        // The type is matched by its enum ordinal, so reordering TTPAdType changes which stored
        // rows match.
        dao.getByAdType(adType.ordinal)
    }
    Log.d("TTPAdHistoryCollectorImpl", "getByAdType:: adType=$adType records=${records.size}")
    callback(AdHistoryCollectorImpl.toSessionJson(records))
}
