package com.caltavia.ttplugins.example;

import android.os.Looper;

import com.caltavia.ttplugins.core.TTPCommunicationInterface;
import com.caltavia.ttplugins.core.TTPServiceManager;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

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
        LocalBackend backend = new LocalBackend(new File("src/example/backend"));
        try {
            Robolectric.buildActivity(UnityPlayerActivity.class).setup();
            TTPCommunicationInterface.getInstance().setup();
            TTPServiceManager serviceManager = TTPCommunicationInterface.getInstance().getServiceManager();

            System.out.println("getPackageInfo():\n" + TTPCommunicationInterface.getInstance().getPackageInfo());
            serviceManager.getConnectivityManager().checkInternetConnection();
            serviceManager.setMissionCompletedId("7");

            for (int i = 0; i < 20; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(100);
            }
            System.out.println("Messages that reached Unity:");
            for (String message : UnityPlayer.messages) {
                System.out.println("  " + message);
            }
        } finally {
            backend.stop();
        }
    }
}
