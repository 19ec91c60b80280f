/*
 * Runs the connectivity and geo services against a local backend that serves a geo.json from a
 * temporary folder. An outage is simulated by stopping the backend and opening backendDown for the
 * rest of the test. Connectivity results are read from the messages captured on UnityPlayer, and
 * geo results from local storage and the service. The backend is started before startAsUnity, so
 * the fetch at start has a server to reach.
 */
package com.caltavia.ttplugins.core;

import com.caltavia.ttplugins.Harness;
import com.caltavia.ttplugins.core.common.TTPConnectivityManager;
import com.caltavia.ttplugins.core.common.TTPLocalStorage;
import com.caltavia.ttplugins.core.interfaces.GeoService;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

import localbackend.LocalBackend;

import static com.caltavia.ttplugins.Harness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ConnectivityGeoTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private LocalBackend backend;

    /**
     * The response file is written before the server starts, because the backend serves from that
     * folder.
     */
    private void startBackend(String geoJson) throws Exception {
        Files.write(new File(folder.getRoot(), "geo.json").toPath(), geoJson.getBytes());
        backend = Harness.startBackend(folder.getRoot());
    }

    @After
    public void tearDown() {
        if (backend != null) {
            backend.stop();
        }
    }

    /** Job 3, and the server-down path: the check probes the local replacement; the status flips with it. */
    @Test
    public void internetCheckFollowsTheServer() throws Exception {
        startBackend("{}");
        onlineWithLocalHostsOnly();
        TTPConnectivityManager connectivity = startAsUnity().getConnectivityManager();

        connectivity.checkInternetConnection();
        assertTrue(waitFor(10, () -> "true".equals(unityMessage("OnInternetConnectionCheckFinished"))));
        assertEquals("true", unityMessage("OnConnectivityStatusChanged"));
        assertTrue(connectivity.isConnectedToTheInternet());

        backend.stop();
        // Set to null so tearDown does not stop the backend a second time.
        backend = null;
        // The socket from backendDown stays open for the block and is closed by try-with-resources
        // at its end.
        try (ServerSocket down = backendDown()) {
            // Clearing the captured messages makes unityMessage return only the results of the
            // second check.
            UnityPlayer.messages.clear();
            Thread.sleep(1100); // checks within one second are answered from the first
            connectivity.checkInternetConnection();
            // A longer wait than for the first check leaves time for every probe to fail.
            assertTrue(waitFor(20, () -> "false".equals(unityMessage("OnInternetConnectionCheckFinished"))));
            assertEquals("false", unityMessage("OnConnectivityStatusChanged"));
            assertEquals(TTPConnectivityManager.NetworkStatus.NotReachable, connectivity.getConnectionStatus());
        }
    }

    /** Job 4: the code comes from the server, is cached under geoCode and the delegates hear it. */
    @Test
    public void geoCodeFromServer() throws Exception {
        startBackend("{\"geoCode\": \"CN\"}");
        TTPServiceManager serviceManager = startAsUnity();
        GeoService geo = (GeoService) serviceManager.getService(GeoService.class);
        TTPLocalStorage storage = (TTPLocalStorage) serviceManager.getService(TTPLocalStorage.class);
        // The code is fetched in the background after start, so the test waits until the cached
        // key appears.
        assertTrue(waitFor(10, () -> "CN".equals(storage.getString("geoCode"))));
        assertEquals("CN", geo.getGeo());
        // the connectivity manager, a registered delegate, swaps its probes for China
        List<?> probes = getField(TTPConnectivityManager.class, serviceManager.getConnectivityManager(), "mValidationUrls");
        assertTrue(probes.contains(new URL("https://connect.rom.miui.com/generate_204")));

        // server down: the cached code stays
        backend.stop();
        backend = null;
        try (ServerSocket down = backendDown()) {
            // The failed request must leave the cached code in place.
            geo.connectToGEOServer();
            assertEquals("CN", geo.getGeo());
        }
    }
}
