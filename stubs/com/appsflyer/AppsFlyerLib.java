// Stand-in for the AppsFlyer SDK (com.appsflyer:af-android-sdk, not served here), called members
// only. AppsFlyer's own servers can't be had: the install's conversion data come from the local
// backend replacement (GET http://127.0.0.1:18080/appsflyer/conversion/<package>, its data file
// appsflyer.json), so organic and non-organic installs can both be tried; when it can't be reached
// the conversion listener gets onConversionDataFail. Every logged event is kept in `events`.
package com.appsflyer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.appsflyer.attribution.AppsFlyerRequestListener;

import localbackend.LocalBackend;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class AppsFlyerLib {
    private static final String CONVERSION_URL = "http://127.0.0.1:" + LocalBackend.PORT + "/appsflyer/conversion/";

    private static AppsFlyerLib instance = new AppsFlyerLib();

    /** Every event logged so far, as "name params". */
    public static final List<String> events = new CopyOnWriteArrayList<>();

    private String customerUserId;
    private boolean waitForCustomerUserId;
    private boolean stopped;
    private String uid;

    public static synchronized AppsFlyerLib getInstance() {
        return instance;
    }

    public void waitForCustomerUserId(boolean wait) {
        waitForCustomerUserId = wait;
    }

    /**
     * The listener is never called here; the SDK sends it the conversion data. Only the listener
     * given to registerConversionListener is answered.
     */
    public AppsFlyerLib init(String key, AppsFlyerConversionListener listener, Context context) {
        return this;
    }

    public void setDebugLog(boolean debug) {
    }

    public void enableTCFDataCollection(boolean enable) {
    }

    public void stop(boolean stop, Context context) {
        stopped = stop;
    }

    public boolean isStopped() {
        return stopped;
    }

    public void updateServerUninstallToken(Context context, String token) {
        events.add("uninstallToken " + token);
    }

    public void setAdditionalData(Map<String, Object> data) {
    }

    public void setCustomerUserId(String id) {
        customerUserId = id;
    }

    /** The launch succeeds when a dev key was given and, if asked to wait, a customer user id is set. */
    public void start(Context context, String key, AppsFlyerRequestListener listener) {
        boolean ok = !stopped && key != null && !key.isEmpty() && (!waitForCustomerUserId || customerUserId != null);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (ok) {
                listener.onSuccess();
            } else {
                listener.onError(41, "launch not sent");
            }
        });
    }

    /** Fetches the install's conversion data off the main thread and answers on it. */
    public void registerConversionListener(Context context, AppsFlyerConversionListener listener) {
        String pkg = context.getPackageName();
        new Thread(() -> {
            Map<String, Object> data = null;
            String error = null;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(CONVERSION_URL + pkg).openConnection();
                connection.setConnectTimeout(4000);
                connection.setReadTimeout(4000);
                if (connection.getResponseCode() == 200) {
                    try (InputStream in = connection.getInputStream()) {
                        JSONObject json = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                        data = new HashMap<>();
                        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                            String k = keys.next();
                            data.put(k, json.isNull(k) ? null : json.get(k));
                        }
                    }
                } else {
                    error = "server returned " + connection.getResponseCode();
                }
            } catch (Exception e) {
                error = e.toString();
            }
            Map<String, Object> result = data;
            String failure = error;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (result != null) {
                    listener.onConversionDataSuccess(result);
                } else {
                    listener.onConversionDataFail(failure);
                }
            });
        }).start();
    }

    public synchronized String getAppsFlyerUID(Context context) {
        if (uid == null) {
            uid = System.currentTimeMillis() + "-" + Math.abs(UUID.randomUUID().getMostSignificantBits());
        }
        return uid;
    }

    public void logEvent(Context context, String eventName, Map<String, Object> eventValues) {
        logEvent(context, eventName, eventValues, null);
    }

    public void logEvent(Context context, String eventName, Map<String, Object> eventValues, AppsFlyerRequestListener listener) {
        events.add(eventName + " " + (eventValues == null ? "{}" : new JSONObject(eventValues).toString()));
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(listener::onSuccess);
        }
    }
}
