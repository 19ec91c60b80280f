/*
 * Drives the rewarded manager with recorders for ad events and for the per-show reward listener.
 * The tests check preload mode cached as a single key, reward and revenue on show, and a reload
 * after close. They also check retries on a doubling backoff in simulated time, and that a mode
 * change made while an ad is cached waits until that ad is shown.
 */
package com.caltavia.ttplugins.adsmanager

import com.applovin.mediation.ads.MaxStandIn
import com.caltavia.ttplugins.Harness.idle
import com.caltavia.ttplugins.Harness.waitFor
import com.caltavia.ttplugins.core.enums.TTPRvMode
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPEarnedRewardListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPILRDData
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedAdsListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedVideoManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 37's manager, made and called as the rewarded provider does. */
@RunWith(RobolectricTestRunner::class)
class RewardedVideoManagerTest {
    private val recorder = Recorder(TTPRewardedAdsListener::class.java)
    private val rewards = Recorder(TTPEarnedRewardListener::class.java)
    private lateinit var manager: TTPRewardedVideoManager

    @Before
    fun setUp() {
        manager = adsManager(startAds()).createRewardedVideoManager(recorder.listener)
    }

    private fun requests() = MaxStandIn.loadRequests.filter { it.startsWith("rv-") }

    @Test
    fun preloadRunsAsSingleCachingAndShowsWithRewardAndRevenue() {
        MaxStandIn.rewardAmount = 5
        MaxStandIn.rewardLabel = "gems"
        MaxStandIn.revenue = 0.5
        // MAX has no preloading: the key is cached singly
        manager.setConfiguration(TTPRvMode.PreloadCaching(2, "rv-a"))
        manager.startCaching()
        assertTrue(waitFor(10) { manager.isLoaded })

        manager.show(rewards.listener)
        assertTrue(waitFor(10) { recorder.named("onClosed").isNotEmpty() })
        val reward = rewards.named("onUserEarnedReward").single()
        // Argument 0 is the amount and argument 1 the label.
        assertEquals(5, reward[0])
        assertEquals("gems", reward[1])
        val ilrd = recorder.named("onAdRevenuePaid").single()[1] as TTPILRDData
        assertEquals(0.5f, ilrd.revenue, 0.0001f)
        assertEquals("USD", ilrd.currency)
        // After the close the same unit is requested again, making two requests.
        assertEquals("rv-a", ilrd.adUnitId)
        // the fixed unit is loaded again after the close
        assertTrue(waitFor(10) { requests().size == 2 })
    }

    @Test
    fun failedLoadRetriesWithDoublingBackoff() {
        MaxStandIn.failAdUnit("rv-a", "no fill")
        manager.setConfiguration(TTPRvMode.SingleCaching("rv-a"))
        manager.startCaching()
        // Runs the first load, which fails at once.
        idle()
        assertEquals(1, requests().size)
        // 1.9 s is still short of the 2 s first wait.
        idleFor(1_900)
        assertEquals(1, requests().size)
        idleFor(200) // 2 s after the first failure
        assertEquals(2, requests().size)
        // The clock reaches 5.9 s, which is about 3.9 s after the second failure at 2.0 s, so the
        // 4 s wait has not ended.
        idleFor(3_800)
        assertEquals(2, requests().size)
        idleFor(300) // 4 s after the second failure
        assertEquals(3, requests().size)
        // Every retry has failed, since the unit still fails.
        assertFalse(manager.isLoaded)
    }

    @Test
    fun modeChangeIsHeldWhileAnAdIsCachedAndAppliedWhenSpent() {
        manager.setConfiguration(TTPRvMode.SingleCaching("rv-a"))
        manager.startCaching()
        assertTrue(waitFor(10) { manager.isLoaded })

        // An ad from rv-a is already cached, so the waterfall is held rather than applied.
        manager.setConfiguration(TTPRvMode.Waterfall(listOf("rv-b", "rv-c"), "rv-b"))
        idle()
        // No waterfall key has been requested yet, and the cached ad stays ready.
        assertEquals(listOf("rv-a"), requests())
        assertTrue(manager.isLoaded)

        manager.show(rewards.listener)
        // Showing spends the cached ad, so the held waterfall now applies and loads from rv-b.
        assertTrue(waitFor(10) { manager.isLoaded && requests().contains("rv-b") })
        assertEquals("rv-b", requests().last())
    }
}
