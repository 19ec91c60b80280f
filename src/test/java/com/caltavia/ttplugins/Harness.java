package com.caltavia.ttplugins;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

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
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import localbackend.LocalBackend;

import static org.robolectric.Shadows.shadowOf;

/** Unity's start as the tests play it, and the waits, network, backend, service map, private fields, views and Unity messages they share. */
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
        // Every static the app sets up is cleared, so each start builds everything new, just as a
        // new process would.
        setField(TTPCommunicationInterface.class, TTPCommunicationInterface.getInstance(), "mServiceManager", null);
        setField(FirebaseAnalytics.class, null, "instance", null);
        setField(FirebaseRemoteConfig.class, null, "instance", null);
        setField(FirebaseCrashlytics.class, null, "instance", null);
        setField(LocalUserPropertyManager.class, null, "mInstance", null);
        // With both instances cleared, isInitialized() is false and the initialize() call below
        // runs again.
        setField(WorkManagerImpl.class, null, "sDefaultInstance", null);
        setField(WorkManagerImpl.class, null, "sDelegatedInstance", null);
        TTPAnalytics.midSessionKeys = null;
        TTPAnalytics.midSessionAttachedListener = false;
        ClikFirebaseEventsFiltering.setCountryCode(null);
        Context context = RuntimeEnvironment.getApplication();
        if (!WorkManager.isInitialized()) WorkManager.initialize(context, new Configuration.Builder().build());
        // Cleared so that message indexes passed to sentSince() count from this start.
        UnityPlayer.messages.clear();
        // the device's disk: the feature-file download checks the space before it writes
        ShadowStatFs.registerStats(context.getFilesDir(), 100000, 100000, 100000);
        // With no intent given, the activity starts with a null intent.
        activity = Robolectric.buildActivity(UnityPlayerActivity.class, intent.length > 0 ? intent[0] : null).setup();
        TTPCommunicationInterface.getInstance().setup();
        return TTPCommunicationInterface.getInstance().getServiceManager();
    }

    /** Sets a private field of that type on the target (null for a static field). */
    public static void setField(Class<?> type, Object target, String name, Object value) throws Exception {
        field(type, name).set(target, value);
    }

    /** A private field of that type, read from the target. */
    @SuppressWarnings("unchecked")
    public static <T> T getField(Class<?> type, Object target, String name) {
        try {
            return (T) field(type, name).get(target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        // Looks only at the given type, not its superclasses, so callers pass the class that
        // declares the field.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Drains the main looper until the condition holds, for at most the given seconds. */
    public static boolean waitFor(int seconds, BooleanSupplier condition) throws InterruptedException {
        // For example, 5 seconds means a 5000 ms deadline. One last idle and check after it still
        // counts.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            // The pause lets background threads move on between main-looper drains.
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
        // Set before bind, so a port still in TIME_WAIT from an earlier run can be bound.
        socket.setReuseAddress(true);
        onPort(() -> {
            socket.bind(new InetSocketAddress("127.0.0.1", LocalBackend.PORT));
            return socket;
        });
        Thread closer = new Thread(() -> {
            while (!socket.isClosed()) {
                try {
                    // Each client sees its connection close without an answer. Once the socket is
                    // closed, accept throws and the loop ends.
                    socket.accept().close();
                } catch (Exception ignored) {
                }
            }
        });
        // A daemon thread, so it does not keep the test JVM alive.
        closer.setDaemon(true);
        closer.start();
        return socket;
    }

    /** Binds the fixed port, waiting while another run on this machine holds it. */
    private static <T> T onPort(Callable<T> bind) throws Exception {
        // Other runs are waited for up to 3 minutes, with a retry every half second.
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
    public static HashMap<Class<?>, Object> services(TTPServiceManager manager) {
        Object map = getField(TTPServiceManager.class, manager, "mServiceMap");
        // A copy, so that changes made by a test do not reach the running map.
        return new HashMap<>(Harness.<HashMap<Class<?>, Object>>getField(TTPServiceManager.ServiceMap.class, map, "mServiceMap"));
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

    /** The first view of that type right under the last start's content view, or null. */
    public static <T extends View> T contentChild(Class<T> type) {
        ViewGroup content = activity.get().findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (type.isInstance(content.getChildAt(i))) {
                return type.cast(content.getChildAt(i));
            }
        }
        return null;
    }

    /** The banner that the banner container under the last start's content view is showing, or null. */
    public static View shownBanner() {
        FrameLayout box = contentChild(FrameLayout.class);
        return box != null && box.getVisibility() == View.VISIBLE && box.getChildCount() > 0 ? box.getChildAt(0) : null;
    }

    public static boolean unityGot(String method) {
        return unityMessage(method) != null;
    }

    /** The message of the last Unity call of that method, or null. */
    public static String unityMessage(String method) {
        // The "(" keeps a method from matching a longer name that starts with it.
        List<String> got = sentSince(0, method + "(");
        if (got.isEmpty()) {
            return null;
        }
        String last = got.get(got.size() - 1);
        // For example, "OnReady(abc)" with method "OnReady" gives "abc".
        return last.substring(method.length() + 1, last.length() - 1);
    }

    /**
     * The calls sent to Unity from message number {@code from} on (UnityPlayer.messages.size() earlier), in order,
     * that start with a prefix given: "Method(payload)", or "Object.Method(payload)" for objects other than TTPluginsGameObject.
     */
    public static List<String> sentSince(int from, String... prefixes) {
        // The default object's prefix is stripped, so its calls match on the bare method name.
        return UnityPlayer.messages.stream().skip(from).map(m -> m.replaceFirst("^TTPluginsGameObject\\.", ""))
                .filter(m -> Arrays.stream(prefixes).anyMatch(m::startsWith)).collect(Collectors.toList());
    }
}
