/*
 * Checks that ad revenue tracking and mission completion update local storage and fire CPE
 * threshold events once each. Show counts and revenue are stored as JSON per ad type, plus a
 * running total. The user properties the analytics agent sets are read back from the events log
 * file. Reached thresholds are read as boolean flags in local storage, and unreached ones must be
 * absent.
 */
package com.caltavia.ttplugins.core;

import com.caltavia.ttplugins.core.common.TTPLocalStorage;
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.caltavia.ttplugins.Harness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RevenueCpeTest {

    /** Job 6: shows and revenue per ad type are kept and set as user properties. */
    @Test
    public void revenueIsKeptAndSetAsUserProperties() throws Exception {
        TTPServiceManager serviceManager = startAsUnity();
        TTPLocalStorage storage = (TTPLocalStorage) serviceManager.getService(TTPLocalStorage.class);
        // Two interstitials at 0.5 and one RV at 0.25 give 2 shows and 1.0 for interstitials, 1
        // show and 0.25 for RV, and 1.25 in all.
        serviceManager.getRevenueTracker().trackAdUserProperties(TTPAdType.INTERSTITIALS, 0.5f);
        serviceManager.getRevenueTracker().trackAdUserProperties(TTPAdType.INTERSTITIALS, 0.5f);
        serviceManager.getRevenueTracker().trackAdUserProperties(TTPAdType.REWARDED_ADS, 0.25f);

        // Inside the stored JSON the count is a number, while the revenue is a string.
        assertEquals("{\"numOfShows\":2,\"accumulatedAdRevenue\":\"1.0\"}", storage.getString("INTERSTITIALS"));
        assertEquals("{\"numOfShows\":1,\"accumulatedAdRevenue\":\"0.25\"}", storage.getString("REWARDED_ADS"));
        assertEquals(1.25f, storage.getFloat("totalAccumulatedAdRevenue", 0), 0.0001);
        // the user properties, as the analytics agent logged them to the events file
        for (String property : new String[]{"{\"ttpInterShows\":\"2\"}", "{\"ttpInterRev\":\"1.0\"}", "{\"ttpRvShows\":\"1\"}",
                "{\"ttpRvRev\":\"0.25\"}", "{\"ttpAdRev\":\"1.25\"}"}) {
            // Each property is logged as its own JSON object with a string value, and the loop
            // waits for each one because logging happens after the call.
            assertTrue(property, waitFor(5, () -> serviceManager.getEventsFromLogFile("FirebaseUserProperties", "setUserProperty").contains(property)));
        }
        // the counts reach the CPE thresholds of cpe_configs: 2 inters, 1 RV, 3 in all, 125 cents
        for (String event : new String[]{"Inter_watched_2_d1", "RV_watched_1_d1", "Inter_RV_watched_3_d1", "Inter_RV_watched_3_ltv",
                "cumulative_arpu100_d1", "cumulative_arpu100_d7", "cumulative_arpu100_ltv"}) {
            assertTrue(event, storage.getBoolean(event, false));
        }
        // hasKey rather than getBoolean shows that unreached thresholds are never written at all,
        // not merely stored as false.
        assertFalse(storage.hasKey("Inter_watched_10_d1"));
        assertFalse(storage.hasKey("cumulative_arpu500_ltv"));
    }

    /** Job 7: a mission id fires each reached level threshold of cpe_configs once. */
    @Test
    public void missionCompletedFiresLevelEventsOnce() throws Exception {
        TTPServiceManager serviceManager = startAsUnity();
        TTPLocalStorage storage = (TTPLocalStorage) serviceManager.getService(TTPLocalStorage.class);
        serviceManager.setMissionCompletedId("7");
        // A repeated id must not fire the level events again; the event counts below check this.
        serviceManager.setMissionCompletedId("7");
        // Mission 8 reaches the level 5 and 7 thresholds but not 10, as the checks below expect.
        serviceManager.setMissionCompletedId("8");
        for (String event : new String[]{"reached_level5_d1", "reached_level5_ltv", "reached_level7_d1", "reached_level7_ltv"}) {
            assertTrue(event, storage.getBoolean(event, false));
        }
        assertFalse(storage.hasKey("reached_level10_d1"));
        assertTrue(waitFor(5, () -> serviceManager.getEventsFromLogFile("Firebase", "reached_level7_d1").contains("reached_level7_d1")));
        // Exactly one event each for reached_level7_d1 and reached_level5_ltv, although 7 was sent
        // twice and 8 passes both thresholds as well.
        assertEquals(1, new JSONObject(serviceManager.getEventsFromLogFile("Firebase", "reached_level7_d1")).getJSONArray("events").length());
        assertEquals(1, new JSONObject(serviceManager.getEventsFromLogFile("Firebase", "reached_level5_ltv")).getJSONArray("events").length());
    }

    /** A mission id that is not a number changes nothing. */
    @Test
    public void badMissionIdChangesNothing() throws Exception {
        TTPServiceManager serviceManager = startAsUnity();
        TTPLocalStorage storage = (TTPLocalStorage) serviceManager.getService(TTPLocalStorage.class);
        serviceManager.setMissionCompletedId("level-7");
        // A null id must be ignored without throwing.
        serviceManager.setMissionCompletedId(null);
        assertFalse(storage.hasKey("reached_level5_d1"));
        assertFalse(storage.hasKey("reached_level5_ltv"));
    }
}
