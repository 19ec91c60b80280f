// Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics; its backend can't be had here).
// Keeps the logs (breadcrumbs), custom keys and recorded exceptions.
package com.google.firebase.crashlytics;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps logs, custom keys and non-null exceptions in memory; setUserId ignores its identifier,
 * which real Crashlytics attaches to reports.
 */
public class FirebaseCrashlytics {
    private static FirebaseCrashlytics instance;

    public final List<String> logs = new CopyOnWriteArrayList<>();
    public final Map<String, String> customKeys = new ConcurrentHashMap<>();
    public final List<Throwable> exceptions = new CopyOnWriteArrayList<>();

    public static synchronized FirebaseCrashlytics getInstance() {
        if (instance == null) {
            instance = new FirebaseCrashlytics();
        }
        return instance;
    }

    public void log(String message) {
        logs.add(message);
    }

    public void recordException(Throwable throwable) {
        if (throwable != null) {
            exceptions.add(throwable);
        }
    }

    public void setCustomKey(String key, String value) {
        customKeys.put(key, value);
    }

    public void setUserId(String identifier) {
    }
}
