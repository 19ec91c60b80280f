/*
 * Loads a named JSON configuration bundled in the app's assets under ttp/configurations and
 * returns it as a JSONObject. Every failure is logged and yields an empty object, so callers can
 * chain opt lookups without null checks.
 */
package com.caltavia.ttplugins.core.common;

import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class TTPConfiguration {
    private final static String TAG = "TTPConfiguration";
    protected static final String CONFIGURATION_PATH = "ttp/configurations";

    // class vars
    private TTPAppInfo mAppInfo;

    public TTPConfiguration(TTPAppInfo appInfo) {
        mAppInfo = appInfo;
    }

    /**
     * The name maps to a file, so "additionalConfig" reads
     * ttp/configurations/additionalConfig.json.
     */
    public JSONObject getConfiguration(String name) {
        try {
            // Fails with NameNotFoundException if the package context can't be created
            String packageName = mAppInfo.getActivity().getPackageName();
            mAppInfo.getActivity().createPackageContext(packageName, 0);
            AssetManager assets = TTPFileUtils.getAssetManager(mAppInfo.getActivity());
            InputStream inputStream = assets.open(CONFIGURATION_PATH +"/" + name + ".json");
            TTPFileUtils fileUtils = new TTPFileUtils();
            String configurationString = fileUtils.convertStreamToString(inputStream);
            // A null string falls through to the empty object, the same result as a read, parse or
            // package-context failure.
            if (configurationString != null) {
                return new JSONObject(configurationString);
            }
        } catch (final IOException e) {
            Log.e(TAG, "start: failed to get InputStrem for psdk.json" +
                    " (is the file missing from assets?), exception: " + e.getMessage());
        } catch (final JSONException e) {
            Log.e(TAG, "start: failed to get InputStrem for psdk.json" +
                    " (is the file missing from assets?), exception: " + e.getMessage());
        } catch (final PackageManager.NameNotFoundException e) {
            Log.e(TAG, "start: failed to create Asset Manager for psdk.json" +
                    " (is the file missing from assets?), exception: " + e.getMessage());
        }

        return new JSONObject();
    }

    // For testing purposes
    public boolean isTestMode() {
        // Hard-wired to false in this class.
        return false;
    }
}
