package com.caltavia.ttplugins.analytics;

import android.os.Bundle;

import com.caltavia.ttplugins.analyticsagents.firebase.FirebaseAgent;
import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.common.TTPLocalStorage;
import com.caltavia.ttplugins.core.common.TTPUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.caltavia.ttplugins.Harness.*;
import static com.caltavia.ttplugins.analytics.AnalyticsTestSupport.*;
import static org.junit.Assert.*;

/** Job 15: user properties (set, JSON, restore) and Firebase's name/value limits. */
@RunWith(RobolectricTestRunner.class)
public class UserPropertiesTest {
    private TTPServiceManager manager;

    @Before
    public void setUp() throws Exception {
        manager = startAsUnity();
        FirebaseAgent agent = firebaseAgent(manager);
        assertTrue(waitFor(10, () -> agent.getConsentApplied()));
    }

    @Test
    public void propertiesAreSetCutToFirebaseLimitsAndReadBackAsJson() throws Exception {
        // The second name has 29 characters and is cut to 24, giving aUserPropertyNameLongerT; its
        // value is cut to its first 36 characters.
        manager.getAnalytics().setUserProperties(
                new String[]{"userLevel", "aUserPropertyNameLongerThan24"},
                new String[]{"12", "a value that is longer than thirty-six characters"});
        assertEquals("12", firebase().userProperties.get("userLevel"));
        assertEquals("a value that is longer than thirty-s", firebase().userProperties.get("aUserPropertyNameLongerT"));
        // The JSON holds the names and values as cut, not as given.
        JSONObject json = new JSONObject(manager.getAnalytics().getUserPropertiesJSON());
        assertEquals("12", json.getString("userLevel"));
        assertEquals("a value that is longer than thirty-s", json.getString("aUserPropertyNameLongerT"));
    }

    @Test
    public void restoringGivesTheNewClientIdAndReportsIt() throws Exception {
        TTPLocalStorage storage = ((TTPAnalytics) manager.getAnalytics()).mLocalStorage;
        // Read before the restore, so the event can be checked for the discarded id.
        String oldClientId = TTPUtils.getTTClientId(storage);
        manager.getAnalytics().restoreUserProperties("account-7",
                "{\"progress_id\":\"restored-client\",\"userLevel\":20,\"hard_currency\":300}");
        assertEquals("restored-client", TTPUtils.getTTClientId(storage));
        Bundle event = firebaseEvent("userRestoredFromGame");
        assertNotNull(event);
        assertEquals("account-7", event.getString("accountId"));
        assertEquals(oldClientId, event.getString("discardedProgressId"));
        assertEquals("restored-client", event.getString("restoredProgressId"));
        assertEquals("20", firebase().userProperties.get("userLevel"));
        assertEquals("300", firebase().userProperties.get("hard_currency"));
        assertEquals("restored-client", new JSONObject(manager.getAnalytics().getUserPropertiesJSON()).getString("progress_id"));
    }
}
