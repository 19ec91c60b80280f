/*
 * Creates a banner manager against a fresh plugin start with a recording listener, then checks
 * that setting a key and starting requests loads an anchored adaptive MaxAdView. It also checks
 * that a new key replaces that view with a different one for the new unit. setUp starts anew per
 * test, so every recorded count begins at zero.
 */
package com.caltavia.ttplugins.adsmanager

import com.applovin.mediation.MaxAdViewConfiguration
import com.applovin.mediation.ads.MaxAdView
import com.caltavia.ttplugins.Harness.waitFor
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPBannerAdsListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPBannerManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 38's manager, made and called as the banner provider does. */
@RunWith(RobolectricTestRunner::class)
class BannerManagerTest {
    private val recorder = Recorder(TTPBannerAdsListener::class.java)
    private lateinit var manager: TTPBannerManager

    @Before
    fun setUp() {
        manager = adsManager(startAds()).createBannerManager(recorder.listener)
    }

    @Test
    fun adaptiveBannerLoadsAndSwapsWhenTheKeyChanges() {
        // The key is set before startRequesting so the first request already targets banner-1.
        manager.setAdKey("banner-1")
        manager.startRequesting()
        assertTrue(waitFor(10) { recorder.named("onAdLoaded").size == 1 })
        val first = manager.currentAdView as MaxAdView
        assertEquals("banner-1", first.adUnitId)
        assertEquals(MaxAdViewConfiguration.AdaptiveType.ANCHORED, first.configuration.adaptiveType)
        // Only meaningful once a view has loaded, which the wait above ensures.
        assertTrue(manager.adaptiveBannerSize.height > 0)
        assertEquals(1, recorder.named("onILRDData").size)

        manager.setAdKey("banner-2")
        // The swap is asynchronous, so the test polls until the current view reports the new unit.
        assertTrue(waitFor(10) { (manager.currentAdView as MaxAdView?)?.adUnitId == "banner-2" })
        assertNotSame(first, manager.currentAdView)
        // Argument 0 of the newest request event is its ad unit key.
        assertEquals("banner-2", recorder.named("sendAdRequestEvent").last()[0])
        assertEquals(2, recorder.named("onAdLoaded").size) // first load, new key
    }
}
