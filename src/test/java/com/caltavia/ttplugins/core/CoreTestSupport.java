package com.caltavia.ttplugins.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.lang.reflect.Field;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import localbackend.LocalBackend;

import static org.robolectric.Shadows.shadowOf;

/** Unity's start for the core tests, keeping the activity controller to drive its lifecycle. */
final class CoreTestSupport {
    private CoreTestSupport() {
    }

    static ActivityController<UnityPlayerActivity> startAsUnity() throws Exception {
        Field field = TTPCommunicationInterface.class.getDeclaredField("mServiceManager");
        field.setAccessible(true);
        field.set(TTPCommunicationInterface.getInstance(), null);
        UnityPlayer.messages.clear();
        ActivityController<UnityPlayerActivity> controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        TTPCommunicationInterface.getInstance().setup();
        return controller;
    }

    static TTPServiceManager serviceManager() {
        return TTPCommunicationInterface.getInstance().getServiceManager();
    }

    /**
     * The device has a validated internet network. Requests to hosts other than this machine go
     * to a closed local port (the JDK's default nonProxyHosts keep 127.* direct), so the
     * connectivity probes' fixed fallback URLs never reach an outside host.
     */
    static void onlineWithLocalHostsOnly() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "1");
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", "1");
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** The local backend replacement on its fixed port; waits while another run on this machine holds the port. */
    static LocalBackend startBackend(File dataDir) throws Exception {
        long end = System.currentTimeMillis() + 180_000;
        while (true) {
            try {
                return new LocalBackend(dataDir);
            } catch (BindException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
    }

    /**
     * The backend down: its port is held by a socket that closes every connection unanswered, so
     * no other run on this machine can bring a backend up on it meanwhile. Close it when done.
     */
    static ServerSocket backendDown() throws Exception {
        long end = System.currentTimeMillis() + 180_000;
        ServerSocket socket = new ServerSocket();
        socket.setReuseAddress(true);
        while (true) {
            try {
                socket.bind(new InetSocketAddress("127.0.0.1", LocalBackend.PORT));
                break;
            } catch (BindException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
        Thread closer = new Thread(() -> {
            while (!socket.isClosed()) {
                try {
                    socket.accept().close();
                } catch (Exception ignored) {
                }
            }
        });
        closer.setDaemon(true);
        closer.start();
        return socket;
    }

    /** Drains the main looper until the condition holds, for at most the given seconds. */
    static boolean waitFor(double seconds, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        idle();
        return condition.getAsBoolean();
    }

    /**
     * Runs the main looper. The privacy module's user-id worker needs a WorkManager, which the
     * test host does not start; that failure is not part of the core jobs and is let pass.
     */
    static void idle() {
        while (true) {
            try {
                shadowOf(Looper.getMainLooper()).idle();
                return;
            } catch (IllegalStateException e) {
                if (e.getMessage() == null || !e.getMessage().contains("WorkManager is not initialized")) {
                    throw e;
                }
            }
        }
    }

    static boolean sent(String message) {
        return UnityPlayer.messages.contains(message);
    }
}
