package com.caltavia.ttplugins.adproviders

import com.applovin.mediation.ads.MaxStandIn
import com.appsflyer.AppsFlyerLib
import com.caltavia.ttplugins.Harness.waitFor
import com.caltavia.ttplugins.adsmanager.Recorder
import com.caltavia.ttplugins.adsmanager.startAds
import com.caltavia.ttplugins.analytics.AnalyticsTestSupport
import com.caltavia.ttplugins.core.enums.ConsentType
import com.caltavia.ttplugins.core.enums.TTPInterMode
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdProvider
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialEventsListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 40: the paid event of a shown ad, as the interstitial module shows one. */
@RunWith(RobolectricTestRunner::class)
class AdImpressionTest {
    /**
     * Reads one parameter of the recorded Firebase event as text. The !! throws if no event of
     * that name was recorded, so it is only called after the wait for the events.
     */
    private fun value(event: String, key: String) =
        AnalyticsTestSupport.firebaseEvent(event)!!.get(key).toString()

    @Test
    fun shownInterstitialReportsImpressionEventsAndCappedRevenue() {
        val manager = startAds()
        // Cleared after start, so the single af_ad_view found later can only come from this show.
        AppsFlyerLib.events.clear()
        manager.privacySettings.setConsent(ConsentType.PA)
        val provider = (manager.getService(TTPAdProvider::class.java) as TTPAdProvider).interstitialAdsProvider
        val events = Recorder(TTPInterstitialEventsListener::class.java)
        provider.setListener(events.listener)
        MaxStandIn.revenue = 20.0 // above the cap of 15
        provider.setConfiguration(TTPInterMode.SingleCaching("inter-imp"))
        provider.startCaching()
        assertTrue(waitFor(10) { provider.loaded() })
        provider.show("level_end")
        // Only custom_ad_impression is awaited. The assertions below expect the other events to be
        // logged by then too.
        assertTrue(waitFor(10) { AnalyticsTestSupport.firebaseEvent("custom_ad_impression") != null })

        assertEquals("15", value("ad_impression", "value"))
        assertEquals("inter-imp", value("ad_impression", "ad_unit_name"))
        assertEquals("AppLovin", value("ad_impression", "ad_source"))
        assertEquals("INTER", value("ad_impression", "ad_format"))
        assertEquals("15", value("custom_ad_impression", "value"))
        assertEquals("level_end", value("adShow", "location"))
        assertEquals("15", value("adShow", "ilrd_publisher_revenue"))
        assertNotNull(AnalyticsTestSupport.firebaseEvent("user_ad_revenue")) // accumulated revenue
        val adView = AppsFlyerLib.events.single { it.startsWith("af_ad_view") }
        assertTrue(adView.contains("\"af_revenue\":15") && adView.contains("\"af_adrev_ad_type\":\"interstitial\""))
        assertEquals(1, events.named("onAdShown").size)
    }
}
