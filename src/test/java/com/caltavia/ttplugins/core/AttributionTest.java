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
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import localbackend.LocalBackend;

import static com.caltavia.ttplugins.Harness.*;
import static com.caltavia.ttplugins.core.CoreTestSupport.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AttributionTest {
    private static final String RECEIVED = "TTPluginsGameObject.AppsFlyerInstallationReceived(";
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private LocalBackend backend;

    @After
    public void tearDown() {
        if (backend != null) {
            backend.stop();
        }
    }

    private TTPAttribution attribution() {
        return (TTPAttribution) CoreTestSupport.serviceManager().getService(TTPAttribution.class);
    }

    private TTPUnityAppsFlyerDelegate gameMessenger() {
        return new TTPUnityAppsFlyerDelegate(CoreTestSupport.serviceManager().getUnityMessenger());
    }

    private static long received() {
        return com.unity3d.player.UnityPlayer.messages.stream().filter(m -> m.startsWith(RECEIVED)).count();
    }

    /** Job 5: non-organic data goes to the game once per install, "NA" for an empty value. */
    @Test
    public void nonOrganicInstallIsReportedOnce() throws Exception {
        TTPLocalStorage storage = (TTPLocalStorage) startAsUnity().getService(TTPLocalStorage.class);
        attribution().handleAttributionReportToGame(gameMessenger(), "mmp-1", "", "spring_ua", "unityads_int");
        attribution().handleAttributionReportToGame(gameMessenger(), "mmp-1", "c-2", "other", "applovin_int");
        assertTrue(sent(RECEIVED + "{\"campaignId\":\"NA\",\"mediaSource\":\"unityads_int\",\"campaignName\":\"spring_ua\"})"));
        assertEquals(1, received());
        assertEquals("unityads_int", storage.getString("savedMediaSource"));
        assertEquals("spring_ua", storage.getString("savedCampaignName"));
        assertEquals("", storage.getString("savedUaCampaign"));
        assertTrue(storage.getBoolean("attributionReportedToGame", false));
    }

    /** More than 24 h after install nothing is reported. */
    @Test
    public void installOlderThanADayIsNotReported() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("TTPluginsLocalStorage", Context.MODE_PRIVATE).edit()
                .putLong("ttpInstallTime", System.currentTimeMillis() - 25 * 3600 * 1000L).commit();
        startAsUnity();
        attribution().handleAttributionReportToGame(gameMessenger(), "mmp-1", "c-1", "spring_ua", "unityads_int");
        assertEquals(0, received());
    }

    /** An organic install polls the attribution server, which knows this install. */
    @Test
    public void organicInstallIsResolvedByTheServer() throws Exception {
        Files.write(new File(folder.getRoot(), "attribution.json").toPath(),
                ("{\"com.calnorex.bombevolution\": {\"mmp-2\": {\"media_source\": \"unityads_int\", \"campaign\": \"spring_ua\", "
                        + "\"af_c_id\": \"c-77\"}}}").getBytes());
        backend = startBackend(folder.getRoot());
        startAsUnity();
        shortRetries(1, 1, 1);
        attribution().handleAttributionReportToGame(gameMessenger(), "mmp-2", "", "", "Organic");
        assertEquals(0, received());
        assertTrue(waitFor(10, () -> received() == 1));
        assertTrue(sent(RECEIVED + "{\"campaignId\":\"c-77\",\"mediaSource\":\"unityads_int\",\"campaignName\":\"spring_ua\"})"));
    }

    /** Nothing on the server: polling stops after the last delay (serverAttributionNotFound to analytics). */
    @Test
    public void organicInstallUnknownToTheServerGivesUp() throws Exception {
        backend = startBackend(folder.getRoot());
        startAsUnity();
        shortRetries(1, 1, 1);
        attribution().handleAttributionReportToGame(gameMessenger(), "mmp-3", "", "", "organic");
        Field retries = TTPAttribution.class.getDeclaredField("mRetries");
        retries.setAccessible(true);
        assertTrue(waitFor(10, () -> retriesOf(retries) == 3));
        assertEquals(0, received());
        assertFalse(((TTPLocalStorage) CoreTestSupport.serviceManager().getService(TTPLocalStorage.class)).hasKey("attributionReportedToGame"));
    }

    private int retriesOf(Field retries) {
        try {
            return retries.getInt(attribution());
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /** The delays between polls (seconds), shortened from the shipped 20 s .. 360 s for the test. */
    @SuppressWarnings("unchecked")
    private void shortRetries(Integer... delays) throws Exception {
        Field field = TTPAttribution.class.getDeclaredField("mRetryDelaysList");
        field.setAccessible(true);
        List<Integer> list = (List<Integer>) field.get(attribution());
        list.clear();
        list.addAll(Arrays.asList(delays));
    }
}
