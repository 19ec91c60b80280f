/*
 * Drives the interstitial manager through a fresh plugin start, with MaxStandIn and DTBAdRequest
 * scripted to fail chosen units or slots. The waterfall case checks load order, per-key failure
 * reports, show, revenue data and recaching from the top. The single-caching case checks the timed
 * retry, and the Amazon case checks that a failed bid still reaches MAX as a local extra.
 */
package com.caltavia.ttplugins.adsmanager

import com.amazon.device.ads.AdError
import com.amazon.device.ads.DTBAdRequest
import com.applovin.mediation.ads.MaxStandIn
import com.caltavia.ttplugins.Harness.getField
import com.caltavia.ttplugins.Harness.idle
import com.caltavia.ttplugins.Harness.waitFor
import com.caltavia.ttplugins.core.enums.TTPInterMode
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPILRDData
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialAdListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.json.JSONObject
import org.robolectric.RobolectricTestRunner

/** Job 36's manager, made and called as the interstitial provider does. */
@RunWith(RobolectricTestRunner::class)
class InterstitialManagerTest {
    private val recorder = Recorder(TTPInterstitialAdListener::class.java)
    private lateinit var manager: TTPInterstitialManager

    @Before
    fun setUp() {
        manager = adsManager(startAds()).createInterstitialManager(recorder.listener)
    }

    private fun requests() = MaxStandIn.loadRequests.filter { it.startsWith("inter-") }

    @Test
    fun waterfallTriesKeysInOrderThenShowsAndPaysRevenue() {
        // Set before loading so the paid event carries 0.25, read back as a float.
        MaxStandIn.revenue = 0.25
        MaxStandIn.failAdUnit("inter-1", "no fill")
        MaxStandIn.failAdUnit("inter-2", "no fill")
        // inter-1 and inter-2 fail, so only the third key can fill.
        manager.setConfiguration(TTPInterMode.Waterfall(listOf("inter-1", "inter-2", "inter-3")))
        manager.startCaching()
        assertTrue(waitFor(10) { manager.isLoaded })

        assertEquals(listOf("inter-1", "inter-2", "inter-3"), requests())
        // each failed key is reported as not final, with its own key
        assertEquals(listOf("inter-1", "inter-2"), recorder.named("onFailedToLoad").map { it[2] })
        // Argument 3 of each failure is false because later keys remained to try.
        assertEquals(listOf(false, false), recorder.named("onFailedToLoad").map { it[3] })
        assertEquals(1, recorder.named("onAdIsReady").size)

        manager.show()
        assertTrue(waitFor(10) { recorder.named("onClosed").isNotEmpty() })
        // single() also asserts that exactly one revenue event arrived. After the close, the
        // recache repeats inter-1 and inter-2 failing before inter-3 loads, so requests grow from
        // 3 to 6.
        val ilrd = recorder.named("onAdRevenuePaid").single()[1] as TTPILRDData
        assertEquals(0.25f, ilrd.revenue, 0.0001f)
        assertEquals("USD", ilrd.currency)
        assertEquals("exact", ilrd.precision)
        assertEquals("inter-3", ilrd.adUnitId)
        assertEquals(1, recorder.named("onShown").size)
        // after the dismiss the next ad is cached from the top of the waterfall
        assertTrue(waitFor(10) { requests().size == 6 })
    }

    @Test
    fun failedSingleCachingRetriesAfterBackoff() {
        MaxStandIn.failAdUnit("inter-single", "no fill")
        manager.setConfiguration(TTPInterMode.SingleCaching("inter-single"))
        manager.startCaching()
        // With a single key there is no other unit to try, so one failure ends the attempt as not
        // ready.
        assertTrue(waitFor(10) { recorder.named("onAdIsNotReady").size == 1 })
        assertFalse(manager.isLoaded)
        // Clearing the failure with null lets the retry succeed.
        MaxStandIn.failAdUnit("inter-single", null)
        // first retry waits 2 s (a Timer thread), then the ad loads
        Thread.sleep(1500)
        // At about 1.5 s of the 2 s Timer wait, running the looper must not yet have caused a
        // second request.
        idle()
        assertEquals(1, requests().size)
        assertTrue(waitFor(10) { manager.isLoaded })
        // Two requests: the failed one and the retry.
        assertEquals(2, requests().size)
    }

    @Test
    fun failedAmazonBidReachesMaxAndTheAdStillLoads() {
        // as if additionalConfig.json named an Amazon interstitial slot
        getField<JSONObject>(manager.javaClass, manager, "additionalConfig").put("amazonInterstitialSlotId", "aps-inter")
        // The bid for that slot fails before MAX is asked.
        DTBAdRequest.failSlot("aps-inter", "no bid")
        manager.setConfiguration(TTPInterMode.SingleCaching("inter-aps"))
        manager.startCaching()
        assertTrue(waitFor(10) { manager.isLoaded })

        // Exactly one bid request names the slot, with exactly one size.
        val bid = DTBAdRequest.requests.single { it.sizes.single().slotUUID == "aps-inter" }
        assertEquals(mapOf("aps_privacy" to "1--"), bid.customTargets)
        val extras = MaxStandIn.localExtras["inter-aps"]!!
        // The bid's AdError is handed to MAX under amazon_ad_response, and the load goes on.
        assertTrue(extras["amazon_ad_response"] is AdError)
    }
}
