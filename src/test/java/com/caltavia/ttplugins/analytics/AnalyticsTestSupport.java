package com.caltavia.ttplugins.analytics;

import android.os.Bundle;
import android.util.Pair;

import com.caltavia.ttplugins.analyticsagents.firebase.FirebaseAgent;
import com.caltavia.ttplugins.core.TTPServiceManager;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.robolectric.RuntimeEnvironment;

/** What the analytics tests read back from Firebase. */
public final class AnalyticsTestSupport {
    private AnalyticsTestSupport() {
    }

    public static FirebaseAgent firebaseAgent(TTPServiceManager manager) {
        // The agent is looked up by its fully qualified class name.
        return (FirebaseAgent) ((TTPAnalytics) manager.getAnalytics())
                .getAgent("com.caltavia.ttplugins.analyticsagents.firebase.FirebaseAgent");
    }

    public static FirebaseAnalytics firebase() {
        return FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication());
    }

    /** The last event of that name that reached Firebase, or null. */
    public static Bundle firebaseEvent(String name) {
        Bundle found = null;
        // The loop does not stop at the first match, so a later event of the same name wins.
        for (Pair<String, Bundle> event : firebase().events) {
            if (event.first.equals(name)) {
                found = event.second;
            }
        }
        return found;
    }
}
