package com.caltavia.ttplugins.core.common;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;

import com.caltavia.ttplugins.core.enums.TTPConstants;
import com.caltavia.ttplugins.core.enums.TTPEvents;
import com.caltavia.ttplugins.core.interfaces.Analytics;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers shared by the core and the modules.
 */
public class TTPUtils {
    private static final String TAG = "TTPUtils";
    /**
     * Matches only at the start. "10.2." gives "10.2", because a trailing dot needs digits after
     * it.
     */
    private static final Pattern SERVICE_VERSION_PATTERN = Pattern.compile("^\\d+(\\.\\d+)*");

    private static boolean sDebugMode = false;
    // Null until the advertising id client has an id, either persisted or fetched.
    private static volatile String sAdvertisingId = null;

    //region Time
    /**
     * Unix time in seconds.
     */
    public static long now() {
        // The division truncates, so this is whole seconds, unlike nowInMillis.
        return System.currentTimeMillis() / 1000;
    }

    public static long nowInMillis() {
        return System.currentTimeMillis();
    }
    //endregion

    //region Device
    /**
     * Takes the persisted id at once when there is one; otherwise the id arrives through the
     * client's callback once it is fetched in the background.
     */
    public static void initAdvertisingId(Activity activity) {
        TTPAdvertisingIdClient.AdInfo adInfo = TTPAdvertisingIdClient.getAdvertisingIdInfo(activity, new TTPAdvertisingIdClient.AdvertisingIdUpdateDelegate() {
            @Override
            public void updateAdvertisingId(TTPAdvertisingIdClient.AdInfo info) {
                sAdvertisingId = info.getId();
            }
        });
        // null means no persisted id; sAdvertisingId then stays unchanged until the callback runs.
        if (adInfo != null) {
            sAdvertisingId = adInfo.getId();
        }
    }

    /**
     * "anonymous" when tracking is limited; null while no id is known yet.
     */
    public static String getAdvertisingId() {
        return sAdvertisingId;
    }

