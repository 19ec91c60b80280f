/*
 * Tests the ad history collector's database. Requests and responses come back grouped under the
 * session number and filtered by ad type and ad unit key. The table is trimmed to 10,000 rows by
 * dropping the lowest ids. A second collector over the same file issues ids above every stored id.
 * Direct DAO calls run on a separate thread that is joined before the asserts, because Room
 * refuses queries on the main thread, where the test body runs.
 */
package com.caltavia.ttplugins.adproviders.floor

import com.caltavia.ttplugins.adproviders.adHistoryCollector.AdHistoryCollectorImpl
import com.caltavia.ttplugins.adproviders.adHistoryCollector.db.AdHistoryRecord
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.TTPSessionMgr
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class AdHistoryTest {
    private lateinit var services: TTPServiceManager.ServiceMap

    @Before
    fun setUp() {
        services = startServices()
    }

    /**
     * Builds a stored interstitial row whose id also fills the fourth column, with 1.0 and the
     * given ad unit key. The remaining fields are null or 1.
     */
    private fun row(id: Long, key: String?) = AdHistoryRecord(
        id, TTPAdType.INTERSTITIALS.ordinal, 1, id, null, 1.0, key, null, null, null, null
    )

    @Test
    fun requestsAndResponsesAreReadBackByTypeAndKey() {
        val collector = AdHistoryCollectorImpl(services)
        // Returns the new row's id, which trackAdResponse uses to attach the answer. The second
        // and third arguments come back as calculatedCPM 5.0 and adUnitCPM 4.0.
        val a = collector.trackAdRequest(TTPAdType.INTERSTITIALS, 5.0, 4.0, "key_a")
        collector.trackAdRequest(TTPAdType.INTERSTITIALS, null, 2.0, "key_b")
        collector.trackAdRequest(TTPAdType.REWARDED_ADS, null, 1.0, "key_a")
        collector.trackAdResponse(a, true, 4.2, "applovin")
        val session = services.getService(TTPSessionMgr::class.java).sessionNumber.toString()

        val keyA = history(collector, TTPAdType.INTERSTITIALS, "key_a").getJSONArray(session)
        assertEquals(1, keyA.length())
        val record = keyA.getJSONObject(0)
        assertEquals(4.0, record.getJSONObject("request").getDouble("adUnitCPM"), 0.0)
        assertEquals(5.0, record.getJSONObject("request").getDouble("calculatedCPM"), 0.0)
        assertEquals(true, record.getJSONObject("response").getBoolean("filled"))
        assertEquals(4.2, record.getJSONObject("response").getDouble("ecpm"), 0.0)
        assertEquals("applovin", record.getJSONObject("response").getString("adNetwork"))
        // Without a key, both interstitial rows come back and the rewarded row does not. key_b's
        // row has no response yet, so it reads as null.
        val all = history(collector, TTPAdType.INTERSTITIALS).getJSONArray(session)
        assertEquals(2, all.length())
        assertTrue(all.getJSONObject(1).isNull("response"))
    }

    @Test
    fun historyIsTrimmedToTenThousandRows() {
        val collector = AdHistoryCollectorImpl(services)
        history(collector, TTPAdType.INTERSTITIALS)
        thread {
            collector.dao.database.runInTransaction(Runnable {
                for (id in 1L..10_000L) collector.dao.insertAdapter.insert(row(id, "old"))
            })
        }.join()
        // 10,000 stored rows plus this one make 10,001. Trimming back to 10,000 drops only id 1,
        // which is why id 2 is the oldest left.
        val newest = collector.trackAdRequest(TTPAdType.INTERSTITIALS, null, 3.0, "new")
        history(collector, TTPAdType.INTERSTITIALS, "new")
        var count = 0
        var oldest: List<AdHistoryRecord> = emptyList()
        thread {
            count = collector.dao.getCount()
            oldest = collector.dao.getByAdTypeAndAdUnitKey(TTPAdType.INTERSTITIALS.ordinal, "old")
        }.join()
        assertEquals(10_000, count)
        assertEquals(2L, oldest.first().id)
        assertTrue(newest > 10_000L)
    }

    @Test
    fun idsStayAheadOfStoredRowsAfterRestart() {
        val firstRun = AdHistoryCollectorImpl(services)
        history(firstRun, TTPAdType.INTERSTITIALS)
        // An id about 1,000,000,000 ms (some 11.6 days) ahead of the clock, so an id taken from
        // the current time would be smaller. The next run's id must still exceed it.
        val stored = System.currentTimeMillis() + 1_000_000_000L
        thread { firstRun.dao.insert(row(stored, "stored")) }.join()

        // the next run opens the same database file
        val nextRun = AdHistoryCollectorImpl(services)
        history(nextRun, TTPAdType.INTERSTITIALS)
        val id = nextRun.trackAdRequest(TTPAdType.INTERSTITIALS, null, 1.0, "after")
        assertTrue(id > stored)
        // The history object is keyed by session, so length() counts sessions. The one row under
        // the key after sits in one session.
        assertEquals(1, history(nextRun, TTPAdType.INTERSTITIALS, "after").length())
    }
}
