package com.caltavia.ttplugins.privacysettings;

import com.caltavia.ttplugins.analytics.AnalyticsTestSupport;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.caltavia.ttplugins.core.TTPCommunicationInterface;
import com.caltavia.ttplugins.core.TTPServiceManager;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import localbackend.LocalBackend;

import static org.robolectric.Shadows.shadowOf;

/** Unity's start for the privacy and push tests, and what they read back. */
public final class PrivacyTestSupport {
    private PrivacyTestSupport() {
    }

    /** The player activity (started with the given intent, if any), then C#'s setup(). */
    public static TTPServiceManager startAsUnity(Intent intent) throws Exception {
        Field field = TTPCommunicationInterface.class.getDeclaredField("mServiceManager");
        field.setAccessible(true);
        field.set(TTPCommunicationInterface.getInstance(), null);
        // WorkManager is one per process; each test's app gets its own, as each app run would.
        for (String name : new String[] {"sDefaultInstance", "sDelegatedInstance"}) {
            Field instance = androidx.work.impl.WorkManagerImpl.class.getDeclaredField(name);
            instance.setAccessible(true);
            instance.set(null, null);
        }
        UnityPlayer.messages.clear();
        if (intent != null) {
            Robolectric.buildActivity(UnityPlayerActivity.class, intent).setup();
        } else {
            Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        }
        TTPCommunicationInterface.getInstance().setup();
        return TTPCommunicationInterface.getInstance().getServiceManager();
    }

    public static TTPPrivacySettings privacy(TTPServiceManager manager) {
        return (TTPPrivacySettings) manager.getPrivacySettings();
    }

    public static TTPServiceManager.ServiceMap serviceMap(TTPServiceManager manager) throws Exception {
        Field field = TTPServiceManager.class.getDeclaredField("mServiceMap");
        field.setAccessible(true);
        return (TTPServiceManager.ServiceMap) field.get(manager);
    }

    /** The local backend with privacy.json holding the given settings. */
    public static LocalBackend backend(File dir, String privacySettings) throws Exception {
        Files.write(new File(dir, "privacy.json").toPath(), privacySettings.getBytes(StandardCharsets.UTF_8));
        // The port may still be held by another test run on this machine for a while.
        for (long end = System.currentTimeMillis() + 120000; ; Thread.sleep(200)) {
            try {
                return new LocalBackend(dir);
            } catch (java.net.BindException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
            }
        }
    }

    /** A server that is down: the port takes connections and drops them at once. */
    public static java.io.Closeable serverDown() throws Exception {
        java.net.ServerSocket socket = new java.net.ServerSocket();
        socket.setReuseAddress(true);
        for (long end = System.currentTimeMillis() + 120000; ; Thread.sleep(200)) {
            try {
                socket.bind(new java.net.InetSocketAddress("127.0.0.1", LocalBackend.PORT));
                break;
            } catch (java.net.BindException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
            }
        }
        Thread dropper = new Thread(() -> {
            while (!socket.isClosed()) {
                try {
                    socket.accept().close();
                } catch (java.io.IOException e) {
                    return;
                }
            }
        });
        dropper.setDaemon(true);
        dropper.start();
        return socket;
    }

    /** What the backend kept (privacyUsers.json). */
    public static JSONObject kept(LocalBackend backend) {
        synchronized (backend) {   // as the routes write it
            return backend.data("privacyUsers");
        }
    }

    /** Runs the main looper until the condition holds (background threads get up to 10 s). */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        AnalyticsTestSupport.waitFor(what, condition);
    }

    /** The message of the last Unity call of that method, or null. */
    public static String unityMessage(String method) {
        String found = null;
        for (String message : UnityPlayer.messages) {
            int start = message.indexOf("." + method + "(");
            if (start >= 0) {
                found = message.substring(start + method.length() + 2, message.length() - 1);
            }
        }
        return found;
    }

    /** The form WebView shown over the activity, or null. */
    public static WebView formWebView(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            if (child instanceof WebView) {
                return (WebView) child;
            }
        }
        return null;
    }

    /** The form page navigating, as its buttons do. */
    public static void pageNavigates(WebView webView, String url) {
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
