/*
 * Keeps a history of ad requests, their responses and sentinel entries in a Room table, and hands
 * it back as JSON grouped by session. trackAdRequest returns a new id at once, and the caller
 * passes that id to trackAdResponse, which fills in the response columns of the same row. All
 * writes and queries are launched on one scope whose dispatcher runs at most one of its coroutines
 * at a time, and the init block queues its own setup there first. Request inserts trim the table
 * to MAX_RECORDS afterwards, while sentinel inserts do not.
 */
package com.caltavia.ttplugins.adproviders.adHistoryCollector

import android.util.Log
import androidx.room.Room
import com.caltavia.ttplugins.adproviders.adHistoryCollector.db.AdHistoryDB
import com.caltavia.ttplugins.adproviders.adHistoryCollector.db.AdHistoryDao
import com.caltavia.ttplugins.adproviders.adHistoryCollector.db.AdHistoryRecord
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.TTPSessionMgr
import com.caltavia.ttplugins.core.common.TTPAppInfo
import com.caltavia.ttplugins.core.floorAdjusted.TTPAdHistoryCollector
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import org.json.JSONArray
import org.json.JSONObject

class AdHistoryCollectorImpl(serviceMap: TTPServiceManager.ServiceMap) : TTPAdHistoryCollector {

    companion object {
        private const val TAG = "TTPAdHistoryCollectorImpl"
        /**
         * Upper bound enforced by trimToLimit; since sentinel inserts skip the trim, the row count
         * can pass this until the next request insert or the next start.
         */
        private const val MAX_RECORDS = 10_000

        /**
         * Builds an object keyed by session number as a string, each value an array in the list's
         * order; for sessions [3, 3, 4] the result is {"3": [r1, r2], "4": [r3]}, and an empty
         * list gives an empty object.
         */
        internal fun toSessionJson(records: List<AdHistoryRecord>): JSONObject {
            val root = JSONObject()
            records.groupBy { it.sessionNumber }.forEach { (session, recs) ->
                val sessionArray = JSONArray()
                recs.forEach { rec ->
                    val recordObj = JSONObject().apply {
                        put("timestamp", rec.timestamp)
                        // The request object is written only when requestAdUnitKey is non-null, so
                        // a request tracked with a null key appears as "request": null even if its
                        // CPMs were stored.
                        put("request", rec.requestAdUnitKey?.let { key ->
                            JSONObject().apply {
                                put("calculatedCPM", rec.requestCalculatedCpm ?: JSONObject.NULL)
                                put("adUnitCPM", rec.requestAdUnitCpm ?: JSONObject.NULL)
                                put("adUnitKey", key)
                            }
                        } ?: JSONObject.NULL)
                        // A response appears only once responseFilled is set by an update; before
                        // that it is JSON null, and adNetwork is left out entirely rather than
                        // written as null.
                        put("response", rec.responseFilled?.let { filled ->
                            JSONObject().apply {
                                put("timestamp", rec.responseTimestamp ?: JSONObject.NULL)
                                put("filled", filled)
                                put("ecpm", rec.responseEcpm ?: JSONObject.NULL)
                                rec.responseAdNetwork?.let { put("adNetwork", it) }
                            }
                        } ?: JSONObject.NULL)
                    }
                    sessionArray.put(recordObj)
                }
                root.put(session.toString(), sessionArray)
            }
            return root
        }
    }

    private val sessionMgr: TTPSessionMgr = serviceMap.getService(TTPSessionMgr::class.java)
    /**
     * Every coroutine of the collector shares this dispatcher, so its inserts, updates and queries
     * never run in parallel with each other.
     */
    private val scope = CoroutineScope(Dispatchers.IO.limitedParallelism(1))

    // Serializes the response (update) coroutines.
    internal val mutex = Mutex()

    // Source of record ids, seeded with the current time.
    internal val idCounter = AtomicLong(System.currentTimeMillis())

    /**
     * Assigned once in init and reached by the task and continuation classes through the
     * collector.
     */
    internal val dao: AdHistoryDao

    init {
        // With fallbackToDestructiveMigration, Room drops and rebuilds the tables when the schema
        // version changes without a migration, so the stored history is lost.
        val db: AdHistoryDB = serviceMap.getService(TTPAppInfo::class.java)
            .activity.applicationContext.let { context ->
            Room.databaseBuilder(context, AdHistoryDB::class.java, "ad-history-db")
                .fallbackToDestructiveMigration()
                .build()
        }
        dao = db.adHistoryDao()

        // Moves the id counter past the ids stored by earlier runs, then trims their rows; both run
        // first on the scope, ahead of any insert.
        scope.launch { maxIdQuery(); trimToLimit() }
    }

