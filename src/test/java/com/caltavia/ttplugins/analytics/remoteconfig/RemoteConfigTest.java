/*
 * Runs the remote-config flow against a local backend that serves a template written into a
 * temporary folder, and checks what Unity is sent through UnityPlayer messages. serveTemplate
 * writes that template: four parameters holding plain text or JSON strings, one of which points at
 * a zip by URL and MD5 checksum. The three tests cover a normal fetch followed by value and
 * dictionary requests, a mid-session refetch after the template is rewritten, and a backend that
 * accepts connections but never answers. In that last test Robolectric's main looper is advanced
 * by hand to reach the request and config timeouts.
 */
package com.caltavia.ttplugins.analytics.remoteconfig;

import com.caltavia.ttplugins.analytics.TTPAnalytics;
import com.caltavia.ttplugins.core.TTPServiceManager;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import localbackend.LocalBackend;

import static com.caltavia.ttplugins.Harness.*;
import static com.caltavia.ttplugins.analytics.AnalyticsTestSupport.*;
import static org.junit.Assert.*;

/** Job 16 (remote config: defaults, fetch, feature files, value requests, timeout) and job 17 (mid-session). */
@RunWith(RobolectricTestRunner.class)
public class RemoteConfigTest {
    /**
     * Each test gets a fresh folder, so one test's template and zip cannot be served to another.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private LocalBackend backend;
    /**
     * Only the timeout test opens this socket; closing it in tearDown frees the port for the next
     * test's backend.
     */
    private ServerSocket silentServer;

    @After
    public void tearDown() throws Exception {
        if (backend != null) backend.stop();
        if (silentServer != null) silentServer.close();
    }

