/*
 * Supplies configuration sections in test mode. At construction it reads
 * ttp/configurations/configuration.json under the app cache directory and parses it once. A
 * section found in that file wins; any other name falls back to the inherited getConfiguration.
 */
package com.caltavia.ttplugins.core.common.testmode;

import android.util.Log;

import com.caltavia.ttplugins.core.common.TTPAppInfo;
import com.caltavia.ttplugins.core.common.TTPConfiguration;
import com.caltavia.ttplugins.core.common.TTPFileUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class TTPConfigurationTestMode extends TTPConfiguration {
    private static final String TAG = "TTPConfigurationTestMode";

    /**
     * Stays null when the file is absent or fails to parse, so every lookup then falls through to
     * the superclass.
     */
    private JSONObject mCachedConfiguration;

    public TTPConfigurationTestMode(TTPAppInfo appInfo) {
        super(appInfo);

        String pluginPath = appInfo.getCacheDir() + "/ttp/configurations/configuration.json";
        TTPFileUtils fileUtils = new TTPFileUtils();
        String configuration = fileUtils.getStringFromFile(pluginPath);

        if(configuration != null) {
            Log.d(TAG, "found cached configuration - \n" + configuration);

            try {
                mCachedConfiguration = new JSONObject(configuration);
            } catch (JSONException e) {
                Log.e(TAG, "failed to parse cached configuration");
                e.printStackTrace();
            }
        }
    }

    @Override
    public JSONObject getConfiguration(String name) {

        if(mCachedConfiguration != null && mCachedConfiguration.has(name)){
            JSONObject obj = mCachedConfiguration.optJSONObject(name);
            // A key whose value is not an object, such as a string or number, yields an empty
            // object rather than the superclass result.
            if (obj != null)
                return obj;
            else
                return new JSONObject();
        }
        else
            Log.w(TAG , "did not find configuration in cache. Will attempt to use local configuration.");

        return super.getConfiguration(name);
    }

    @Override
    public boolean isTestMode() {
        return true;
    }
}
