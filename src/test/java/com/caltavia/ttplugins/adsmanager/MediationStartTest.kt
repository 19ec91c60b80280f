package com.caltavia.ttplugins.adsmanager

import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import com.caltavia.ttplugins.Harness.idle
import com.caltavia.ttplugins.Harness.unityGot
import com.caltavia.ttplugins.Harness.waitFor
import com.caltavia.ttplugins.core.enums.ConsentType
import com.caltavia.ttplugins.core.stopwatch.Stopwatch
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdProvider
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPMediationListener
import com.caltavia.ttplugins.core.common.TTPConsentData
import com.facebook.ads.AdSettings
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Job 35: the ad provider module starts MAX once consent and remote config allow it. */
@RunWith(RobolectricTestRunner::class)
class MediationStartTest {
    @Test
    fun mediationStartsOnceWhenConsentIsKnown() {
        val manager = startAds()
        val app = RuntimeEnvironment.getApplication()
        val provider = manager.getService(TTPAdProvider::class.java) as TTPAdProvider
        val listener = Recorder(TTPMediationListener::class.java)
        provider.register(listener.listener)
        // Registered twice on purpose; the count below shows it is called once.
        provider.register(listener.listener)
        // Start needs remote config as well as consent, so that comes first.
        assertTrue(waitFor(10) { unityGot("RemoteConfigReady") })
        // consent is unknown at a first start (the UMP stand-in may remember an earlier test's)
        if (manager.privacySettings.consent == ConsentType.UNKNOWN) {
            assertFalse(provider.isMediationInitiated)
            assertFalse(AppLovinSdk.getInstance(app).isInitialized)
            manager.privacySettings.setConsent(ConsentType.PA)
        }
        assertTrue(waitFor(10) { provider.isMediationInitiated })
        assertTrue(AppLovinSdk.getInstance(app).isInitialized)
        assertEquals("max", AppLovinSdk.getInstance(app).mediationProvider)
        // One call despite two registrations.
        assertEquals(1, listener.calls.size)
        // the first-load timing events read how long the start took
        assertNotNull(Stopwatch.stopwatchInstance.getFinished("MediationInit"))

        // a later change of consent reaches the provider again but does not start MAX twice
        manager.privacySettings.setConsent(ConsentType.NPA)
        idle()
        // Still one call: the consent change does not start MAX again.
        assertEquals(1, listener.calls.size)
    }

    @Test
    fun ccpaConsentIsForwardedAsDoNotSell() {
        val app = RuntimeEnvironment.getApplication()
        val forward = adsManager(startAds()).forwardConsent
        forward.setConsent(app, TTPConsentData(hashMapOf("isCcpaJurisdiction" to true, "gotConsent" to false)))
        assertTrue(AppLovinPrivacySettings.isDoNotSell(app))
        // With no consent in a CCPA jurisdiction, Facebook gets LDU alongside do-not-sell.
        assertArrayEquals(arrayOf("LDU"), AdSettings.getDataProcessingOptions())

        forward.setConsent(app, TTPConsentData(hashMapOf("isCcpaJurisdiction" to true, "gotConsent" to true)))
        assertFalse(AppLovinPrivacySettings.isDoNotSell(app))
        // Consent clears the options again.
        assertEquals(0, AdSettings.getDataProcessingOptions().size)

        // outside CCPA, the web form's choice goes to AppLovin as user consent
        forward.setConsent(app, TTPConsentData(hashMapOf("shouldSetProvidersConsent" to true, "gotConsent" to false)))
        // Without CCPA, gotConsent goes to AppLovin as its user consent flag.
        assertFalse(AppLovinPrivacySettings.hasUserConsent(app))
        forward.setConsent(app, TTPConsentData(hashMapOf("shouldSetProvidersConsent" to true, "gotConsent" to true)))
        assertTrue(AppLovinPrivacySettings.hasUserConsent(app))
    }
}
