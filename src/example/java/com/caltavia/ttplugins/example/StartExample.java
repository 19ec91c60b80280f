/*
 * Runs the plug-in end to end inside a Robolectric JVM test, with a local backend serving a
 * temporary copy of the fixture files under src/example/backend. The order of setup matters: the
 * network is faked as online, WorkManager is initialized, the player activity is built, and
 * setup() runs before the service manager is fetched. Calls are made in batches, and between
 * batches the main looper is idled so posted callbacks and background results land. Results are
 * printed, then the messages Unity received. The backend is stopped in the finally block, even
 * when a step throws.
 */
package com.caltavia.ttplugins.example;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.caltavia.ttplugins.core.TTPCommunicationInterface;
import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.interfaces.GeoService;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import localbackend.LocalBackend;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: plays Unity's part on the Android host (Robolectric). It starts the local backend
 * replacement, launches the player activity, calls setup() as Unity's C# does, makes a few of
 * Unity's calls and prints every message that reached Unity.
 * Run: mvn -B -q test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        // the backend keeps what it is told in its data files: it works on a copy
        File data = Files.createTempDirectory("backend").toFile();
        // The path is relative, so the test has to run from the project root. File.listFiles
        // returns null for a missing directory, which fails the loop at once.
        for (File file : new File("src/example/backend").listFiles()) {
            Files.copy(file.toPath(), new File(data, file.getName()).toPath());
        }
        // Created before the try, so the finally block always has a backend to stop. If
        // construction throws, there is nothing to stop.
        LocalBackend backend = new LocalBackend(data);
        try {
            // Done first, so the fake network is in place before any plug-in code runs.
            deviceOnline();
            // as the device's start-up provider does before the app runs
            WorkManager.initialize(RuntimeEnvironment.getApplication(), new Configuration.Builder().build());
            // Robolectric's setup() drives the activity through create, start and resume, and
            // get() returns the live instance.
            UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
            // Called before getServiceManager, in the same order Unity's C# uses.
            TTPCommunicationInterface.getInstance().setup();
            TTPServiceManager serviceManager = TTPCommunicationInterface.getInstance().getServiceManager();

            System.out.println("getPackageInfo():\n" + TTPCommunicationInterface.getInstance().getPackageInfo());
            serviceManager.getConnectivityManager().checkInternetConnection();
            serviceManager.setMissionCompletedId("7");
            serviceManager.getOnDemandResources().installBundle("levels");
            // The bundle arrives as raw bytes, which are decoded as UTF-8 text for printing.
            System.out.println("getBundleData(levels): " + new String(serviceManager.getOnDemandResources().getBundleData("levels"), "UTF-8"));
            serviceManager.ShowInAppReview();
            serviceManager.writeEventToEventsFileHandler("level_up", "Game", "{\"level\":7}");
            System.out.println("getSavableCLIKInfo(): " + serviceManager.getClikInfoService().getSavableCLIKInfo());

            // Twenty rounds of about 100 ms each give roughly two seconds. idle() runs the tasks
            // already posted to the main looper, and the sleep lets background threads finish and
            // post more.
            for (int i = 0; i < 20; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(100);
            }
            serviceManager.getAnalytics().logEvent(2L, "levelCompleted", new JSONObject().put("level", 7), false);
            System.out.println("getConsent(): " + serviceManager.getPrivacySettings().getConsent());
            System.out.println("getBanners().show(): " + serviceManager.getBanners().show());
            System.out.println("getInterstitials().show(level_end): " + serviceManager.getInterstitials().show("level_end"));
            System.out.println("getRewardedAds().show(shop): " + serviceManager.getRewardedAds().show("shop"));
            for (int i = 0; i < 20; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(100);
            }
            // getService is looked up by class, so the result is cast to the requested interface.
            System.out.println("getGeo(): " + ((GeoService) serviceManager.getService(GeoService.class)).getGeo());
            System.out.println("getEventsFromLogFile(Game, level_up): " + serviceManager.getEventsFromLogFile("Game", "level_up"));
            ArrayList<View> button = new ArrayList<>();
            // Collects views whose text contains "Show IDs". get(0) throws if no such button
            // exists.
            activity.getWindow().getDecorView().findViewsWithText(button, "Show IDs", View.FIND_VIEWS_WITH_TEXT);
            button.get(0).performClick();
            // Lets the click's posted work run, so the popup exists before it is read.
            shadowOf(Looper.getMainLooper()).idle();
            // The most recently shown popup is taken to be the one the click opened.
            ViewGroup popup = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
            System.out.println("The Show IDs button's popup:");
            // Child 0 is skipped. Each later child is treated as a row whose first two children
            // are the label and value TextViews.
            for (int i = 1; i < popup.getChildCount(); i++) {
                ViewGroup line = (ViewGroup) popup.getChildAt(i);
                System.out.println("  " + ((TextView) line.getChildAt(0)).getText() + ": " + ((TextView) line.getChildAt(1)).getText());
            }
            System.out.println("Messages that reached Unity:");
            // Read last, after all the idling, so messages sent late by callbacks are included.
            for (String message : UnityPlayer.messages) {
                System.out.println("  " + message);
            }
        } finally {
            // Stops the backend whether the steps passed or threw.
            backend.stop();
        }
    }

    /**
     * The device has a validated internet network; requests to hosts other than this machine go
     * to a closed local port (127.* stays direct), so the reachability probes' fixed fallback URLs
     * never leave the machine.
     */
    private static void deviceOnline() {
        for (String scheme : new String[]{"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", "1");
        }
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // Registers the capabilities on the active network, so checks against it report internet,
        // validated and Wi-Fi.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }
}
