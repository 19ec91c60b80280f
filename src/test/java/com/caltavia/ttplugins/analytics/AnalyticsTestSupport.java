package com.caltavia.ttplugins.analytics;

import android.os.Bundle;
import android.os.Looper;
import android.util.Pair;

import com.caltavia.ttplugins.analyticsagents.firebase.ClikFirebaseEventsFiltering;
import com.caltavia.ttplugins.analyticsagents.firebase.FirebaseAgent;
import com.caltavia.ttplugins.core.TTPCommunicationInterface;
import com.caltavia.ttplugins.core.TTPServiceManager;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Unity's start for the analytics tests, with the Firebase stand-ins and statics made new. */
public final class AnalyticsTestSupport {
    private AnalyticsTestSupport() {
    }

    public static TTPServiceManager startAsUnity() throws Exception {
        setStatic(TTPCommunicationInterface.class, "mServiceManager", TTPCommunicationInterface.getInstance(), null);
        setStatic(FirebaseAnalytics.class, "instance", null, null);
        setStatic(FirebaseRemoteConfig.class, "instance", null, null);
        setStatic(FirebaseCrashlytics.class, "instance", null, null);
        setStatic(LocalUserPropertyManager.class, "mInstance", null, null);
        TTPAnalytics.midSessionKeys = null;
        TTPAnalytics.midSessionAttachedListener = false;
        ClikFirebaseEventsFiltering.setGetCode(null);
        UnityPlayer.messages.clear();
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        // the device's disk: the feature-file download checks the space before it writes
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getFilesDir(), 100000, 100000, 100000);
        TTPCommunicationInterface.getInstance().setup();
        return TTPCommunicationInterface.getInstance().getServiceManager();
    }

    private static void setStatic(Class<?> type, String name, Object target, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    public static FirebaseAgent firebaseAgent(TTPServiceManager manager) {
        return (FirebaseAgent) ((TTPAnalytics) manager.getAnalytics())
                .getAgent("com.caltavia.ttplugins.analyticsagents.firebase.FirebaseAgent");
    }

    public static FirebaseAnalytics firebase() {
        return FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication());
    }

    /** The last event of that name that reached Firebase, or null. */
    public static Bundle firebaseEvent(String name) {
        Bundle found = null;
        for (Pair<String, Bundle> event : firebase().events) {
            if (event.first.equals(name)) {
                found = event.second;
            }
        }
        return found;
    }

    /** Runs the main looper until the condition holds (background threads get up to 10 s). */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    public static boolean unityGot(String method) {
        for (String message : UnityPlayer.messages) {
            if (message.startsWith("TTPluginsGameObject." + method + "(")) {
                return true;
            }
        }
        return false;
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
