/*
 * Drives the attribution service's report to the game through a Unity messenger delegate and
 * checks what reaches the game, what is stored, and when nothing is sent. Non-organic data is
 * reported at once. An organic install instead polls a local backend, with its delays shortened by
 * reflection, and the tests wait on the count of AppsFlyerInstallationReceived messages. Tests
 * that start a backend keep it in a field so tearDown can stop it.
 */
package com.caltavia.ttplugins.core;

import android.content.Context;

import com.caltavia.ttplugins.appsflyer.unity.TTPUnityAppsFlyerDelegate;
import com.caltavia.ttplugins.core.common.TTPAttribution;
import com.caltavia.ttplugins.core.common.TTPLocalStorage;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import localbackend.LocalBackend;

import static com.caltavia.ttplugins.Harness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AttributionTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Set only by tests that start the local server and null otherwise, which tearDown checks
     * before stopping it.
     */
    private LocalBackend backend;
    private TTPServiceManager manager;

    @After
    public void tearDown() {
        if (backend != null) {
            backend.stop();
        }
    }

    private TTPAttribution attribution() {
        return (TTPAttribution) manager.getService(TTPAttribution.class);
    }

    /**
     * Each call wraps the manager's Unity messenger in a new delegate, so reports land among the
     * messages the harness captures.
     */
    private TTPUnityAppsFlyerDelegate gameMessenger() {
        return new TTPUnityAppsFlyerDelegate(manager.getUnityMessenger());
    }

    /**
     * Counts the AppsFlyerInstallationReceived calls that sentSince returns from 0 on; the
     * once-per-install checks compare this count with 0 or 1.
     */
    private static int received() {
        return sentSince(0, "AppsFlyerInstallationReceived(").size();
    }

    /** Job 5: non-organic data goes to the game once per install, "NA" for an empty value. */
    @Test
    public void nonOrganicInstallIsReportedOnce() throws Exception {
        manager = startAsUnity();
        TTPLocalStorage storage = (TTPLocalStorage) manager.getService(TTPLocalStorage.class);
        attribution().handleAttributionReportToGame(gameMessenger(), "mmp-1", "", "spring_ua", "unityads_int");
        // The second report carries different values, and the message, count and stored fields
        // below still match the first call, which shows only one report per install is taken.
        attribution().handleAttributionReportToGame(gameMessenger(), "mmp-1", "c-2", "other", "applovin_int");
        assertEquals("{\"campaignId\":\"NA\",\"mediaSource\":\"unityads_int\",\"campaignName\":\"spring_ua\"}", unityMessage("AppsFlyerInstallationReceived"));
        assertEquals(1, received());
        assertEquals("unityads_int", storage.getString("savedMediaSource"));
        assertEquals("spring_ua", storage.getString("savedCampaignName"));
        // The empty campaign id is stored as given; only the message to the game carries NA.
        assertEquals("", storage.getString("savedUaCampaign"));
        assertTrue(storage.getBoolean("attributionReportedToGame", false));
    }

    /** More than 24 h after install nothing is reported. */
    @Test
    public void installOlderThanADayIsNotReported() throws Exception {
        // The install time is written into the shared preferences before start, 25 * 3600 * 1000 =
        // 90,000,000 ms in the past, which is past the 24 h limit.
        RuntimeEnvironment.getApplication().getSharedPreferences("TTPluginsLocalStorage", Context.MODE_PRIVATE).edit()
                .putLong("ttpInstallTime", System.currentTimeMillis() - 25 * 3600 * 1000L).commit();
        manager = startAsUnity();
        attribution().handleAttributionReportToGame(gameMessenger(), "mmp-1", "c-1", "spring_ua", "unityads_int");
        assertEquals(0, received());
    }

    /** An organic install polls the attribution server, which knows this install. */
    @Test
    public void organicInstallIsResolvedByTheServer() throws Exception {
        // The fixture is keyed by app id and then by the install id passed below; its af_c_id
        // value is expected as campaignId in the message.
        Files.write(new File(folder.getRoot(), "attribution.json").toPath(),
                ("{\"com.calnorex.bombevolution\": {\"mmp-2\": {\"media_source\": \"unityads_int\", \"campaign\": \"spring_ua\", "
                        + "\"af_c_id\": \"c-77\"}}}").getBytes());
        backend = startBackend(folder.getRoot());
        manager = startAsUnity();
        // Three 1 s delays let the poll finish well within the 10 s wait.
        shortRetries(1, 1, 1);
        attribution().handleAttributionReportToGame(gameMessenger(), "mmp-2", "", "", "Organic");
        // Nothing is sent during the call for an organic source; the report only arrives later
        // from the poll.
        assertEquals(0, received());
        assertTrue(waitFor(10, () -> received() == 1));
        assertEquals("{\"campaignId\":\"c-77\",\"mediaSource\":\"unityads_int\",\"campaignName\":\"spring_ua\"}", unityMessage("AppsFlyerInstallationReceived"));
    }

    /** Nothing on the server: polling stops after the last delay (serverAttributionNotFound to analytics). */
    @Test
    public void organicInstallUnknownToTheServerGivesUp() throws Exception {
        backend = startBackend(folder.getRoot());
        manager = startAsUnity();
        shortRetries(1, 1, 1);
        // Lowercase organic takes the polling path too, since no report is expected and the
        // retries run.
        attribution().handleAttributionReportToGame(gameMessenger(), "mmp-3", "", "", "organic");
        // mRetries reaching 3, one per delay in the shortened list, shows that polling went
        // through every delay.
        assertTrue(waitFor(10, () -> (int) getField(TTPAttribution.class, attribution(), "mRetries") == 3));
        assertEquals(0, received());
        // The reported flag is not written when the server has nothing for this install.
        assertFalse(((TTPLocalStorage) manager.getService(TTPLocalStorage.class)).hasKey("attributionReportedToGame"));
    }

    /** The delays between polls (seconds), shortened from the shipped 20 s .. 360 s for the test. */
    private void shortRetries(Integer... delays) {
        // Edits the service's own delay list in place; this has to run after startAsUnity and
        // before the report so the first poll already uses the short delays.
        List<Integer> list = getField(TTPAttribution.class, attribution(), "mRetryDelaysList");
        list.clear();
        list.addAll(Arrays.asList(delays));
    }
}
