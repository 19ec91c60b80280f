/*
 * Checks analytics event parameters against limits of ten entries, 256 characters per key or
 * value, and an allowed character pattern, and only logs warnings: the map is never changed or
 * rejected. The JSONObject overload copies each entry that getString can return into a map and
 * runs the same map check on it.
 */
package com.caltavia.ttplugins.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsValidator {

    public static final String TAG = "AnalyticsValidator";

    private final int MAX_PARAMS = 10;

    private final int MAX_STRING_LENGTH = 256;

    /**
     * Because of the + quantifier an empty key or value fails this pattern and gets a warning.
     */
    private final String VALID_CHARACTERS = "^[a-zA-Z0-9-+_\\.,: -]+$";

    public void validateParams(Map<String, String> params) {
        if (params != null) {

            // Too many entries only logs; every entry is still checked below.
            if (MAX_PARAMS < params.size()) {
                Log.w(TAG, "number of parameters " + params.size() + " exceeds the maximum allowed " + MAX_PARAMS);
            }

            for (String key : params.keySet()) {
                if (key.length() > MAX_STRING_LENGTH) {
                    Log.w(TAG, "At least one parameter's key length " + key.length() + " exceeds the maximum allowed " + MAX_STRING_LENGTH);
                    // Stops at the first over-long key or value, so one call logs at most one
                    // length warning.
                    break;
                } else {
                    String value = params.get(key);
                    if (value.length() > MAX_STRING_LENGTH) {
                        Log.w(TAG, "At least one parameter's value length " + value.length() + " exceeds the maximum allowed " + MAX_STRING_LENGTH);
                        break;
                    }
                }
            }

            // Character checks cover every entry, so each bad key and each bad value gets its own
            // warning.
            for (String key : params.keySet()) {
                if (!key.matches(VALID_CHARACTERS)) {
                    Log.w(TAG, "The parameter's key name: " + key + " contain invalid character");
                }
                String value = params.get(key);

                if (!value.matches(VALID_CHARACTERS)) {
                    Log.w(TAG, "The parameter's value name: " + value + " contain invalid character");
                }
            }

        }
    }

    public void validateParams(JSONObject params) {

        HashMap<String, String> map = new HashMap<String, String>();

        Iterator<String> keysItr = params.keys();
        while (keysItr.hasNext()) {
            String key = keysItr.next();
            try {
                String value = params.getString(key);
                map.put(key, value);
            } catch (JSONException e) {
                // The failing entry is skipped and never reaches the map check below.
                Log.w(TAG, "At least one parameter in the given is either null or not a string");
            }
        }

        validateParams(map);
    }

}