    override fun trackAdRequest(
        adType: TTPAdType,
        calculatedCPM: Double?,
        adUnitCPM: Double?,
        adUnitKey: String?
    ): Long {
        // The id is taken on the caller's thread, before the insert runs, so it can be returned
        // right away and used for the matching response.
        val id = idCounter.incrementAndGet()
        val record = AdHistoryRecord(
            id = id,
            adType = adType.ordinal,
            sessionNumber = sessionMgr.getSessionNumber(),
            timestamp = System.currentTimeMillis(),
            requestCalculatedCpm = calculatedCPM,
            requestAdUnitCpm = adUnitCPM,
            requestAdUnitKey = adUnitKey,
            responseFilled = null,
            responseEcpm = null,
            responseAdNetwork = null,
            responseTimestamp = null
        )
        Log.d(TAG, "trackAdRequest:: id=$id adType=$adType adUnitKey=$adUnitKey calculatedCpm=$calculatedCPM adUnitCpm=$adUnitCPM")
        scope.launch { RequestInsertTask(this@AdHistoryCollectorImpl, record).run() }
        return id
    }

    override fun trackAdResponse(requestId: Long, filled: Boolean, ecpm: Double?, adNetwork: String?) {
        // Captured at call time, so the stored response time does not include the wait for the
        // queued update.
        val responseTime = System.currentTimeMillis()
        Log.d(TAG, "trackAdResponse:: id=$requestId filled=$filled ecpm=$ecpm adNetwork=$adNetwork")
        scope.launch { ResponseUpdateTask(this@AdHistoryCollectorImpl, requestId, filled, ecpm, adNetwork, responseTime).run() }
    }

    private fun recordSentinel(adType: TTPAdType, adUnitKey: String?) {
        val id = idCounter.incrementAndGet()
        val record = AdHistoryRecord(
            id = id,
            adType = adType.ordinal,
            sessionNumber = sessionMgr.getSessionNumber(),
            timestamp = System.currentTimeMillis(),
            requestCalculatedCpm = null,
            requestAdUnitCpm = null,
            requestAdUnitKey = adUnitKey,
            responseFilled = null,
            responseEcpm = null,
            responseAdNetwork = null,
            responseTimestamp = null
        )
        Log.d(TAG, "trackSentinelData:: id=$id adType=$adType adUnitKey=$adUnitKey")
        // Inserted directly, without the trim that RequestInsertTask runs after a request insert.
        scope.launch { dao.insert(record) }
    }

    override fun trackSentinelData(adType: TTPAdType) {
        recordSentinel(adType, null)
    }

    override fun trackSentinelData(adType: TTPAdType, adUnitKey: String) {
        recordSentinel(adType, adUnitKey)
    }

    override fun getByAdType(adType: TTPAdType, callback: (JSONObject) -> Unit) {
        // The callback runs on the collector's IO-backed scope, not on the caller's thread.
        scope.launch { AdTypeHistoryQueryContinuation(this@AdHistoryCollectorImpl, adType, callback).run() }
    }

    override fun getByAdType(adType: TTPAdType, adUnitKey: String, callback: (JSONObject) -> Unit) {
        scope.launch { AdUnitHistoryQueryContinuation(this@AdHistoryCollectorImpl, adType, adUnitKey, callback).run() }
    }

    internal suspend fun trimToLimit() {
        val count = dao.getCount()
        // With 10,003 rows the excess is 3 and the three oldest rows are deleted; at 10,000 or
        // fewer nothing is removed.
        val excess = count - MAX_RECORDS
        if (excess > 0) dao.deleteOldest(excess)
    }

    /**
     * Holds the query arguments for one coroutine; run loads the rows of this ad type and passes
     * them through toSessionJson to the callback.
     */
    internal class AdTypeHistoryQueryContinuation(
        private val collector: AdHistoryCollectorImpl,
        private val adType: TTPAdType,
        private val callback: (JSONObject) -> Unit
    ) {
        suspend fun run() {
            val records = collector.dao.getByAdType(adType.ordinal)
            callback(toSessionJson(records))
        }
    }

    /**
     * Same as the class above, but the rows must match both the ad type and the given ad unit key.
     */
    internal class AdUnitHistoryQueryContinuation(
        private val collector: AdHistoryCollectorImpl,
        private val adType: TTPAdType,
        private val adUnitKey: String,
        private val callback: (JSONObject) -> Unit
    ) {
        suspend fun run() {
            val records = collector.dao.getByAdTypeAndAdUnitKey(adType.ordinal, adUnitKey)
            callback(toSessionJson(records))
        }
    }

}
