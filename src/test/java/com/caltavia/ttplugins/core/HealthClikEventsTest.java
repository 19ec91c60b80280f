/*
 * Covers the health events manager, the ClikInfo counters and the events log file, all reached
 * through a service manager from startAsUnity. Error codes go into the shared error center and are
 * taken out by the health event parameters and by the timed session event; the tests check them by
 * splitting the comma list. Agents' events land in the log file, which is read back as a JSON
 * object with an events array. One test replaces the file handler's singleton with one set up from
 * an empty configuration.
 */
package com.caltavia.ttplugins.core;

import com.caltavia.ttplugins.core.clikinfo.ClikInfoUnityBridge;
import com.caltavia.ttplugins.core.clikinfo.ClikOffer;
import com.caltavia.ttplugins.core.common.TTPAppInfo;
import com.caltavia.ttplugins.core.common.TTPConfiguration;
import com.caltavia.ttplugins.core.common.TTPErrorCenter;
import com.caltavia.ttplugins.core.common.TTPErrorCode;
import com.caltavia.ttplugins.core.common.TTPEventsFileHandler;
import com.caltavia.ttplugins.core.interfaces.TTPIHealthEventsManager;
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;

import static com.caltavia.ttplugins.Harness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HealthClikEventsTest {

    /**
     * Splitting on commas compares whole entries, so a code 6 would not match inside 60.
     */
    private static boolean hasCode(String codes, String code) {
        return Arrays.asList(codes.split(",")).contains(code);
    }

    private static boolean sessionEventCarries(TTPServiceManager serviceManager, String code) {
        try {
            // Reads the session_started_initial events the analytics agent wrote to the log file;
            // any failure to read or parse them is rethrown as an AssertionError.
            JSONArray events = new JSONObject(serviceManager.getEventsFromLogFile("Firebase", "session_started_initial")).getJSONArray("events");
            for (int i = 0; i < events.length(); i++) {
                // optString gives an empty string for an event without errorLog, and that does not
                // contain a real code.
                if (hasCode(events.getJSONObject(i).getJSONObject("eventParams").optString("errorLog"), code)) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Job 8: error codes are kept until a health event takes them; the timed events run. */
    @Test
    public void healthEventsCarryTheErrorCodes() throws Exception {
        TTPServiceManager serviceManager = startAsUnity();
        // The error center is one shared instance, so it is cleared first; other modules may still
        // record codes after this.
        TTPErrorCenter errors = TTPErrorCenter.Companion.sharedInstance();
        errors.clear();
        errors.recordErrorCode(TTPErrorCode.File_Md5_Validation_Failed);
        errors.recordErrorCode(TTPErrorCode.MMP_Token_Missing);
        // Codes are joined in recording order, so 60 followed by 36 gives the substring 60,36.
        assertTrue(errors.allErrorCodes().contains("60,36")); // other modules may add theirs

        TTPIHealthEventsManager health = (TTPIHealthEventsManager) serviceManager.getService(TTPIHealthEventsManager.class);
        health.setInterKey("inter-a");
        health.setRvKey("rv-b");
        health.setInterWaterfall(Arrays.asList("w1", "w2", "w3"));
        health.setClokTimeoutReached(false);
        // generateEventParams is private, so it is looked up on the concrete class and invoked by
        // reflection.
        Method params = TTPHealthEventsManager.class.getDeclaredMethod("generateEventParams");
        params.setAccessible(true);
        JSONObject event = (JSONObject) params.invoke(health);
        assertTrue(event.getString("errorLog").contains("60,36"));
        assertEquals("inter-a,rv-b", event.getString("monetizationKeyInterRV"));
        // The three-entry waterfall is split as shown: w1 and w2 go to the top field and w3 to the
        // bottom field.
        assertEquals("w1,w2", event.getString("monetizationKeyAuwInterTop"));
        assertEquals("w3", event.getString("monetizationKeyAuwInterBottom"));
        // A false timeout flag is reported as no.
        assertEquals("no", event.getString("clokTimeoutStatus"));
        // Building the parameters takes the codes out of the center, so 60 is no longer listed.
        assertFalse(hasCode(errors.allErrorCodes(), "60"));

        // the timed session event (10 s after setup) goes to analytics with the codes recorded since
        errors.recordErrorCode(TTPErrorCode.File_Md5_Validation_Failed);
        // The session event comes some seconds after setup, so the 25 s wait covers it; the code
        // recorded just before must be in it and then gone from the center.
        assertTrue(waitFor(25, () -> sessionEventCarries(serviceManager, "60")));
        assertFalse(hasCode(errors.allErrorCodes(), "60"));
    }

    /** Job 9: ClikInfo's savable JSON, RV counts and hours since the starts. */
    @Test
    public void clikInfoCountsAndRestores() throws Exception {
        TTPServiceManager serviceManager = startAsUnity();
        ClikInfoUnityBridge clik = serviceManager.getClikInfoService();
        ClikOffer offers = (ClikOffer) serviceManager.getService(ClikOffer.class);
        offers.trackAdWatched(TTPAdType.REWARDED_ADS);
        offers.trackAdWatched(TTPAdType.INTERSTITIALS);
        // A 2 ms pause gives the two RV watches different timestamps.
        Thread.sleep(2);
        offers.trackAdWatched(TTPAdType.REWARDED_ADS);
        // Only rewarded watches count: two RVs and one interstitial give 2, both for -1 and for a
        // window of 1.
        assertEquals(2, clik.getTotalRvsWatchedCount(-1));
        assertEquals(2, clik.getTotalRvsWatchedCount(1));
        // Two RVs on one active day average 2.0.
        assertEquals(2.0f, clik.getAvgRvsWatchedInActiveDays(), 0.001);
        JSONObject saved = new JSONObject(clik.getSavableCLIKInfo());
        assertEquals(2, saved.getInt("activeDaysRvWatched"));
        assertEquals(1, saved.getJSONArray("activeDays").length());
        assertEquals(2, saved.getJSONArray("rvWatchedTimestamps").length());

        long now = System.currentTimeMillis();
        // Restores a state with a previous start 90 minutes ago, 7 RVs over two active days, and
        // RV timestamps 5 h and 1 min old.
        clik.setSavableCLIKInfo(new JSONObject()
                .put("previousAppTimestamp", now - 90 * 60 * 1000L)
                .put("activeDaysRvWatched", 7)
                .put("activeDays", new JSONArray().put("20261201").put("20261202"))
                .put("rvWatchedTimestamps", new JSONArray().put(now - 5 * 3600 * 1000L).put(now - 60_000)).toString());
        // Text that is not JSON leaves the restored state as it was, as the checks below show.
        clik.setSavableCLIKInfo("not json"); // ignored
        // A previous start 90 minutes back is reported as 2 here, and 7 RVs over 2 active days
        // gives 3.5.
        assertEquals(2, clik.getTimeSincePreviousAppStart());
        assertEquals(3.5f, clik.getAvgRvsWatchedInActiveDays(), 0.001);
        // A window of 2 keeps only the timestamp 1 min old, while -1 counts both restored
        // timestamps.
        assertEquals(1, clik.getTotalRvsWatchedCount(2));
        assertEquals(2, clik.getTotalRvsWatchedCount(-1));
        // The first start is the one from this test's own startAsUnity, so less than an hour has
        // passed.
        assertTrue(clik.getTimeSinceFirstAppStart() <= 1);
        assertTrue(clik.getUserPropertiesJSON().startsWith("{"));
    }

    /** Job 12: events written through the manager are read back from the log file. */
    @Test
    public void eventsLogFileRoundTrip() throws Exception {
        TTPServiceManager serviceManager = startAsUnity();
        serviceManager.writeEventToEventsFileHandler("level_up", "Game", "{\"level\":3}");
        // Because the non-JSON payload is dropped, exactly one event is read back.
        serviceManager.writeEventToEventsFileHandler("level_up", "Game", "not json"); // dropped
        // The write completes later, so the test waits until the event shows up in the file.
        assertTrue(waitFor(5, () -> serviceManager.getEventsFromLogFile("Game", "level_up").contains("\"level\":3")));
        JSONArray events = new JSONObject(serviceManager.getEventsFromLogFile("Game", "level_up")).getJSONArray("events");
        assertEquals(1, events.length());
        assertEquals("Game", events.getJSONObject(0).getString("agent"));
        // An event name with no entries gives an empty events array rather than an error.
        assertEquals("{\"events\":[]}", serviceManager.getEventsFromLogFile("Game", "other"));
    }

    /** With exportLogEvent off nothing is written and reading gives no events (it threw before). */
    @Test
    public void eventsLogFileOff() throws Exception {
        TTPServiceManager serviceManager = startAsUnity();
        TTPAppInfo appInfo = (TTPAppInfo) serviceManager.getService(TTPAppInfo.class);
        HashMap<Class<?>, Object> services = new HashMap<>();
        services.put(TTPAppInfo.class, appInfo);
        // The configuration returns an empty object for any name, so the handler finds no
        // exportLogEvent flag.
        services.put(TTPConfiguration.class, new TTPConfiguration(appInfo) {
            @Override
            public JSONObject getConfiguration(String name) {
                return new JSONObject(); // additionalConfig without exportLogEvent
            }
        });
        // Clearing the private static singleton makes getInstance build a new handler, which init
        // then sets up from this service map.
        setField(TTPEventsFileHandler.class, null, "INSTANCE", null); // a fresh process: the handler was never set up with the flag on
        TTPEventsFileHandler.getInstance().init(new TTPServiceManager.ServiceMap(services));
        serviceManager.writeEventToEventsFileHandler("level_up", "Game", "{\"level\":3}");
        assertEquals("{\"events\":[]}", serviceManager.getEventsFromLogFile("Game", "level_up"));
    }
}
