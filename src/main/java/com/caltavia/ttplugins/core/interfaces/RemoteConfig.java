/*
 * Declares remote config keys and values for ad modes, dynamic floor files and disabling ads, and
 * delivers the config as a JSONObject to listeners.
 */
package com.caltavia.ttplugins.core.interfaces;

import org.json.JSONObject;

public interface RemoteConfig {
    public static final String ADMOB_INTER_KEY              ="interstitialsAdMobKey";
    public static final String ADMOB_RV_KEY                 ="rewardedAdsAdMobKey";
    public static final String RC_INTER_MODE_KEY            = "interMode";
    public static final String RC_RV_MODE_KEY               = "rvMode";
    public static final String DISABLE_ALL_ADS              = "disableAds";
    public static final String DISABLE_VALUE                = "disable";
    public static final String RC_DYNAMIC_MODE_VALUE        = "dynamic";
    /**
     * The two dynamic floor keys are file names ending in .js, one for interstitials and one for
     * rewarded video.
     */
    public static final String RC_DYNAMIC_FLOOR_INTER_JS_KEY = "fileConfig_dynamicFloor_inter.js";
    public static final String RC_DYNAMIC_FLOOR_RV_JS_KEY    = "fileConfig_dynamicFloor_rv.js";

    interface Listener {
        void onRemoteConfigReady(JSONObject data);
    }

    void addListener(Listener listener);

    boolean isEnabled();
}