    /** The template the backend serves; fileConfig_levels points at a zip holding levels.json. */
    private void serveTemplate(String welcome, String levelsJson) throws Exception {
        File files = new File(folder.getRoot(), "files");
        files.mkdirs();
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("levels.json"));
            out.write(levelsJson.getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        Files.write(new File(files, "levels.zip").toPath(), zip.toByteArray());
        // BigInteger(1, ...) reads the digest as positive, and %032x pads it to 32 lowercase hex
        // digits, so leading zeros are kept.
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(zip.toByteArray())));
        // The feature-file entry: metadata carries the checksum and setting ids, and parameters
        // carry the zip's download URL.
        JSONObject levels = new JSONObject()
                .put("metadata", new JSONObject().put("md5checksum", md5).put("setting", "A").put("setting_id", "7"))
                .put("parameters", new JSONObject().put("url", "http://127.0.0.1:18080/remoteconfig/files/levels.zip"));
        JSONObject clik = new JSONObject()
                .put("metadata", new JSONObject().put("setting", "B").put("setting_id", "3"))
                .put("parameters", new JSONObject().put("interstitialInterval", 45));
        JSONObject game = new JSONObject().put("parameters", new JSONObject().put("startingCoins", 250));
        // Every value takes the defaultValue.value shape, and the JSON parameters go in as strings
        // inside it.
        JSONObject parameters = new JSONObject()
                .put("welcomeMessage", value(welcome))
                .put("clikConfig_ads", value(clik.toString()))
                .put("gameConfig", value(game.toString()))
                .put("fileConfig_levels", value(levels.toString()));
        Files.write(new File(folder.getRoot(), "remoteconfig.json").toPath(),
                new JSONObject().put("parameters", parameters).toString().getBytes(StandardCharsets.UTF_8));
    }

    private static JSONObject value(String v) throws Exception {
        return new JSONObject().put("defaultValue", new JSONObject().put("value", v));
    }

    @Test
    public void fetchedConfigWithFeatureFilesReachesUnityAndAnswersRequests() throws Exception {
        serveTemplate("Hello from the backend", "{\"levels\":[1,2,3]}");
        backend = startBackend(folder.getRoot());
        TTPServiceManager manager = startAsUnity();

        assertTrue(waitFor(10, () -> unityGot("RemoteConfigReady")));
        assertEquals("{\"fetchSucceeded\":true}", unityMessage("onRemoteFetchCompleted"));
        JSONObject config = new JSONObject(unityMessage("RemoteConfigReady"));
        assertEquals("Hello from the backend", config.getString("welcomeMessage"));
        // startingCoins and interstitialInterval sit in the nested parameters of gameConfig and
        // clikConfig_ads, yet Unity reads them at the top level of the config.
        assertEquals(250, config.getInt("startingCoins"));
        assertEquals(45, config.getInt("interstitialInterval"));
        // The feature file arrives as a map from entry name to a local file path; reading that
        // file back shows the zip was fetched and unpacked.
        String levelsPath = config.getJSONObject("fileConfig_levels").getString("levels.json");
        assertEquals("{\"levels\":[1,2,3]}", new String(Files.readAllBytes(new File(levelsPath).toPath()), StandardCharsets.UTF_8));
        // TTPRemoteConfig forwards the same config to Unity's core object
        assertTrue(waitFor(10, () ->
                unityMessage("OnRemoteConfigUpdate") != null && unityMessage("OnRemoteConfigUpdate").contains("Hello from the backend")));

        // The second argument is a timeout in seconds, as the 2-second request in the timeout test
        // shows. The config is already in here, so the answer is checked at once.
        manager.getAnalytics().getRemoteValue("welcomeMessage", 5);
        assertEquals("Hello from the backend", unityMessage("onRequestValueComplete"));
        // Several keys go in one string, separated by ';'.
        manager.getAnalytics().getRemoteDictionaryForKeys("welcomeMessage;startingCoins", 5);
        JSONObject dictionary = new JSONObject(unityMessage("onRequestValueDictionaryComplete"));
        assertEquals("Hello from the backend", dictionary.getString("welcomeMessage"));
        assertEquals(250, dictionary.getInt("startingCoins"));
    }

    @Test
    public void midSessionConfigReachesUnity() throws Exception {
        serveTemplate("Hello", "{\"levels\":[1]}");
        backend = startBackend(folder.getRoot());
        TTPServiceManager manager = startAsUnity();
        // Unity registers the mid-session keys and its callback
        TTPAnalytics.fetchMidSessionKeysAdded(new String[]{"fileConfig_levels"});
        TTPAnalytics.midSessionRemoteConfigUpdateCallbackAttached();
        assertTrue(waitFor(10, () -> unityGot("RemoteConfigReady")));

        // Rewriting the template with a four-level file lets the mid-session result be told apart
        // from the first fetch.
        serveTemplate("Hello again", "{\"levels\":[1,2,3,4]}");
        manager.getAnalytics().triggerMidSessionConfigFetch(com.caltavia.ttplugins.core.interfaces.Analytics.MidSessionFetchTriggerReason.MSFTR_ATTRIBUTION);
        assertTrue(waitFor(10, () -> unityGot("MidSessionConfigReady")));
        JSONObject midSession = new JSONObject(unityMessage("MidSessionConfigReady"));
        String levelsPath = midSession.getJSONObject("fileConfig_levels").getString("levels.json");
        assertEquals("{\"levels\":[1,2,3,4]}", new String(Files.readAllBytes(new File(levelsPath).toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void backendDownFallsBackToDefaultsAfterTheTimeout() throws Exception {
        // A backend that accepts but never answers: only the 10 s remote config timeout ends the wait.
        silentServer = new ServerSocket(LocalBackend.PORT, 50, java.net.InetAddress.getByName("127.0.0.1"));
        TTPServiceManager manager = startAsUnity();
        idle();
        manager.getAnalytics().getRemoteValue("startingCoins", 2);
        manager.getAnalytics().getRemoteValue("welcomeMessage", 30);
        manager.getAnalytics().getRemoteValue("noSuchKey", 30);
        // Clearing the messages makes sentSince(0, ...) below see only the answers to these three
        // requests.
        UnityPlayer.messages.clear();

        // the short request times out first and is answered empty
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        // After 2 seconds only the request with the 2-second timeout has been answered, with an
        // empty value; the two 30-second requests still wait.
        assertEquals(List.of("onRequestValueComplete()"), sentSince(0, "onRequestValueComplete("));

        // at 10 s the config is reset to the defaults asset and the waiting requests are answered
        ShadowLooper.idleMainLooper(8, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(waitFor(10, () -> unityGot("RemoteConfigReady")));
        JSONObject config = new JSONObject(unityMessage("RemoteConfigReady"));
        // Neither "Welcome" nor 100 was served by any backend here, so both come from the defaults
        // asset.
        assertEquals("Welcome", config.getString("welcomeMessage"));
        assertEquals(100, config.getInt("startingCoins"));
        // a key found nowhere is answered empty (the waiting requests are answered in no set order)
        assertEquals(List.of("onRequestValueComplete()", "onRequestValueComplete()", "onRequestValueComplete(Welcome)"),
                sentSince(0, "onRequestValueComplete(").stream().sorted().toList());
    }
}