    /**
     * Amazon devices (Kindle / Fire).
     */
    public static boolean isKindle() {
        // Checks the manufacturer only, ignoring case.
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // null when no network is active, which counts as unavailable. The call needs the
        // ACCESS_NETWORK_STATE permission.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static boolean fileExistsInAssets(String path, AssetManager assetManager) {
        try {
            // Opening the file is the whole check. Any IOException, not only a missing file, gives
            // false.
            InputStream inputStream = assetManager.open(path);
            inputStream.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }
    //endregion

    //region App state
    public static void setAppIsDebugMode(boolean debugMode) {
        // Static, so the flag is shared by the whole process.
        sDebugMode = debugMode;
    }

    public static boolean isDebugMode() {
        return sDebugMode;
    }

    /**
     * Keeps the dotted numeric version at the start of a version name, e.g. "6.3.0.0.2-debug"
     * gives "6.3.0.0.2". A name that does not start with a number is returned as it is.
     */
    public static String parseServiceVersion(String versionName) {
        // A name that does not start with a digit is returned unchanged; for example, ".5" stays
        // ".5".
        Matcher matcher = SERVICE_VERSION_PATTERN.matcher(versionName);
        if (matcher.find()) {
            return matcher.group();
        }
        return versionName;
    }
    //endregion

    //region Client id
    /**
     * The id is created on the first call and stored under "ttClientId"; later calls return it.
     */
    public static synchronized String getTTClientId(TTPLocalStorage localStorage) {
        String clientId = localStorage.getString(TTPConstants.TTP_CLIENT_ID);
        if (clientId == null) {
            clientId = UUID.randomUUID().toString();
            // The id is returned even when this write fails; a later call would then make a new
            // one.
            localStorage.setString(TTPConstants.TTP_CLIENT_ID, clientId);
        }
        return clientId;
    }

    public static synchronized void setClientId(TTPLocalStorage localStorage, String clientId) {
        localStorage.setString(TTPConstants.TTP_CLIENT_ID, clientId);
    }

    /**
     * Stores a new id in place of the current one (forget me).
     */
    public static synchronized void replaceClientId(TTPLocalStorage localStorage) {
        localStorage.setString(TTPConstants.TTP_CLIENT_ID, UUID.randomUUID().toString());
    }
    //endregion

    //region JSON
    public static boolean isInteger(String value) {
        try {
            // Only a plain decimal int counts: "3.0", " 3" and "2147483648" all give false.
            Integer.parseInt(value);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Returns a new object with the keys of both. For a key in both, the value of first is kept
     * when keepExistingValues is true, otherwise the value of second replaces it. Either may be
     * null.
     */
    public static JSONObject mergeJsons(JSONObject first, JSONObject second, boolean keepExistingValues) {
        JSONObject merged = new JSONObject();
        try {
            if (first != null) {
                Iterator<String> keys = first.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    merged.put(key, first.get(key));
                }
            }
            if (second != null) {
                Iterator<String> keys = second.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // For first {"a":1} and second {"a":2,"b":3}, true gives {"a":1,"b":3} and
                    // false gives {"a":2,"b":3}.
                    if (keepExistingValues && merged.has(key)) {
                        continue;
                    }
                    merged.put(key, second.get(key));
                }
            }
        } catch (JSONException e) {
            // On failure, the keys merged so far are returned.
            Log.e(TAG, "mergeJsons:: failed to merge. exception - " + e.getMessage());
        }
        return merged;
    }

    /**
     * Deep comparison: same keys, and equal values at every level (numbers by value).
     */
    public static boolean compareJsons(JSONObject first, JSONObject second) {
        // Both must be non-null. With equal lengths, finding every key of first in second means
        // the key sets are the same.
        if (first.length() != second.length()) {
            return false;
        }
        Iterator<String> keys = first.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!second.has(key) || !compareJsonValues(first.opt(key), second.opt(key))) {
                return false;
            }
        }
        return true;
    }

    private static boolean compareJsonValues(Object first, Object second) {
        if (first instanceof JSONObject && second instanceof JSONObject) {
            return compareJsons((JSONObject) first, (JSONObject) second);
        }
        if (first instanceof JSONArray && second instanceof JSONArray) {
            JSONArray firstArray = (JSONArray) first;
            JSONArray secondArray = (JSONArray) second;
            if (firstArray.length() != secondArray.length()) {
                return false;
            }
            // Arrays compare element by element, so order matters.
            for (int i = 0; i < firstArray.length(); i++) {
                if (!compareJsonValues(firstArray.opt(i), secondArray.opt(i))) {
                    return false;
                }
            }
            return true;
        }
        if (first instanceof Number && second instanceof Number) {
            // 1 and 1.0 are equal. A number never equals its string form, so 1 and "1" differ.
            return ((Number) first).doubleValue() == ((Number) second).doubleValue();
        }
        return first == null ? second == null : first.equals(second);
    }

    /**
     * One entry per top level key; values are kept as the JSON holds them.
     */
    public static Map<String, Object> jsonKeyValueToMap(JSONObject json) throws JSONException {
        // Nested objects and arrays stay JSONObject and JSONArray, and a JSON null stays
        // JSONObject.NULL.
        Map<String, Object> map = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, json.get(key));
        }
        return map;
    }
    //endregion

    //region Ads
    /**
     * Maps a MAX network name (e.g. "Google AdMob", "DT Exchange", "Liftoff Monetize") to the
     * "max-" provider names of TTPConstants.Providers; an unknown name gives MAX_MED_UNKNOWN.
     */
    public static String convertMaxMedName(String maxNetworkName) {
        // The constants are matched against the lowercased name, so they must be lowercase. The
        // first contained name wins, so a name must be checked before any shorter name it
        // contains.
        String name = maxNetworkName.toLowerCase();
        if (name.contains(TTPConstants.Providers.GOOGLE_AD_MANAGER)) {
            return TTPConstants.Providers.MAX_MED_GOOGLE_AD_MANAGER;
        } else if (name.contains(TTPConstants.Providers.ADMOB) || name.contains(TTPConstants.Providers.GOOGLE)) {
            return TTPConstants.Providers.MAX_MED_ADMOB;
        } else if (name.contains(TTPConstants.Providers.AMAZON)) {
            return TTPConstants.Providers.MAX_MED_AMAZON;
        } else if (name.contains(TTPConstants.Providers.APPLOVIN)) {
            return TTPConstants.Providers.MAX_MED_APPLOVIN;
        } else if (name.contains(TTPConstants.Providers.BID_MACHINE)) {
            return TTPConstants.Providers.MAX_MED_BIDMACHINE;
        } else if (name.contains(TTPConstants.Providers.BIGO_ADS)) {
            return TTPConstants.Providers.MAX_MED_BIGO;
        } else if (name.contains(TTPConstants.Providers.DT_EXCHANGE) || name.contains(TTPConstants.Providers.DTEXCHANGE_2)
                || name.contains(TTPConstants.Providers.FYBER)) {
            return TTPConstants.Providers.MAX_MED_DTEXCHANGE;
        } else if (name.contains(TTPConstants.Providers.FACEBOOK)) {
            return TTPConstants.Providers.MAX_MED_FACEBOOK;
        } else if (name.contains(TTPConstants.Providers.MOLOCO)) {
            return TTPConstants.Providers.MAX_MED_MOLOCO;
        } else if (name.contains(TTPConstants.Providers.MINTEGRAL) || name.contains(TTPConstants.Providers.MINTEGRAL2)
                || name.contains(TTPConstants.Providers.MINTEGRAL3)) {
            return TTPConstants.Providers.MAX_MED_MINTEGRAL;
        } else if (name.contains(TTPConstants.Providers.INMOBI)) {
            return TTPConstants.Providers.MAX_MED_INMOBI;
        } else if (name.contains(TTPConstants.Providers.IRON_SOURCE)) {
            return TTPConstants.Providers.MAX_MED_IRONSOURCE;
        } else if (name.contains(TTPConstants.Providers.TIKTOK) || name.contains(TTPConstants.Providers.PANGLE)) {
            return TTPConstants.Providers.MAX_MED_TIKTOK;
        } else if (name.contains(TTPConstants.Providers.UNITY)) {
            return TTPConstants.Providers.MAX_MED_UNITY;
        } else if (name.contains(TTPConstants.Providers.VUNGLE) || name.contains(TTPConstants.Providers.VUNGLE2)) {
            return TTPConstants.Providers.MAX_MED_VUNGLE;
        } else if (name.contains(TTPConstants.Providers.YANDEX)) {
            return TTPConstants.Providers.MAX_MED_YANDEX;
        } else if (name.contains(TTPConstants.Providers.YSO)) {
            return TTPConstants.Providers.MAX_MED_YSO;
        } else if (name.contains(TTPConstants.Providers.PUBMATIC)) {
            return TTPConstants.Providers.MAX_MED_PUBMATIC;
        }
        return TTPConstants.Providers.MAX_MED_UNKNOWN;
    }

    /**
     * Logs "adLoadedResponseInfo" with one parameter per adapter response: the adapter's simple class
     * name with its latency in milliseconds. Nothing is sent without analytics.
     */
    public static void sendAdLoadedInfo(String adType, List<Pair<String, Long>> adapterResponseInfo, Analytics analytics, String adUnitId) {
        if (analytics == null) {
            return;
        }
        try {
            JSONObject params = createAdLoadedInfoParams(adType, adUnitId);
            for (Pair<String, Long> adapter : adapterResponseInfo) {
                // Keeps the text after the last dot:
                // "com.applovin.mediation.adapters.GoogleAdapter" gives "GoogleAdapter". A name
                // without a dot is kept whole, because lastIndexOf gives -1. A repeated adapter
                // name keeps only the last latency.
                String adapterName = adapter.first.substring(adapter.first.lastIndexOf('.') + 1);
                params.put(adapterName, adapter.second);
            }
            analytics.logEvent(Analytics.ANALYTICS_TARGET_FIREBASE, TTPEvents.AdEvents.AD_LOADED_RESPONSE_INFO, params, false, true);
        } catch (JSONException e) {
            Log.e(TAG, "sendAdLoadedInfo:: failed to create event. exception - " + e.getMessage());
        }
    }

    /**
     * "adLoadedResponseInfo" without adapter responses, for an ad that has none.
     */
    public static void sendEmptyAdLoadedInfo(String adType, Analytics analytics, String adUnitId) {
        // Still logs the event, with only adType and adUnitId.
        sendAdLoadedInfo(adType, Collections.emptyList(), analytics, adUnitId);
    }

    private static JSONObject createAdLoadedInfoParams(String adType, String adUnitId) throws JSONException {
        JSONObject params = new JSONObject();
        params.put("adType", adType);
        // Left out when null or empty, rather than sent as a blank value.
        if (adUnitId != null && !adUnitId.isEmpty()) {
            params.put("adUnitId", adUnitId);
        }
        return params;
    }
    //endregion
}
