package com.caltavia.ttplugins.analytics;

import android.os.Bundle;

import com.caltavia.ttplugins.analyticsagents.firebase.ClikFirebaseEventsFiltering;
import com.caltavia.ttplugins.analyticsagents.firebase.FirebaseAgent;
import com.caltavia.ttplugins.analyticsagents.firebase.FirebaseSetupListener;
import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.interfaces.PrivacySettings;
import com.google.firebase.installations.FirebaseInstallations;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

import static com.caltavia.ttplugins.Harness.*;
import static com.caltavia.ttplugins.analytics.AnalyticsTestSupport.*;
import static org.junit.Assert.*;

/** Job 14 (events to Firebase) and its rules; job 18 (ad revenue) and job 20 (installation id). */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsEventsTest {
    private TTPServiceManager manager;
    private FirebaseAgent agent;

    @Before
    public void setUp() throws Exception {
        manager = startAsUnity();
        agent = firebaseAgent(manager);
        // Until consent is applied, events are stored rather than sent, so each test waits for it
        // first.
        assertTrue(waitFor(10, () -> agent.getConsentApplied()));
    }

    @Test
    public void eventFromUnityReachesFirebaseWithTimesAndExtras() throws Exception {
        TTPAnalytics analytics = (TTPAnalytics) manager.getAnalytics();
        // Extras set here are added to every later event.
        analytics.addExtras("{\"abVariant\":\"B\"}");
        analytics.logEvent(2L, "levelCompleted", "{\"level\":3,\"result\":\"win\"}", false, false);
        Bundle event = firebaseEvent("levelCompleted");
        assertNotNull(event);
        assertEquals(3, event.getInt("level"));
        assertEquals("win", event.getString("result"));
        assertEquals("B", event.getString("abVariant"));
        // Time and id fields are added to the event beyond Unity's own parameters.
        assertTrue(event.containsKey("timeSinceInstall"));
        assertTrue(event.containsKey("timeInSession"));
        assertTrue(event.containsKey("ttID"));
    }

    @Test
    public void timedEventEndsWithItsDuration() throws Exception {
        TTPAnalytics analytics = (TTPAnalytics) manager.getAnalytics();
        // Unity starts a timed event (fourth argument) and ends it with endLogEvent.
        analytics.logEvent(2L, "bossFight", "{\"boss\":\"dragon\"}", true, false);
        // A timed event is not sent when it starts.
        assertNull(firebaseEvent("bossFight"));
        analytics.endLogEvent("bossFight", "{\"won\":true}");
        Bundle event = firebaseEvent("bossFight");
        assertNotNull(event);
        assertTrue(event.containsKey("eventDuration"));
        assertEquals("dragon", event.getString("boss"));
        assertTrue(event.getBoolean("won"));
        // The stored start time is used for eventDuration and is not sent.
        assertFalse(event.containsKey("psdkAnalyticsTimedEventStartTime"));
    }

    @Test
    public void eventsWaitForConsentThenAreFlushed() throws Exception {
        // As before setup completed: consent not yet applied, so the event is stored, not sent.
        agent.consentPending = false;
        manager.getAnalytics().logEvent(2L, "shopEntered", new JSONObject().put("shop", "gems"), false);
        assertNull(firebaseEvent("shopEntered"));
        // Setup completes: consent is applied and the stored event flushed.
        agent.consentPending = true;
        // Applying consent flushes the event stored while it was pending.
        FirebaseAgent.applyConsent(agent);
        assertTrue(waitFor(10, () -> firebaseEvent("shopEntered") != null));
        assertEquals("gems", firebaseEvent("shopEntered").getString("shop"));

        // a game without the privacy module: setup applies consent at once and flushes as well
        agent.consentPending = false;
        manager.getAnalytics().logEvent(2L, "shopLeft", new JSONObject().put("shop", "gems"), false);
        // services is the manager's map minus PrivacySettings, so the setup listener takes the
        // path for a game without that module.
        HashMap<Class<?>, Object> services = services(manager);
        services.remove(PrivacySettings.class);
        new FirebaseSetupListener(agent).onSetupComplete(new TTPServiceManager.ServiceMap(services));
        assertTrue(waitFor(10, () -> firebaseEvent("shopLeft") != null));
    }

    @Test
    public void longNamesAndValuesAndTooManyParamsAreCut() throws Exception {
        JSONObject params = new JSONObject();
        // A 50-character key; only its first 40 characters survive.
        String longKey = "aParameterNameThatIsLongerThanFortyCharacters_xyz";
        StringBuilder longValue = new StringBuilder();
        // A 150-character value; it is cut to 100.
        for (int i = 0; i < 150; i++) longValue.append('v');
        params.put(longKey, longValue.toString());
        // Thirty more parameters plus the long one make 31, over the limit of 25.
        for (int i = 0; i < 30; i++) params.put("p" + i, i);
        manager.getAnalytics().logEvent(2L, "bigEvent", params, false);
        Bundle event = firebaseEvent("bigEvent");
        assertNotNull(event);
        String cutKey = longKey.substring(0, 40);
        assertEquals(100, event.getString(cutKey).length());
        assertEquals("more than 25 params", event.getString("ttPluginsError"));
        assertTrue(event.containsKey("timeSinceInstall"));
        // Even with the added time field and the error marker, the event holds at most 26 entries.
        assertTrue(event.size() <= 26);
    }

    @Test
    public void filteringRulesBlockDebugAndCountryLimitedEvents() throws Exception {
        // debug events only when debugEvents is on (off in additionalConfig)
        manager.getAnalytics().logEvent(2L, "firebaseRemoteConfigRequest", new JSONObject(), false);
        assertNull(firebaseEvent("firebaseRemoteConfigRequest"));
        // standard events only in allowed countries; ad events not in restricted ones
        ClikFirebaseEventsFiltering.setCountryCode("nz");
        manager.getAnalytics().logEvent(2L, "tutorialStep", new JSONObject(), false);
        assertNull(firebaseEvent("tutorialStep"));
        ClikFirebaseEventsFiltering.setCountryCode("us");
        // Clearing removes earlier ad events, so a null below shows that adRequest itself was
        // blocked under us.
        firebase().events.clear(); // the ad modules' own requests so far
        manager.getAnalytics().logEvent(2L, "tutorialStep", new JSONObject(), false);
        manager.getAnalytics().logEvent(2L, "adRequest", new JSONObject(), false);
        assertNotNull(firebaseEvent("tutorialStep"));
        assertNull(firebaseEvent("adRequest"));
    }

    @Test
    public void adRevenueIsSentPastTheThreshold() throws Exception {
        // Job 18: aggrAdRevThreshold is 0.01 in additionalConfig
        manager.getAnalytics().accumulateRevenue(0.004f);
        assertNull(firebaseEvent("user_ad_revenue"));
        // The total, 0.004 + 0.007 = 0.011, passes 0.01, and the accumulated sum is sent.
        manager.getAnalytics().accumulateRevenue(0.007f);
        Bundle event = firebaseEvent("user_ad_revenue");
        assertNotNull(event);
        assertEquals(0.011, event.getDouble("revenue"), 0.0001);
    }

    @Test
    public void installationIdReachesUnity() throws Exception {
        // Job 20
        String id = FirebaseInstallations.getInstance().getId().getResult();
        // The id is sent to Unity as JSON and also logged as an event.
        assertTrue(waitFor(10, () -> unityGot("OnReceivedInstallationId")));
        assertEquals(id, new JSONObject(unityMessage("OnReceivedInstallationId")).getString("installationId"));
        assertTrue(waitFor(10, () -> firebaseEvent("firebaseInstallation") != null));
        assertEquals(id, firebaseEvent("firebaseInstallation").getString("installationId"));
    }
}
