package com.caltavia.ttplugins;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.caltavia.ttplugins.analytics.LocalUserPropertyManager;
import com.caltavia.ttplugins.analytics.TTPAnalytics;
import com.caltavia.ttplugins.analyticsagents.firebase.ClikFirebaseEventsFiltering;
import com.caltavia.ttplugins.core.TTPCommunicationInterface;
import com.caltavia.ttplugins.core.TTPServiceManager;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.lang.reflect.Field;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import localbackend.LocalBackend;

import static org.robolectric.Shadows.shadowOf;

/** Unity's start as the tests play it, and the waits, network, backend, service map and Unity messages they share. */
public final class Harness {
    /** Unity's activity of the last start. */
    public static ActivityController<UnityPlayerActivity> activity;

    private Harness() {
    }

    /**
     * A new app run: the statics made new, WorkManager set up as the device's start-up provider does,
     * the player activity (started with the given intent, if any), then C#'s setup().
     */
    public static TTPServiceManager startAsUnity(Intent... intent) throws Exception {
        clear(TTPCommunicationInterface.class, "mServiceManager", TTPCommunicationInterface.getInstance());
        clear(FirebaseAnalytics.class, "instance", null);
        clear(FirebaseRemoteConfig.class, "instance", null);
        clear(FirebaseCrashlytics.class, "instance", null);
        clear(LocalUserPropertyManager.class, "mInstance", null);
        clear(WorkManagerImpl.class, "sDefaultInstance", null);
        clear(WorkManagerImpl.class, "sDelegatedInstance", null);
        TTPAnalytics.midSessionKeys = null;
        TTPAnalytics.midSessionAttachedListener = false;
        ClikFirebaseEventsFiltering.setGetCode(null);
        Context context = RuntimeEnvironment.getApplication();
        if (!WorkManager.isInitialized()) WorkManager.initialize(context, new Configuration.Builder().build());
        UnityPlayer.messages.clear();
        // the device's disk: the feature-file download checks the space before it writes
        ShadowStatFs.registerStats(context.getFilesDir(), 100000, 100000, 100000);
        activity = Robolectric.buildActivity(UnityPlayerActivity.class, intent.length > 0 ? intent[0] : null).setup();
        TTPCommunicationInterface.getInstance().setup();
        return TTPCommunicationInterface.getInstance().getServiceManager();
    }

    private static void clear(Class<?> type, String name, Object target) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, null);
    }

    /** Drains the main looper until the condition holds, for at most the given seconds. */
    public static boolean waitFor(int seconds, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        idle();
        return condition.getAsBoolean();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The local backend replacement on its fixed port. */
    public static LocalBackend startBackend(File dataDir) throws Exception {
        return onPort(() -> new LocalBackend(dataDir));
    }

    /**
     * The backend down: its port is held by a socket that closes every connection unanswered, so
     * no other run on this machine can bring a backend up on it meanwhile. Close it when done.
     */
    public static ServerSocket backendDown() throws Exception {
        ServerSocket socket = new ServerSocket();
        socket.setReuseAddress(true);
        onPort(() -> {
            socket.bind(new InetSocketAddress("127.0.0.1", LocalBackend.PORT));
            return socket;
        });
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

    /** Binds the fixed port, waiting while another run on this machine holds it. */
    private static <T> T onPort(Callable<T> bind) throws Exception {
        long end = System.currentTimeMillis() + 180_000;
        while (true) {
            try {
                return bind.call();
            } catch (BindException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
    }

    /** A copy of the running service map, for building a module on other services' answers. */
    @SuppressWarnings("unchecked")
    public static HashMap<Class<?>, Object> services(TTPServiceManager manager) throws Exception {
        Field mapField = TTPServiceManager.class.getDeclaredField("mServiceMap");
        mapField.setAccessible(true);
        TTPServiceManager.ServiceMap map = (TTPServiceManager.ServiceMap) mapField.get(manager);
        Field inner = TTPServiceManager.ServiceMap.class.getDeclaredField("mServiceMap");
        inner.setAccessible(true);
        return new HashMap<>((HashMap<Class<?>, Object>) inner.get(map));
    }

    /**
     * The device has a validated internet network. Requests to hosts other than this machine go
     * to a closed local port (the JDK's default nonProxyHosts keep 127.* direct), so the
     * connectivity probes' fixed fallback URLs never reach an outside host.
     */
    public static void onlineWithLocalHostsOnly() {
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

    public static boolean unityGot(String method) {
        return unityMessage(method) != null;
    }

    /** The message of the last Unity call of that method, or null. */
    public static String unityMessage(String method) {
        String found = null;
        String prefix = "TTPluginsGameObject." + method + "(";
        for (String message : UnityPlayer.messages) {
            if (message.startsWith(prefix)) {
                found = message.substring(prefix.length(), message.length() - 1);
            }
        }
        return found;
    }
}
