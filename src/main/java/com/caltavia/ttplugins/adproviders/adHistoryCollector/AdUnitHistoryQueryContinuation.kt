/*
 * Reads ad history for one ad type and ad unit key under the shared mutex, then passes the records
 * to the callback as session JSON.
 */
package com.caltavia.ttplugins.adproviders.adHistoryCollector

import android.util.Log

import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType

import kotlinx.coroutines.sync.withLock

import org.json.JSONObject

internal suspend fun AdHistoryCollectorImpl.adUnitHistoryQuery(
    adType: TTPAdType,
    adUnitKey: String,
    callback: (JSONObject) -> Unit,
) {
    val records = mutex.withLock {
        // Both filters apply, and the type is matched by its enum ordinal.
        dao.getByAdTypeAndAdUnitKey(adType.ordinal, adUnitKey)
    }
    Log.d("TTPAdHistoryCollectorImpl", "getByAdType:: adType=$adType adUnitKey=$adUnitKey records=${records.size}")
    callback(AdHistoryCollectorImpl.toSessionJson(records))
}
