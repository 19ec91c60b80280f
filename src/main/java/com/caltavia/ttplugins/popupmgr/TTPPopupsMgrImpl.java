/*
 * Decides whether an ad source such as TTP_INTERSTITIAL, TTP_OPENADS or TTP_RV may show right now,
 * and tracks which source is on screen. Settings come from the "byCountry" section of the local
 * popupsMgr configuration for the current geo code. Keys present in the remote configuration are
 * laid over them, and that remote object is also persisted and reapplied at the next start.
 * Per-session tables are reduced to single current values by updateParamsForNewSession. Show and
 * close callbacks move mCurrentlyShowingSource away from TTP_NONE and back, update the show
 * counter and the timestamps that shouldShowStatus checks, pause or resume banners, notify the
 * Unity delegate, and time how long an ad stays on screen for an analytics event.
 */
package com.caltavia.ttplugins.popupmgr;

import android.text.TextUtils;
import android.util.Log;

import com.caltavia.ttplugins.core.TTPAppLifeCycleMgr;
import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.TTPSessionMgr;
import com.caltavia.ttplugins.core.common.TTPAppInfo;
import com.caltavia.ttplugins.core.common.TTPBreadCrumbs;
import com.caltavia.ttplugins.core.common.TTPConfiguration;
import com.caltavia.ttplugins.core.common.TTPGameTimeManager;
import com.caltavia.ttplugins.core.common.TTPLocalStorage;
import com.caltavia.ttplugins.core.common.TTPUtils;
import com.caltavia.ttplugins.core.enums.TTPsourceType;
import com.caltavia.ttplugins.core.interfaces.Analytics;
import com.caltavia.ttplugins.core.interfaces.Banners;
import com.caltavia.ttplugins.core.interfaces.GeoService;
import com.caltavia.ttplugins.core.interfaces.PopupMgr;
import com.caltavia.ttplugins.core.interfaces.RemoteConfig;
import com.caltavia.ttplugins.core.interfaces.TTPIHealthEventsManager;
import com.caltavia.ttplugins.core.interfaces.internal.TTPService;
import com.caltavia.ttplugins.core.unity.TTPUnityCoreDelegate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself with the app lifecycle manager, the geo service and the remote config service
 * in the constructor. Those callbacks and the show/close methods all read and change the same
 * instance fields.
 */
public class TTPPopupsMgrImpl implements TTPService, PopupMgr, RemoteConfig.Listener {
    static final String TAG = "TTPPopupsMgrImpl";

    /**
     * Written into the PopUpManagerBuildConfig event in place of any per-session table that the
     * chosen geo section does not contain.
     */
    private static final String TTP_POPUP_MGR_BUILD_CONFIG_EVENT_NA_VALUE = "NA";

    /**
     * Name of the configuration whose "byCountry" section holds the per-geo settings.
     */
    private static final String TTP_POPUP_MGR_CONFIG_FILE = "popupsMgr";

    /**
     * Local storage key for the last geo code; it is read before the first config pass, so that
     * pass already picks the stored country section.
     */
    private static final String TTP_PERSISTENCY_GEO_CODE = "ttpPopupMgrGeoCode";

    /**
     * Keys shared by the per-geo local section, the remote config object and the build-config
     * event; keys ending in BySession hold objects whose property names are session numbers, e.g.
     * {"1":0,"3":60}.
     */
    private static final String TTP_FIRST_POPUP_AT_SESSION = "firstPopupAtSession";
    private static final String TTP_LEVEL_TO_FIRST_POPUP = "levelToFirstPopup";
    private static final String TTP_SESSION_TIME_TO_FIRST_POPUP_BY_SESSION = "sessionTimeToFirstPopupBySession";
    private static final String TTP_GAME_TIME_TO_FIRST_POPUP_BY_SESSION = "gameTimeToFirstPopupBySession";
    private static final String TTP_ECPM_TO_RESET_PROFILES_BY_SESSION = "ecpmToResetProfileBySession";
    private static final String TTP_POPUPS_INTERVALS_BY_SESSION = "popupsIntervalsBySession";
    private static final String TTP_TIME_BETWEEN_RV_AND_INTER = "timeBetweenRvAndInterBySession";
    private static final String TTP_RESET_POPUP_TIMER_ON_APP_OPEN_BY_SESSION = "resetPopupTimerOnAppOpenBySession";
    private static final String TTP_CACHE_ADS_ON_SHOW = "cacheAdsOnShow";
    private static final String TTP_ABSOLUTE_TIME_SINCE_LAST_PURCHASE_IN_MINUTES = "absoluteTimeSinceLastPurchaseInMinutes";
    private static final String TTP_GAME_TIME_SINCE_LAST_PURCHASE_IN_MINUTES = "gameTimeSinceLastPurchaseInMinutes";
    private static final String TTP_APP_OPEN_FROM_BG = "appOpenBackFromBackground";
    private static final String TTP_LOCATIONS_TO_DISABLE = "locationsToDisable";

    /**
     * rvAuxMode is an array of strings; the presence of rvBackfill or rvMaxValue in it turns the
     * matching flag on.
     */
    private static final String TTP_RV_AUX_MODE = "rvAuxMode";
    private static final String TTP_RV_BACKFILL = "rvBackfill";
    private static final String TTP_RV_MAX_VALUE = "rvMaxValue";

    /**
     * Local storage keys; the level and purchase date are stored as longs, the game time at
     * purchase as a float.
     */
    private static final String TTP_PERSISTENCY_CURRENT_LEVEL = "ttpCurrentLevel";
    private static final String TTP_LAST_STORED_PURCHASE_DATE_PLAYER_PREFS_KEY = "ttpLastStoredPurchaseDate_long";
    private static final String TTP_GAME_TIME_FOR_LAST_STORED_PURCHASE_PLAYER_PREFS_KEY = "ttpGameTimeForLastStoredPurchase";

    private final TTPConfiguration mConfiguration;
    private final TTPAppLifeCycleMgr mAppLifeCycleMgr;
    private final TTPSessionMgr mSessionMgr;
    private final TTPGameTimeManager mGameTimeManager;
    private final Analytics mAnalytics;
    private final TTPIHealthEventsManager mHealthManager;
    /**
     * True between onDidShow and onDidClose; read by shouldSendRevenue and shouldTrackAdShow.
     */
    private boolean mAdShowing = false;
    /**
     * Stays null until the service manager reports setup, so banner pause and resume requests made
     * before that are skipped.
     */
    private Banners mBanners;

    //preset config
    private int mFirstPopupAtSession;
    private int mLevelToFirstPopup;
    /**
     * Double.MAX_VALUE means no threshold, and isEcpmThresholdMetStatus ignores revenue while it
     * holds that value.
     */
    private double mEcpmToResetProfile;
    private boolean mResetPopupTimerOnAppOpen;
    /**
     * Wait times between popups, indexed by how many interstitial or app-open closes have been
     * counted; the last entry repeats once the count passes the array length.
     */
    private JSONArray mPopupsIntervals;
    private int mTimeBetweenRvAndInter; //in seconds
    private int mGameTimeToFirstPopup; //in seconds
    private int mSessionTimeToFirstPopup; //in seconds
    private int mAbsoluteTimeSinceLastPurchaseInMinutes;
    private int mGameTimeSinceLastPurchaseInMinutes;
    private boolean mCacheAdsOnShow;
    private boolean mAppOpenBackFromBackground;

    /**
     * Placement IDs for which the three-argument shouldShowStatus declines with
     * DECLINED_DISABLED_LOCATION; null means no placement is disabled.
     */
    private JSONArray mLocationsToDisable;

    /**
     * Session-number tables, which TreeMap keeps sorted ascending; null means the config did not
     * provide the table, and the matching current value is then left as it was.
     */
    private TreeMap<Integer, Boolean> mResetPopupTimerOnAppOpenBySession;
    private TreeMap<Integer, Double> mEcpmToResetProfileBySession;
    private TreeMap<Integer, Integer> mSessionTimeToFirstPopupBySession;
    private TreeMap<Integer, Integer> mGameTimeToFirstPopupBySession;
    private TreeMap<Integer, Integer> mTimeBetweenRvAndInterBySession;
    private TreeMap<Integer, JSONArray> mPopupsIntervalsBySession;


    /**
     * Backed by the activity from TTPAppInfo; holds the level, purchase data, geo code and the
     * last remote config JSON.
     */
    final TTPLocalStorage mLocalStorage;

    /**
     * Only ever raised by setLevel, never lowered; compared against mLevelToFirstPopup.
     */
    private int mCurrentLevel;
    /**
     * Zero or less means no purchase is recorded; it is compared with TTPUtils.now(), so it must
     * use the same unit.
     */
    private long mLastPurchaseDate;
    /**
     * Total game seconds at the last reported purchase, subtracted from the current total to get
     * game minutes since then.
     */
    private float mGameTimeForLastStoredPurchase;

    /**
     * Incremented on every interstitial or app-open close and never reset here; it chooses the
     * entry of mPopupsIntervals.
     */
    int mShowCount;
    /**
     * Time of the last interstitial close, or of an app-open close while the reset flag is on; -1
     * until one happens, which skips the interval check.
     */
    long mLastDisaplyTime; //pop-up
    /**
     * Time of the last RV close, or -1 until one happens; drives
     * DECLINED_TIME_BETWEEN_RV_AND_INTER.
     */
    private long mRvLastDisplayTime;

    /**
     * An empty string selects the "Default" geo section.
     */
    String mGeoCode = "";
    /**
     * Set to an empty string when tracking starts and again after each display-time event.
     */
    String mAdShowActivityClassName;

    private final TTPUnityCoreDelegate mCoreUnityDelegate;

    //remote config
    private boolean mHasRemoteConfig = false;
    /**
     * Top-level keys of the latest remote config. Once mHasRemoteConfig is true, a local value is
     * applied only for keys missing from this set.
     */
    private final Set<String> mRemoteKeys = new HashSet<>();

    /**
     * TTP_NONE when nothing is showing. While another source is set, every non-RV check declines,
     * except that an app-open ad may still show over the loading screen.
     */
    private TTPsourceType mCurrentlyShowingSource;
    /**
     * Notified in insertion order with onAllPopupsClosed after each onDidClose; a listener added
     * twice is notified twice.
     */
    private final List<PopupMgr.Listener> mListeners;

    /**
     * Display timing state: the start of the current on-screen segment in milliseconds, the total
     * of finished segments, and the location and provider captured by the three-argument onShow.
     */
    private long mAdShowStartTimestamp;
    private long mTrackedAdShowTime;
    private String mAdProvider;
    private String mAdLocation;
    /**
     * mAdShowTimeTrackingStarted is set once timing begins; mAdShowActivityPaused tells onDidClose
     * whether the last segment still has to be added.
     */
    private boolean mAdShowTimeTrackingStarted;
    private boolean mAdShowActivityPaused;

    /**
     * Runs in dependency order: persisted state first, then configuration, then registrations.
     * Fields with initializers declared further down, such as the backfill flags, are already set
     * before this body runs, so the assignments below replace them.
     */
    public TTPPopupsMgrImpl(TTPServiceManager.ServiceMap serviceMap, JSONObject globalConfig) {
        Log.d(TAG,"PopupsMgr start.");

        TTPAppInfo appInfo = serviceMap.getService(TTPAppInfo.class);

        // The level, purchase data and geo code are loaded before any config is read, so the first
        // config pass uses the stored country section.
        mLocalStorage = new TTPLocalStorage(appInfo.getActivity());

        mCurrentLevel = (int) mLocalStorage.getLong(TTP_PERSISTENCY_CURRENT_LEVEL,0);
        mLastPurchaseDate = mLocalStorage.getLong(TTP_LAST_STORED_PURCHASE_DATE_PLAYER_PREFS_KEY, 0);
        mGameTimeForLastStoredPurchase = mLocalStorage.getFloat(TTP_GAME_TIME_FOR_LAST_STORED_PURCHASE_PLAYER_PREFS_KEY, 0f);

        if (mLocalStorage.hasKey(TTP_PERSISTENCY_GEO_CODE)) {
            mGeoCode = mLocalStorage.getString(TTP_PERSISTENCY_GEO_CODE);
        }

        mHealthManager = serviceMap.getService(TTPIHealthEventsManager.class);

        mConfiguration = serviceMap.getService(TTPConfiguration.class);

        JSONObject config;
        config = mConfiguration.getConfiguration(TTP_POPUP_MGR_CONFIG_FILE);
        JSONObject additionalConfig = mConfiguration.getConfiguration("additionalConfig");

        // The additional configuration supplies the fallback backfill flags. A missing rvAuxMode
        // array yields -1, which, like 0, is not equal to 1, so the flag becomes false.
        JSONArray rvAuxMode = additionalConfig.optJSONArray(TTP_RV_AUX_MODE);
        mAdditionalConfigInterBackfillEnabled = getFlagFromRvAuxMode(rvAuxMode, TTP_RV_BACKFILL) == 1;
        mAdditionalConfigInterBackfillMaxValueEnabled = getFlagFromRvAuxMode(rvAuxMode, TTP_RV_MAX_VALUE) == 1;

        Log.d(TAG,"PopupsMgr start:config=" + config);

        mAnalytics = serviceMap.getService(Analytics.class);

        // Reads the per-geo local section without resolving the session tables. mSessionMgr is not
        // assigned yet, so no session-based value is resolved here, and the defaults set just
        // below apply until updateParamsForNewSession runs.
        readAndUpdateParamsFromLocalConfig(false);

        // Current values start from fixed defaults: waits of 15 then 30 between popups, no RV gap,
        // no session or game time gate, the app-open reset flag on, and no eCPM threshold.
        mPopupsIntervals = new JSONArray();
        mPopupsIntervals.put(15);
        mPopupsIntervals.put(30);
        mTimeBetweenRvAndInter = 0;
        mResetPopupTimerOnAppOpen = true;
        mGameTimeToFirstPopup = 0;
        mEcpmToResetProfile = Double.MAX_VALUE;
        mSessionTimeToFirstPopup = 0;

        mShowCount = 0;
        mLastDisaplyTime = -1;
        mRvLastDisplayTime = -1;

        Log.d(TAG, "PopupMgr start time btw RV and inter: " + mTimeBetweenRvAndInter);
        Log.d(TAG, "PopupMgr start reset app open: " + mResetPopupTimerOnAppOpen);

        mAppLifeCycleMgr = serviceMap.getService(TTPAppLifeCycleMgr.class);
        mAppLifeCycleMgr.register(new SessionResumeListener(this));

        RemoteConfig remoteConfig = serviceMap.getService(RemoteConfig.class);
        if (remoteConfig != null) {
            // When RemoteConfig is available, onRemoteConfigReady later lays the remote keys over
            // the local values.
            remoteConfig.addListener(this);
        }

        mSessionMgr = serviceMap.getService(TTPSessionMgr.class);
        mGameTimeManager = serviceMap.getService(TTPGameTimeManager.class);

        mCurrentlyShowingSource = TTPsourceType.TTP_NONE;
        mListeners = new ArrayList<>();
        mCoreUnityDelegate = serviceMap.getService(TTPUnityCoreDelegate.class);

        // Reapplies the last remote config saved by onRemoteConfigReady. mSessionMgr is already
        // assigned, so the session tables can be resolved. On a parse error the local values stay
        // and mHasRemoteConfig stays false.
        String configString = mLocalStorage.getString("TTPPopupsMgrConfig");
        if (configString != null && !configString.isEmpty()){
            try {
                JSONObject json = new JSONObject(configString);
                readAndUpdateParamsFromRemoteConfig(json);
                mHasRemoteConfig = true;
                saveRemoteKeys(json);
            } catch (JSONException e) {
                Log.w(TAG,"could not find persistent config");
                e.printStackTrace();
            }
        }

        GeoService geoService = serviceMap.getService(GeoService.class);
        geoService.registerModule(new GeoFetchListener(this));

        if(mHealthManager != null){
            // The health manager gets a snapshot of the settings as they stand after the local
            // config and the persisted remote config have been applied.
            mHealthManager.setPopUpMgrConfig(generateJsonForHealthEvent());
        }

        TTPServiceManager serviceManager = serviceMap.getService(TTPServiceManager.class);
        // Banners is looked up only after the service manager finishes setup, so mBanners may be
        // null during early callbacks.
        serviceManager.addSetupListener(serviceContext -> {
            mBanners = serviceMap.getService(Banners.class);
        });
    }

    /**
     * Builds a snapshot of the active settings under short keys. The by-session entries are the
     * raw tables, not the resolved current values. Any exception is logged, and the object built
     * so far is returned.
     */
    private JSONObject generateJsonForHealthEvent(){
        JSONObject config = new JSONObject();
        try {
            config.put("fps", mFirstPopupAtSession);
            config.put("lfp", mLevelToFirstPopup);
            config.put("stfps", mSessionTimeToFirstPopupBySession);
            config.put("gtfps", mGameTimeToFirstPopupBySession);
            config.put("erps", mEcpmToResetProfileBySession);
            config.put("pis", mPopupsIntervalsBySession);
            config.put("rptas", mResetPopupTimerOnAppOpenBySession);
            config.put("tbi", mTimeBetweenRvAndInterBySession);
            config.put("atslpm", mAbsoluteTimeSinceLastPurchaseInMinutes);
            config.put("gtslpm", mGameTimeSinceLastPurchaseInMinutes);
            config.put("cas", mCacheAdsOnShow ? 1 : 0);
            config.put("ib", interBackfillEnabled() ? 1 : 0);
            config.put("ibmv", interBackfillMaxValueEnabled() ? 1 : 0);
            config.put("ab", mAppOpenBackFromBackground ? 1 : 0);
            config.put("ld", mLocationsToDisable);
        } catch (Exception e){
            Log.e(TAG, "generateJsonForHealthEvent: exception " + e.toString());
        }

        return config;
    }

    /**
     * Returns the largest key not above sessionNumber, or 0 when the map is empty or every key is
     * larger. TreeMap iterates keys in ascending order, so the loop can stop at the first key
     * above the session. Example: with keys {1, 3, 10}, session 5 gives 3, session 12 gives 10 and
     * session 0 gives 0. Callers treat 0 as no match, so a table entry keyed 0 is never selected.
     */
    private <T> Integer getKeyForDictionaryOnSessionNumberBasis(TreeMap<Integer, T> dictionary, long sessionNumber){
        // assumption for now is that they are ordered
        Integer key = 0;
        Set<Integer> keys = dictionary.keySet();
        for (Integer sessionKey : keys){
            if(sessionNumber >= sessionKey) {
                key = sessionKey;
            } else {
                break;
            }
        }

        return key;
    }

    /**
     * Rounded minutes between the stored purchase time and now. Returns -1 when no purchase is
     * stored or the date lies in the future, and -1 skips the absolute cooldown check.
     */
    private int getAbsoluteMinutesPassSinceLastStoredPurchase() {
        if (mLastPurchaseDate <= 0) {
            return -1;
        }

        long currentUnixTimeInSeconds = TTPUtils.now();
        if (mLastPurchaseDate > currentUnixTimeInSeconds) {
            // a purchase date in the future is ignored
            return -1;
        }

        // Seconds are cut to an int and rounded to the nearest minute with halves going up: 150 s
        // is 2 min with 30 left over, giving 3; 89 s gives 1.
        int secondsPassSinceLastStoredPurchase = (int) (currentUnixTimeInSeconds - mLastPurchaseDate);
        int minutesPassSinceLastStoredPurchase = secondsPassSinceLastStoredPurchase / 60;
        int restOfSeconds = secondsPassSinceLastStoredPurchase % 60;

        if(restOfSeconds >= 30){
            minutesPassSinceLastStoredPurchase ++;
        }

        return minutesPassSinceLastStoredPurchase;
    }

    /**
     * Uses the same rounding as the absolute variant, but counts accumulated game seconds since
     * the game time stored at purchase; returns -1 when no purchase is stored.
     */
    private int getGameMinutesPassSinceLastStoredPurchase() {
        if (mLastPurchaseDate <= 0) {
            return -1;
        }

        float gameSecondsToFirstPopup = mGameTimeManager.getTotalGameTimeInSecs();

        // The float difference is truncated toward zero before rounding, so 149.8 s becomes 149 s,
        // which is 2 min with 29 left over and gives 2.
        int gameSecondsPassSinceLastStoredPurchase = (int) (gameSecondsToFirstPopup - mGameTimeForLastStoredPurchase);
        int gameMinutesPassSinceLastStoredPurchase = gameSecondsPassSinceLastStoredPurchase / 60;
        int restOfSeconds = gameSecondsPassSinceLastStoredPurchase % 60;

        if(restOfSeconds >= 30){
            gameMinutesPassSinceLastStoredPurchase ++;
        }

        return gameMinutesPassSinceLastStoredPurchase;
    }

    /**
     * Returns -1 when the array is null (the option is not configured), 1 when any entry equals
     * key, and 0 otherwise. Example: ["rvBackfill"] gives 1 for rvBackfill and 0 for rvMaxValue. A
     * null entry never matches.
     */
    private int getFlagFromRvAuxMode(JSONArray jsonArray, String key){
        if(jsonArray == null || key == null){
            return -1;
        }

        boolean configured = false;
        for(int i=0; i<jsonArray.length(); i++){
            String value = jsonArray.optString(i, null);
            if(key.equals(value)){
                configured = true;
            }
        }

        return configured ? 1 : 0;
    }

    /**
     * Turns {"1":true,"4":false} into the TreeMap {1=true, 4=false}. Property names that are not
     * integers are logged and skipped. A null object gives null rather than an empty map, and
     * callers read that as an absent table.
     */
    private TreeMap<Integer, Boolean> getBooleanTreeMapFromJson(JSONObject json){
        if(json == null){
            // not intresed in preserving not sent params here
            return null;
        }

        TreeMap<Integer, Boolean> boolDictionary = new TreeMap<>();
        Iterator<String> keys = json.keys();

        while(keys.hasNext()) {
            String key = keys.next();
            if(!TTPUtils.isInteger(key)){
                Log.e(TAG, "getBooleanTreeMapFromJson: incorrect session number in config: " + key);
                continue;
            }

            // A value that is neither a boolean nor the string "true" or "false" becomes true.
            boolean value =  json.optBoolean(key, true);
            boolDictionary.put(Integer.parseInt(key), value);
        }

        return boolDictionary;
    }

    /**
     * Integer variant of the session-table parser, with the same key rules and the same null
     * result for a null object.
     */
    private TreeMap<Integer, Integer> getIntegerTreeMapFromJson(JSONObject json){
        if(json == null){
            // not intresed in preserving not sent params here
            return null;
        }

        TreeMap<Integer, Integer> integerDictionary = new TreeMap<>();
        Iterator<String> keys = json.keys();

        while(keys.hasNext()) {
            String key = keys.next();
            if(!TTPUtils.isInteger(key)){
                Log.e(TAG, "getIntegerTreeMapFromJson: incorrect session number in config: " + key);
                continue;
            }

            // A non-numeric value becomes 0, and a fractional number is truncated, so 12.9 becomes
            // 12.
            int value =  json.optInt(key, 0);
            integerDictionary.put(Integer.parseInt(key), value);
        }

        return integerDictionary;
    }

    /**
     * Same rules as the integer variant, but values keep their fraction and a non-number becomes 0.
     */
    private TreeMap<Integer, Double> getDoubleTreeMapFromJson(JSONObject json){
        if(json == null){
            return null;
        }

        TreeMap<Integer, Double> doubleDictionary = new TreeMap<>();
        Iterator<String> keys = json.keys();

        while(keys.hasNext()) {
            String key = keys.next();
            if(!TTPUtils.isInteger(key)){
                Log.e(TAG, "getDoubleTreeMapFromJson: incorrect session number in config: " + key);
                continue;
            }

            double value = json.optDouble(key, 0);
            doubleDictionary.put(Integer.parseInt(key), value);
        }

        return doubleDictionary;
    }

    /**
     * Each value may be a real JSON array or a string holding one, because optString renders an
     * array as JSON text before it is parsed back. An entry whose text does not parse as an array
     * is logged and left out, so the returned table can be empty.
     */
    private TreeMap<Integer, JSONArray> getJsonArrayTreeMapFromJson(JSONObject json){
        if(json == null){
            // not interested in preserving not sent params here
            return null;
        }

        TreeMap<Integer, JSONArray> jsonArrayDictionary = new TreeMap<>();
        Iterator<String> keys = json.keys();

        while(keys.hasNext()) {
            String key = keys.next();
            if(!TTPUtils.isInteger(key)){
                Log.e(TAG, "getJsonArrayTreeMapFromJson: incorrect session number in config: " + key);
                continue;
            }

            String stringJsonArray =  json.optString(key);

            try {
                JSONArray jsonArray = new JSONArray(stringJsonArray);
                jsonArrayDictionary.put(Integer.parseInt(key), jsonArray);
            } catch (JSONException e){
                Log.e(TAG, "getJsonArrayTreeMapFromJson: incorrect array in session config: " + key);
            }

        }

        return jsonArrayDictionary ;
    }

    /**
     * Lets a high-revenue interstitial override a decline. NaN revenue, any source other than
     * TTP_INTERSTITIAL, or an unset threshold (Double.MAX_VALUE) returns the status unchanged.
     * SHOULD_SHOW and DECLINED_ALREADY_SHOWING are never changed. Any other decline becomes
     * SHOULD_SHOW_ECPM_THRESHOLD when revenue is strictly above the threshold. Example: with
     * threshold 5.0, DECLINED_TIME_BETWEEN_POPUPS becomes SHOULD_SHOW_ECPM_THRESHOLD at 6.2 but
     * stays declined at 5.0.
     */
    private PopupMgr.ShouldShowStatus isEcpmThresholdMetStatus(PopupMgr.ShouldShowStatus status, TTPsourceType source,  double ecpm){
        if(Double.isNaN(ecpm)){
            return status;
        }

        if (mEcpmToResetProfile != Double.MAX_VALUE && source == TTPsourceType.TTP_INTERSTITIAL) {
            switch (status){
                case SHOULD_SHOW:
                case DECLINED_ALREADY_SHOWING:
                    break;
                default:
                    if (ecpm > mEcpmToResetProfile){
                        Log.d(TAG,"shouldShowStatus return true for source " + source.toString() + " since ecpm ad revenue " +
                                ecpm + " is bigger than the revenue to reset profile " + mEcpmToResetProfile );
                        status = ShouldShowStatus.SHOULD_SHOW_ECPM_THRESHOLD;
                    }else {
                        Log.d(TAG,"shouldShowStatus return false for source " + source.toString() + " since ecpm ad revenue " +
                                ecpm + " is smaller than the revenue to reset profile " + mEcpmToResetProfile + " will use the decision - " + status.toString());
                    }
            }

        }

        return status;
    }

    /**
     * True when a local value may be applied: before any remote config has arrived, or when the
     * remote config lacked this key.
     */
    private boolean paramNotUpdatedFromRemote(String key){
        return !mHasRemoteConfig || !mRemoteKeys.contains(key);
    }

    /**
     * Reads the "byCountry" section for mGeoCode, falling back to "Default", and copies each
     * setting unless the remote config already owns it. When updateParamsForNewSession is true, it
     * also logs the build-config event for the chosen section and resolves the session tables. Any
     * early return skips that part as well.
     */
    final void readAndUpdateParamsFromLocalConfig(boolean updateParamsForNewSession){
        Log.d(TAG, "readAndUpdateParamsFromLocalConfig::mGeoCode=" + mGeoCode + " shouldUpdateParameters=" + updateParamsForNewSession);

        JSONObject config = mConfiguration.getConfiguration(TTP_POPUP_MGR_CONFIG_FILE);
        JSONObject configByGeo;
        try {
            JSONObject geoCodesConfigJson;
            // Without "byCountry" nothing changes, even when the new-session flag is set.
            if(!config.has("byCountry")){
                Log.d(TAG, "readAndUpdateParamsFromLocalConfig::byCountry doesn't exist in configuration file");
                return;
            }
            geoCodesConfigJson = config.getJSONObject("byCountry");
            // A missing "Default" section makes getJSONObject throw. The exception is caught
            // below, and every setting is again left unchanged.
            if (TextUtils.isEmpty(mGeoCode) || !geoCodesConfigJson.has(mGeoCode)) {
                //if we don't have geo code, or it's misspelled or we don't have config for it, we take default
                configByGeo = geoCodesConfigJson.getJSONObject("Default");
                Log.d(TAG, "config for Default=" + configByGeo);
            } else {
                configByGeo = geoCodesConfigJson.getJSONObject(mGeoCode);
                Log.d(TAG, "config for geo " + mGeoCode +"=" + configByGeo);
            }
        } catch (JSONException e){
            e.printStackTrace();
            Log.d(TAG,"readAndUpdateParamsFromLocalConfig::Can't read config for geo code " + mGeoCode + " e=" + e);
            return;
        }

        // Unlike the remote path, a key absent from the local section resets its setting to a
        // default (0, false or a null table) instead of keeping the old value.
        if(paramNotUpdatedFromRemote(TTP_FIRST_POPUP_AT_SESSION)) {
            mFirstPopupAtSession = configByGeo.optInt(TTP_FIRST_POPUP_AT_SESSION, 0);
        }
        if(paramNotUpdatedFromRemote(TTP_LEVEL_TO_FIRST_POPUP)){
            mLevelToFirstPopup = configByGeo.optInt(TTP_LEVEL_TO_FIRST_POPUP, 0);
        }
        if(paramNotUpdatedFromRemote(TTP_SESSION_TIME_TO_FIRST_POPUP_BY_SESSION)) {
            mSessionTimeToFirstPopupBySession =  getIntegerTreeMapFromJson(configByGeo.optJSONObject(TTP_SESSION_TIME_TO_FIRST_POPUP_BY_SESSION));
        }
        if(paramNotUpdatedFromRemote(TTP_GAME_TIME_TO_FIRST_POPUP_BY_SESSION)) {
            mGameTimeToFirstPopupBySession = getIntegerTreeMapFromJson(configByGeo.optJSONObject(TTP_GAME_TIME_TO_FIRST_POPUP_BY_SESSION));
        }
        if(paramNotUpdatedFromRemote(TTP_ECPM_TO_RESET_PROFILES_BY_SESSION)) {
            mEcpmToResetProfileBySession = getDoubleTreeMapFromJson(configByGeo.optJSONObject(TTP_ECPM_TO_RESET_PROFILES_BY_SESSION));
        }
        if(paramNotUpdatedFromRemote(TTP_TIME_BETWEEN_RV_AND_INTER)) {
            mTimeBetweenRvAndInterBySession =  getIntegerTreeMapFromJson(configByGeo.optJSONObject(TTP_TIME_BETWEEN_RV_AND_INTER));
        }
        if(paramNotUpdatedFromRemote(TTP_RESET_POPUP_TIMER_ON_APP_OPEN_BY_SESSION)) {
            mResetPopupTimerOnAppOpenBySession = getBooleanTreeMapFromJson(configByGeo.optJSONObject(TTP_RESET_POPUP_TIMER_ON_APP_OPEN_BY_SESSION));
        }
        if(paramNotUpdatedFromRemote(TTP_POPUPS_INTERVALS_BY_SESSION)) {
            mPopupsIntervalsBySession = getJsonArrayTreeMapFromJson(configByGeo.optJSONObject(TTP_POPUPS_INTERVALS_BY_SESSION));
        }
        if(paramNotUpdatedFromRemote(TTP_CACHE_ADS_ON_SHOW)){
            mCacheAdsOnShow = configByGeo.optBoolean(TTP_CACHE_ADS_ON_SHOW, false);
        }

        if(paramNotUpdatedFromRemote(TTP_LOCATIONS_TO_DISABLE)){
            mLocationsToDisable = configByGeo.optJSONArray(TTP_LOCATIONS_TO_DISABLE);
        }

        if(paramNotUpdatedFromRemote(TTP_APP_OPEN_FROM_BG)){
            mAppOpenBackFromBackground = configByGeo.optBoolean(TTP_APP_OPEN_FROM_BG, false);
        }

        if(paramNotUpdatedFromRemote(TTP_ABSOLUTE_TIME_SINCE_LAST_PURCHASE_IN_MINUTES)) {
            mAbsoluteTimeSinceLastPurchaseInMinutes = configByGeo.optInt(TTP_ABSOLUTE_TIME_SINCE_LAST_PURCHASE_IN_MINUTES, 0);
        }

        if(paramNotUpdatedFromRemote(TTP_GAME_TIME_SINCE_LAST_PURCHASE_IN_MINUTES)) {
            mGameTimeSinceLastPurchaseInMinutes = configByGeo.optInt(TTP_GAME_TIME_SINCE_LAST_PURCHASE_IN_MINUTES, 0);
        }

        // A missing rvAuxMode sets both local flags to -1, which hands the decision back to the
        // additional config.
        if(paramNotUpdatedFromRemote(TTP_RV_AUX_MODE)) {
            JSONArray rvAuxMode = configByGeo.optJSONArray(TTP_RV_AUX_MODE);
            mLocalInterBackfillEnabled = getFlagFromRvAuxMode(rvAuxMode, TTP_RV_BACKFILL);
            mLocalInterBackfillMaxValueEnabled = getFlagFromRvAuxMode(rvAuxMode, TTP_RV_MAX_VALUE);
        }

        if(updateParamsForNewSession) {
            sendPopUpManagerBuildConfigEvent(configByGeo);
            updateParamsForNewSession();
        }
    }

    /**
     * Applies only the keys present in the remote object. Scalar settings fall back to their
     * current values, and a table is replaced only when its key exists. A key whose value is not
     * an object yields a null table, which leaves that current value unchanged at the next
     * resolution.
     */
    private void readAndUpdateParamsFromRemoteConfig(JSONObject jsonObject){
        Log.d(TAG, "readAndUpdateParamsFromConfig:: " + jsonObject.toString());

        mFirstPopupAtSession = jsonObject.optInt(TTP_FIRST_POPUP_AT_SESSION, mFirstPopupAtSession);
        mLevelToFirstPopup = jsonObject.optInt(TTP_LEVEL_TO_FIRST_POPUP, mLevelToFirstPopup);

        if (jsonObject.has(TTP_SESSION_TIME_TO_FIRST_POPUP_BY_SESSION)){
            mSessionTimeToFirstPopupBySession = getIntegerTreeMapFromJson(jsonObject.optJSONObject(TTP_SESSION_TIME_TO_FIRST_POPUP_BY_SESSION));
        }

        if (jsonObject.has(TTP_GAME_TIME_TO_FIRST_POPUP_BY_SESSION)){
            mGameTimeToFirstPopupBySession =  getIntegerTreeMapFromJson(jsonObject.optJSONObject(TTP_GAME_TIME_TO_FIRST_POPUP_BY_SESSION));
        }

        if (jsonObject.has(TTP_ECPM_TO_RESET_PROFILES_BY_SESSION)) {
            mEcpmToResetProfileBySession = getDoubleTreeMapFromJson(jsonObject.optJSONObject(TTP_ECPM_TO_RESET_PROFILES_BY_SESSION));
        }

        if (jsonObject.has(TTP_TIME_BETWEEN_RV_AND_INTER)){
            mTimeBetweenRvAndInterBySession = getIntegerTreeMapFromJson(jsonObject.optJSONObject(TTP_TIME_BETWEEN_RV_AND_INTER));
        }

        if (jsonObject.has(TTP_RESET_POPUP_TIMER_ON_APP_OPEN_BY_SESSION)){
            mResetPopupTimerOnAppOpenBySession = getBooleanTreeMapFromJson(jsonObject.optJSONObject(TTP_RESET_POPUP_TIMER_ON_APP_OPEN_BY_SESSION));
        }

        if (jsonObject.has(TTP_POPUPS_INTERVALS_BY_SESSION)) {
            mPopupsIntervalsBySession = getJsonArrayTreeMapFromJson(jsonObject.optJSONObject(TTP_POPUPS_INTERVALS_BY_SESSION));
        }

        if (jsonObject.has(TTP_RV_AUX_MODE)) {
            JSONArray rvAuxMode = jsonObject.optJSONArray(TTP_RV_AUX_MODE);
            mLocalInterBackfillEnabled = getFlagFromRvAuxMode(rvAuxMode, TTP_RV_BACKFILL);
            mLocalInterBackfillMaxValueEnabled = getFlagFromRvAuxMode(rvAuxMode, TTP_RV_MAX_VALUE);
        }

        // The value may be an array or a string holding one; if it does not parse, the previous
        // list is kept.
        if (jsonObject.has(TTP_LOCATIONS_TO_DISABLE)) {
            String jsonArrayStr = jsonObject.optString(TTP_LOCATIONS_TO_DISABLE);
            try {
                mLocationsToDisable = new JSONArray(jsonArrayStr);
            } catch (JSONException e){
                Log.e(TAG, "Incorrect parameter " + TTP_LOCATIONS_TO_DISABLE + ": "+ jsonArrayStr);
            }
        }

        mAbsoluteTimeSinceLastPurchaseInMinutes = jsonObject.optInt(TTP_ABSOLUTE_TIME_SINCE_LAST_PURCHASE_IN_MINUTES, mAbsoluteTimeSinceLastPurchaseInMinutes);

        mGameTimeSinceLastPurchaseInMinutes = jsonObject.optInt(TTP_GAME_TIME_SINCE_LAST_PURCHASE_IN_MINUTES, mGameTimeSinceLastPurchaseInMinutes);

        mCacheAdsOnShow = jsonObject.optBoolean(TTP_CACHE_ADS_ON_SHOW, mCacheAdsOnShow);
        mAppOpenBackFromBackground = jsonObject.optBoolean(TTP_APP_OPEN_FROM_BG, mAppOpenBackFromBackground);

        // Needs mSessionMgr. When called from the constructor's persisted-config step, that field
        // is already assigned.
        updateParamsForNewSession();
    }

    /**
     * Replaces the key set rather than merging, so keys dropped from a newer remote config return
     * to local control at the next local read.
     */
    private void saveRemoteKeys(JSONObject jsonObject){
        mRemoteKeys.clear();

        Iterator<String> keys = jsonObject.keys();

        while(keys.hasNext()) {
            String key = keys.next();
            mRemoteKeys.add(key);
        }
    }

    /**
     * Resolves each non-null session table to its current value, using the session number from
     * TTPSessionMgr. A match selects that entry; a result of 0 restores the fixed default; a null
     * table leaves the value as it is. Example: with {"1":[60],"5":[20,40]}, session 3 gives [60]
     * and session 7 gives [20,40]. Nothing changes when mSessionMgr is null.
     */
    final void updateParamsForNewSession(){
        Log.d(TAG, "updateParamsForNewSession:");

        if (mSessionMgr != null) {
            long sessionNumber = mSessionMgr.getSessionNumber();
            Log.d(TAG, "updateParamsForNewSession:sessionNumber=" + sessionNumber);
            //map after session mapping
            if (mPopupsIntervalsBySession != null) {
                Integer key = getKeyForDictionaryOnSessionNumberBasis(mPopupsIntervalsBySession, sessionNumber);
                if (key > 0) {
                    mPopupsIntervals = mPopupsIntervalsBySession.get(key);
                } else {
                    //default value
                    mPopupsIntervals = new JSONArray();
                    mPopupsIntervals.put(15);
                    mPopupsIntervals.put(30);
                }
            }

            if (mSessionTimeToFirstPopupBySession != null) {
                Integer key = getKeyForDictionaryOnSessionNumberBasis(mSessionTimeToFirstPopupBySession, sessionNumber);
                if (key > 0) {
                    mSessionTimeToFirstPopup = mSessionTimeToFirstPopupBySession.get(key);
                } else {
                    //default value
                    mSessionTimeToFirstPopup = 0;
                }
            }

            if (mGameTimeToFirstPopupBySession != null) {
                Integer key = getKeyForDictionaryOnSessionNumberBasis(mGameTimeToFirstPopupBySession, sessionNumber);
                if (key > 0) {
                    mGameTimeToFirstPopup = mGameTimeToFirstPopupBySession.get(key);
                } else {
                    //default value
                    mGameTimeToFirstPopup = 0;
                }
            }

            if (mEcpmToResetProfileBySession != null){
                Integer key = getKeyForDictionaryOnSessionNumberBasis(mEcpmToResetProfileBySession, sessionNumber);
                if(key > 0) {
                    mEcpmToResetProfile = mEcpmToResetProfileBySession.get(key);
                } else {
                    mEcpmToResetProfile = Double.MAX_VALUE;
                }
            }

            if (mTimeBetweenRvAndInterBySession != null){
                Integer key = getKeyForDictionaryOnSessionNumberBasis(mTimeBetweenRvAndInterBySession, sessionNumber);
                if(key > 0) {
                    mTimeBetweenRvAndInter = mTimeBetweenRvAndInterBySession.get(key);
                } else {
                    mTimeBetweenRvAndInter = 0;
                }
            }

            if (mResetPopupTimerOnAppOpenBySession != null){
                Integer key = getKeyForDictionaryOnSessionNumberBasis(mResetPopupTimerOnAppOpenBySession, sessionNumber);
                if(key > 0) {
                    mResetPopupTimerOnAppOpen = mResetPopupTimerOnAppOpenBySession.get(key);
                } else {
                    mResetPopupTimerOnAppOpen = true;
                }
            }
        }
    }

    /**
     * Adds the milliseconds since the last start or resume to mTrackedAdShowTime and marks timing
     * paused. Example: a start at 1000 and a pause at 4000 add 3000.
     */
    final void pauseTrackingAdShow() {
        long stopTime = System.currentTimeMillis();
        long currentTrackedperiod = stopTime - mAdShowStartTimestamp;
        mTrackedAdShowTime += currentTrackedperiod;
        mAdShowActivityPaused = true;

        Log.d(TAG,
                "pauseTrackingAdShow::tracked period=" + currentTrackedperiod +
                            "; total time=" + mTrackedAdShowTime);
    }

    /**
     * Opens a new segment at the current time, so time spent paused is never counted.
     */
    final void resumeTrackingAdShow() {
        mAdShowStartTimestamp = System.currentTimeMillis();
        mAdShowActivityPaused = false;

        Log.d(TAG,
                "resumeTrackingAdShow::mAdShowStartTimestamp=" + mAdShowStartTimestamp);
    }

    @Override
    public void onShow(TTPsourceType type) {
        onShow(type, null, null);
    }

    public void onShow(String typeString) {
        onShow(TTPsourceType.fromString(typeString));
    }

    /**
     * Records the location and provider for the display-time event, then marks the source as
     * showing and pauses banners. The one-argument overloads pass null for both, and a null
     * provider keeps shouldTrackAdShow false later on.
     */
    @Override
    public void onShow(TTPsourceType type, String adLocation, String adProvider){
        Log.d(TAG, "onShow source: " + type.toString());
        mAdLocation = adLocation;
        mAdProvider = adProvider;

        onWillShow(type);
        onPopupShown(type);
    }

    /**
     * Clears the showing source only if it matches type. A mismatched failure is logged and leaves
     * the state as it is. Counters and timers are not touched.
     */
    @Override
    public void onShowFailed(TTPsourceType type) {
        if (mCurrentlyShowingSource != type) {
            Log.e(TAG,"ERROR: onShowFailed for:" + type.toString() + " but was currently showing:" + mCurrentlyShowingSource.toString());
            return;
        }
        TTPBreadCrumbs.writeBreadCrumb("popUpClosed: " + type);
        mCurrentlyShowingSource = TTPsourceType.TTP_NONE;
    }

    /**
     * onWillClose is empty, so the real work is onDidClose's state update and event, followed by
     * the banner resume and the Unity callback.
     */
    @Override
    public void onClose(TTPsourceType type){
        onWillClose(type);
        onDidClose(type);
        onPopupClosed(type);
    }

    public void onClose(String typeString){
        onClose(TTPsourceType.fromString(typeString));
    }

    /**
     * Marks the source as showing before it is displayed, so later shouldShowStatus calls for
     * other sources decline.
     */
    @Override
    public void onRequestShow(TTPsourceType type) {
        TTPBreadCrumbs.writeBreadCrumb("popUpDisplayedRequestShow: " + type);
        mCurrentlyShowingSource = type;
    }

    /**
     * Overwrites whatever source was set, without any check; onDidShow keeps this value instead of
     * replacing it.
     */
    public void onWillShow(TTPsourceType value) {
        Log.d(TAG,"onWillShow:source= " + value.toString() + " mAdShowing=" + mAdShowing);
        TTPBreadCrumbs.writeBreadCrumb("popUpDisplayedWillShow: " + value);
        mCurrentlyShowingSource = value; //notify early
    }

    /**
     * Turns on mAdShowing, sets the source only if none was marked yet, and starts timing when
     * shouldTrackAdShow allows it.
     */
    @Override
    public void onDidShow(TTPsourceType source) {
        Log.d(TAG,"onDidShow:" +
                     "mCurrentlyShowingSource=" + mCurrentlyShowingSource.toString() +
                     " source=" + source.toString() +
                     " mAdShowing=" + mAdShowing);

        mAdShowing = true;
        if (mCurrentlyShowingSource == TTPsourceType.TTP_NONE) {
            TTPBreadCrumbs.writeBreadCrumb("popUpDisplayedDidShow: " + source);
            mCurrentlyShowingSource = source; //notify early
        }

        startTrackingAdShow();
    }

    public void onWillClose(TTPsourceType value) {
    }

    /**
     * Ends display timing and logs the event before the source is reset, because
     * sendAdShowTimeEvent reads mCurrentlyShowingSource as adType.
     */
    public void onDidClose(TTPsourceType source) {
        Log.d(TAG,"onDidClose:source=" + source.toString() + " mAdShowing=" + mAdShowing);

        mAdShowing = false;

        // If the ad activity is still in a running segment, that final segment is added first so
        // the total includes it.
        if (mAdShowTimeTrackingStarted) {
            if (!mAdShowActivityPaused) {
                pauseTrackingAdShow();
            }

            sendAdShowTimeEvent();
        }

        Log.d(TAG, "onDidClose source: " + source.toString() + " reset AppOpen: " + mResetPopupTimerOnAppOpen);

        // These use the closing source, not the stored one, so even after a mismatch the show is
        // counted and its timer updated.
        updateCounter(source);
        updateIntervalTimer(source);

        if (mCurrentlyShowingSource != source) {
            Log.e(TAG,"ERROR: got close for:" + source.toString() + "  but was currently showing:" + mCurrentlyShowingSource.toString());
        }

        TTPBreadCrumbs.writeBreadCrumb("popUpClosed: " + source);
        // From here on, shouldShowStatus stops declining with DECLINED_ALREADY_SHOWING.
        mCurrentlyShowingSource = TTPsourceType.TTP_NONE;

        for (PopupMgr.Listener listener : mListeners) {
            listener.onAllPopupsClosed();
        }
    }

    public boolean shouldShow(String typeString) {
        return shouldShow(TTPsourceType.fromString(typeString));
    }
    /**
     * Combines the base decision with the revenue override; placement disabling is not applied on
     * this path. The single-argument overload passes -1 as revenue.
     */
    @Override
    public boolean shouldShow(TTPsourceType source, double ecpmAdRevenue) {
        PopupMgr.ShouldShowStatus status = shouldShowStatus(source);
        status = isEcpmThresholdMetStatus(status, source, ecpmAdRevenue);

        return (status == ShouldShowStatus.SHOULD_SHOW) || (status == ShouldShowStatus.SHOULD_SHOW_ECPM_THRESHOLD);
    }

    @Override
    public boolean appOpenBackFromBackground() {
        Log.d(TAG, "appOpenBackFromBackground:" + mAppOpenBackFromBackground);
        return mAppOpenBackFromBackground;
    }

    @Override
    public boolean cacheAdsOnShow() {
        Log.d(TAG, "cacheAdsOnShow:" + mCacheAdsOnShow);
        return mCacheAdsOnShow;
    }

    /////////////////////////////////////////////////////////
    //RemoteConfig.Listener methods
    @Override
    public void onRemoteConfigReady(JSONObject jsonObject) {
        // Order matters here. The new key set is saved first, so the local read that follows fills
        // only the keys the remote object lacks; remote values are applied after that. The object
        // is then stored for the next start. A null object changes nothing except resending the
        // health snapshot.
        Log.d(TAG,"onRemoteConfigReady:");
        if (jsonObject != null) {
            Log.d(TAG,"onRemoteConfigReady:parameters=" + jsonObject);

            mHasRemoteConfig = true;
            saveRemoteKeys(jsonObject);
            readAndUpdateParamsFromLocalConfig(false);
            readAndUpdateParamsFromRemoteConfig(jsonObject);

            mLocalStorage.setString("TTPPopupsMgrConfig", jsonObject.toString());
        }

        if(mHealthManager != null){
            mHealthManager.setPopUpMgrConfig(generateJsonForHealthEvent());
        }
    }

    //Set level to persistency
    @Override
    public void setLevel(int level) {
        // Only raises the stored level: with 7 stored, setLevel(5) is ignored and setLevel(9)
        // stores 9.
        Log.d(TAG, "setLevel " +  level);
        if (level > mCurrentLevel) {
            mCurrentLevel = level;
            mLocalStorage.setLong(TTP_PERSISTENCY_CURRENT_LEVEL,level);
        }
    }

    /**
     * Uses -1 as the revenue, which triggers the override only if the threshold is below -1.
     */
    @Override
    public ShouldShowStatus shouldShowStatus(TTPsourceType source, String placementID) {
        return shouldShowStatus(source, placementID, -1);
    }

    /**
     * Starts from the base decision, declines if placementID is in mLocationsToDisable, then
     * applies the revenue override. For an interstitial, that override can turn even a
     * disabled-location decline into SHOULD_SHOW_ECPM_THRESHOLD.
     */
    @Override
    public ShouldShowStatus shouldShowStatus(TTPsourceType source, String placementID, double ecpmAdRevenue) {
        PopupMgr.ShouldShowStatus status = shouldShowStatus(source);

        // A null placementID never matches, since equals on a non-null string returns false for
        // null.
        if(mLocationsToDisable != null) {
            for (int i = 0; i < mLocationsToDisable.length(); i++) {
                String location = mLocationsToDisable.optString(i);
                if (location.equals(placementID)) {
                    status = ShouldShowStatus.DECLINED_DISABLED_LOCATION;
                }
            }
        }

        status = isEcpmThresholdMetStatus(status, source, ecpmAdRevenue);

        return status;
    }

    /**
     * Banners get the source name as the reason, or "other" when it is null. Each collaborator is
     * read into a local variable first and skipped when absent.
     */
    private void onPopupClosed(TTPsourceType source) {
        Banners banners = mBanners;

        if (banners != null) {
            banners.requestBannerAction(Banners.Action.RESUME,
                                        (source != null) ?
                                            source.toString() :
                                            "other");
        }

        TTPUnityCoreDelegate coreUnityDelegate = mCoreUnityDelegate;
        if (coreUnityDelegate != null) {
            coreUnityDelegate.onPopupClosed();
        }
    }

    /**
     * Mirror of onPopupClosed: it pauses banners and tells the Unity delegate a popup appeared.
     */
    private void onPopupShown(TTPsourceType source) {
        Banners banners = mBanners;
        if (banners != null) {
            banners.requestBannerAction(Banners.Action.PAUSE,
                                        (source != null) ?
                                            source.toString() :
                                            "other");
        }

        TTPUnityCoreDelegate coreUnityDelegate = mCoreUnityDelegate;
        if (coreUnityDelegate != null) {
            coreUnityDelegate.onPopupShown();
        }
    }

    /**
     * Produces only the banner and Unity side effects; mCurrentlyShowingSource and the timers are
     * untouched.
     */
    @Override
    public void requestActionAsShow(TTPsourceType source) {
        onPopupShown(source);
    }

    @Override
    public void requestActionAsClose(TTPsourceType source) {
        onPopupClosed(source);
    }

    @Override
    public void addListener(PopupMgr.Listener listener) {
        mListeners.add(listener);
    }

    /**
     * Checks run in a fixed order, and the first one that fails decides the status. RV bypasses
     * everything except another RV. Interstitial and app-open ads then face the purchase cooldowns
     * and the showing check, the interstitial-only session time and RV gap, and finally the
     * session count, game time, level and interval gates. Any other source is allowed whenever
     * nothing is showing.
     */
    private ShouldShowStatus shouldShowStatus(TTPsourceType source){

        Log.d(TAG,"shouldShowStatus source: " + source.toString() + " currently showing source:" + mCurrentlyShowingSource.toString());

        // An interstitial on screen does not block an RV; only another RV does.
        if (source == TTPsourceType.TTP_RV) {
            //RV is a special case we will not check anything, unless an RV is already showing
            if (mCurrentlyShowingSource == TTPsourceType.TTP_RV) {
                return ShouldShowStatus.DECLINED_ALREADY_SHOWING;
            }
            return ShouldShowStatus.SHOULD_SHOW;
        }

        // The purchase cooldowns run before the showing check, so a cooldown status is reported
        // even while something else is on screen. Example: with 60 configured and a purchase 45
        // minutes ago, the result is DECLINED_ABSOLUTE_TIME_SINCE_LAST_PURCHASE_IN_MINUTES.
        if (source == TTPsourceType.TTP_OPENADS || source == TTPsourceType.TTP_INTERSTITIAL) {
            //rules for all popups
            int minutesPassSinceLastStoredPurchase = getAbsoluteMinutesPassSinceLastStoredPurchase();
            // A result of -1 means no recorded purchase, or a future date for this absolute check,
            // and skips the gate.
            if (minutesPassSinceLastStoredPurchase != -1 && minutesPassSinceLastStoredPurchase < mAbsoluteTimeSinceLastPurchaseInMinutes) {
                Log.d(TAG,"shouldShow return NONE for source " + source + " since minutesPassSinceLastStoredPurchase: " + minutesPassSinceLastStoredPurchase +
                        " < absoluteTimeSinceLastPurchaseInMinutes: " + mAbsoluteTimeSinceLastPurchaseInMinutes);
                return ShouldShowStatus.DECLINED_ABSOLUTE_TIME_SINCE_LAST_PURCHASE_IN_MINUTES;
            }

            minutesPassSinceLastStoredPurchase = getGameMinutesPassSinceLastStoredPurchase();
            if (minutesPassSinceLastStoredPurchase != -1 && minutesPassSinceLastStoredPurchase < mGameTimeSinceLastPurchaseInMinutes) {
                Log.d(TAG,"shouldShow return NONE for source " + source + " since minutesPassSinceLastStoredPurchase: " + minutesPassSinceLastStoredPurchase +
                        " < gameTimeSinceLastPurchaseInMinutes: " + mGameTimeSinceLastPurchaseInMinutes);
                return ShouldShowStatus.DECLINED_GAME_TIME_SINCE_LAST_PURCHASE_IN_MINUTES;
            }

        }

        if (mCurrentlyShowingSource == TTPsourceType.TTP_LOADING_SCREEN &&
                source == TTPsourceType.TTP_OPENADS) {
            //an app open ad may show over the loading screen
            return ShouldShowStatus.SHOULD_SHOW;
        }

        if (mCurrentlyShowingSource != TTPsourceType.TTP_NONE) {
            Log.d(TAG,"shouldShow return NONE because already showing something else");
            return ShouldShowStatus.DECLINED_ALREADY_SHOWING;
        }

        // Interstitial only: first the minimum session time, then the gap since the last RV close.
        // Example: with a 30-second gap and an RV closed 10 seconds ago, the interstitial is
        // declined.
        if (source == TTPsourceType.TTP_INTERSTITIAL) {
            if (mGameTimeManager != null && mGameTimeManager.getTotalSessionTimeInSecs() < mSessionTimeToFirstPopup) {
                Log.d(TAG,"shouldShow return NONE for source " + source.toString() + " since session accumulate time: " +
                        mGameTimeManager.getTotalSessionTimeInSecs() + " < sessionTimeToFirstPopup: " + mSessionTimeToFirstPopup);
                return ShouldShowStatus.DECLINED_SESSION_TIME_TO_FIRST_POPUP;
            }

            if(mRvLastDisplayTime != -1) {
                long timePassSinceLastRVDisplay = TTPUtils.now() - mRvLastDisplayTime;
                if(timePassSinceLastRVDisplay < mTimeBetweenRvAndInter) {
                    Log.d(TAG,"shouldShow return NONE for source " + source.toString() + " since timePassSinceLastRVDisplay: " + (int) timePassSinceLastRVDisplay +
                            " < timeBetweenRvAndInter: " + mTimeBetweenRvAndInter);
                    return ShouldShowStatus.DECLINED_TIME_BETWEEN_RV_AND_INTER;
                }
            }
        }

        // Gates shared by interstitial and app-open ads; a threshold of 0 lets its check pass.
        if (source == TTPsourceType.TTP_INTERSTITIAL || source == TTPsourceType.TTP_OPENADS) {
            // HANDLE GAME PLAY
            // session count
            if (mSessionMgr != null && mSessionMgr.getSessionNumber() < mFirstPopupAtSession){
                Log.d(TAG,"shouldShow return NONE for source " + source.toString() + " since session count: " +
                        mSessionMgr.getSessionNumber() + " < firstPopupAtSession: " + mFirstPopupAtSession);
                return ShouldShowStatus.DECLINED_SESSION_COUNT_TO_FIRST_POPUP;
            }

            // game time accumulate
            if (mGameTimeManager != null &&
                    mGameTimeManager.getTotalGameTimeInSecs() < mGameTimeToFirstPopup){
                Log.d(TAG,"shouldShow return false for source " + source.toString() + " since game accumulate time: " +
                        mGameTimeManager.getTotalGameTimeInSecs() + " < gameTimeToFirstPopup: " + mGameTimeToFirstPopup);

                return ShouldShowStatus.DECLINED_GAME_TIME_TO_FIRST_POPUP;
            }

            // app level
            if (mCurrentLevel < mLevelToFirstPopup){
                Log.d(TAG,"shouldShow return false for source - " + source.toString() + " since current level is : " +
                        mCurrentLevel + " < mLevelToFirstPopup = " + mLevelToFirstPopup);
                return ShouldShowStatus.DECLINED_LEVEL_TO_FIRST_POPUP;
            }

            // THIS PART IS LAST AND CHECK ONLY TIME INTERVALS
            if (mLastDisaplyTime != -1) {
                // Time since the last interstitial close, or since an app-open close that reset
                // the timer.
                double timePassSinceLastPopupDisplay = TTPUtils.now() - mLastDisaplyTime;
                // The wait depends on the counted shows. With [15, 30], a count of 1 uses index 0
                // (15), and a count of 2 or more uses index 1 (30). An empty array gives index -1;
                // opt then returns null and the wait is 0.
                int showCount = mShowCount > 0 ? Math.min(mShowCount, mPopupsIntervals.length()) : 1;
                Object timeBetweenPopupObj = mPopupsIntervals.opt(showCount - 1);
                int timeBetweenPopup = 0;
                // Only Integer entries count, so a fractional or string entry leaves the wait at
                // 0.
                if (timeBetweenPopupObj instanceof Integer) {
                    timeBetweenPopup = (int)timeBetweenPopupObj;
                }

                if ((int) timePassSinceLastPopupDisplay < timeBetweenPopup) {
                    Log.d(TAG, "shouldShow return false for source " + source.toString() + " since timePassSinceLastPopupDisplay: " + (int) timePassSinceLastPopupDisplay +
                            " < timeBetweenPopup: " + timeBetweenPopup);
                    return ShouldShowStatus.DECLINED_TIME_BETWEEN_POPUPS;
                }
            }
        }

        return ShouldShowStatus.SHOULD_SHOW;
    }

    /**
     * Stores the purchase time, which must use the unit of TTPUtils.now(), together with the
     * current total game time. Both are persisted, and the next interstitial or app-open check
     * measures its cooldowns against them.
     */
    public void reportPurchaseDate(long timestamp){
        mLastPurchaseDate = timestamp;
        mLocalStorage.setLong(TTP_LAST_STORED_PURCHASE_DATE_PLAYER_PREFS_KEY, mLastPurchaseDate);

        float gameTime = mGameTimeManager.getTotalGameTimeInSecs();
        mGameTimeForLastStoredPurchase = gameTime;
        mLocalStorage.setFloat(TTP_GAME_TIME_FOR_LAST_STORED_PURCHASE_PLAYER_PREFS_KEY, mGameTimeForLastStoredPurchase);
    }

    @Override
    public boolean shouldShow(TTPsourceType source) {
        return shouldShow(source, -1);
    }

    /**
     * True only when no ad is on screen and no source is marked as showing.
     */
    @Override
    public boolean shouldSendRevenue() {
        Log.d(TAG,"shouldSendRevenue:mAdShowing=" + mAdShowing + " source=" + mCurrentlyShowingSource);
        return !mAdShowing &&
                   mCurrentlyShowingSource == TTPsourceType.TTP_NONE;
    }

    /**
     * RV and other sources do not advance the interval index.
     */
    private void updateCounter(TTPsourceType source) {
        Log.d(TAG, "updateCounter::source: " + source.toString());
        //relevant only for interstitials and app open ads
        if (source == TTPsourceType.TTP_INTERSTITIAL || source == TTPsourceType.TTP_OPENADS) {
            mShowCount++;
        }
    }

    /**
     * An interstitial close always restarts the popup interval, and an RV close restarts the RV
     * gap timer. An app-open close restarts the popup interval only when mResetPopupTimerOnAppOpen
     * is on. Other sources change nothing.
     */
    private void updateIntervalTimer(TTPsourceType source) {
        Log.d(TAG, "updateIntervalTimer::source: " + source.toString() + " reset AppOpen: " + mResetPopupTimerOnAppOpen);
        if (source == TTPsourceType.TTP_INTERSTITIAL) {
            Log.d(TAG, "updateIntervalTimer::source: update lastDisplayTime");
            mLastDisaplyTime = TTPUtils.now();
        } else if (source == TTPsourceType.TTP_RV){
            Log.d(TAG, "updateIntervalTimer::source: update rvLastDisplayTime");
            mRvLastDisplayTime = TTPUtils.now();
        } else if (source == TTPsourceType.TTP_OPENADS){
            updateIntervalTimerWithToggle(source, "AppOpen", mResetPopupTimerOnAppOpen);
        }
    }

    private void updateIntervalTimerWithToggle(TTPsourceType source, String popupName, boolean shouldUpdate) {
        Log.d(TAG, "updateIntervalTimerWithToggle::source: " + source.toString() + " reset: " + shouldUpdate);
        if (shouldUpdate) {
            Log.d(TAG, "time was reset because " + popupName + " ended");
            mLastDisaplyTime = TTPUtils.now();
        } else {
            Log.d(TAG, "time was not reset because the flag was off!");
        }
    }

    /**
     * Logs adDisplayTime in whole seconds, then clears the location, provider and total and
     * unregisters the ad activity listener. Example: 3000 ms plus 2500 ms gives adTime 5. A zero
     * total sends no event but still resets. With no analytics service, the method returns before
     * the reset.
     */
    private void sendAdShowTimeEvent() {
        if (mAnalytics == null) {
            return;
        }

        Log.d(TAG, "sendAdShowTimeEvent::");

        if (mTrackedAdShowTime > 0) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("location", mAdLocation);
                jsonObject.put("adProvider", mAdProvider);
                jsonObject.put("adType", mCurrentlyShowingSource);
                // Integer division drops the remainder, so a total of 999 ms reports 0.
                jsonObject.put("adTime", mTrackedAdShowTime / 1000);
                jsonObject.put("sessionIndex", mSessionMgr != null ? mSessionMgr.getSessionNumber() : 0);

                mAnalytics.logEvent(Analytics.ANALYTICS_TARGET_FIREBASE, "adDisplayTime", jsonObject, false, false);
            } catch (JSONException e) {
                Log.e(TAG, "failed to create params for sendAdShowTimeEvent event. exception - " + e);
                e.printStackTrace();
            }
        }

        mAdLocation = null;
        mAdProvider = null;
        mTrackedAdShowTime = 0;
        mAdShowActivityClassName = "";

        mAppLifeCycleMgr.unregisterAdShowListener();
    }

    /**
     * Times only interstitial, RV and app-open sources, and only when a provider was given to the
     * three-argument onShow and an ad is marked as on screen.
     */
    private boolean shouldTrackAdShow() {
        Log.d(TAG,
                "shouldTrackAdShow, source=" + mCurrentlyShowingSource +
                            " location=" + mAdLocation +
                            " adProvider=" + mAdProvider);

        if (mCurrentlyShowingSource == TTPsourceType.TTP_INTERSTITIAL ||
                mCurrentlyShowingSource == TTPsourceType.TTP_RV ||
                mCurrentlyShowingSource == TTPsourceType.TTP_OPENADS) {
            return mAdProvider != null && mAdShowing;
        }

        return false;
    }

    /**
     * Starts a fresh segment and registers an AdShowTrackingListener for the ad activity.
     * mTrackedAdShowTime is not cleared here; the previous sendAdShowTimeEvent cleared it.
     */
    private void startTrackingAdShow() {
        Log.d(TAG, "startTrackingAdShow::");

        if (shouldTrackAdShow()) {
            mAdShowTimeTrackingStarted = true;
            mAdShowActivityPaused = false;
            mAdShowStartTimestamp = System.currentTimeMillis();

            Log.d(TAG, "startTrackingAdShow::mAdShowStartTimestamp=" + mAdShowStartTimestamp);
            //listen to the ad activity to measure how long the ad is displayed
            mAdShowActivityClassName = "";
            mAppLifeCycleMgr.registerAdShowListener(new AdShowTrackingListener(this));
        }
    }

    @Override
    public String getServiceVersion() {
        return TTPUtils.parseServiceVersion("0.0.0.0.138");
    }

    /**
     * Logs the per-session tables of the section passed in as JSON strings, with "NA" for absent
     * ones, plus the two purchase cooldowns with 0 when absent. The values come from that section,
     * not from the remote-adjusted fields.
     */
    public void sendPopUpManagerBuildConfigEvent(JSONObject jsonObject) {
        if(mAnalytics == null){
            return;
        }

        JSONObject popupsIntervalsBySession = jsonObject.optJSONObject(TTP_POPUPS_INTERVALS_BY_SESSION);
        JSONObject timeBetweenRvAndInterBySession = jsonObject.optJSONObject(TTP_TIME_BETWEEN_RV_AND_INTER);
        JSONObject sessionTimeToFirstPopupBySession = jsonObject.optJSONObject(TTP_SESSION_TIME_TO_FIRST_POPUP_BY_SESSION);
        JSONObject gameTimeToFirstPopupBySession = jsonObject.optJSONObject(TTP_GAME_TIME_TO_FIRST_POPUP_BY_SESSION);
        JSONObject ecpmToResetProfileBySession = jsonObject.optJSONObject(TTP_ECPM_TO_RESET_PROFILES_BY_SESSION);
        JSONObject resetPopupTimerOnAppOpenBySession = jsonObject.optJSONObject(TTP_RESET_POPUP_TIMER_ON_APP_OPEN_BY_SESSION);
        int absoluteTimeSinceLastPurchaseInMinutes = jsonObject.optInt(TTP_ABSOLUTE_TIME_SINCE_LAST_PURCHASE_IN_MINUTES, 0);
        int gameTimeSinceLastPurchaseInMinutes = jsonObject.optInt(TTP_GAME_TIME_SINCE_LAST_PURCHASE_IN_MINUTES, 0);

        JSONObject params = new JSONObject();
        try {
            params.put(TTP_POPUPS_INTERVALS_BY_SESSION, popupsIntervalsBySession != null ? popupsIntervalsBySession.toString() : TTP_POPUP_MGR_BUILD_CONFIG_EVENT_NA_VALUE);
            params.put(TTP_TIME_BETWEEN_RV_AND_INTER, timeBetweenRvAndInterBySession != null ? timeBetweenRvAndInterBySession.toString() : TTP_POPUP_MGR_BUILD_CONFIG_EVENT_NA_VALUE);
            params.put(TTP_SESSION_TIME_TO_FIRST_POPUP_BY_SESSION, sessionTimeToFirstPopupBySession != null ? sessionTimeToFirstPopupBySession.toString() : TTP_POPUP_MGR_BUILD_CONFIG_EVENT_NA_VALUE);
            params.put(TTP_GAME_TIME_TO_FIRST_POPUP_BY_SESSION, gameTimeToFirstPopupBySession != null ? gameTimeToFirstPopupBySession.toString() : TTP_POPUP_MGR_BUILD_CONFIG_EVENT_NA_VALUE);
            params.put(TTP_ECPM_TO_RESET_PROFILES_BY_SESSION, ecpmToResetProfileBySession != null ? ecpmToResetProfileBySession.toString() : TTP_POPUP_MGR_BUILD_CONFIG_EVENT_NA_VALUE);
            params.put(TTP_RESET_POPUP_TIMER_ON_APP_OPEN_BY_SESSION, resetPopupTimerOnAppOpenBySession != null ? resetPopupTimerOnAppOpenBySession.toString() : TTP_POPUP_MGR_BUILD_CONFIG_EVENT_NA_VALUE);
            params.put(TTP_ABSOLUTE_TIME_SINCE_LAST_PURCHASE_IN_MINUTES, absoluteTimeSinceLastPurchaseInMinutes);
            params.put(TTP_GAME_TIME_SINCE_LAST_PURCHASE_IN_MINUTES, gameTimeSinceLastPurchaseInMinutes);

            mAnalytics.logEvent(Analytics.ANALYTICS_TARGET_FIREBASE, "PopUpManagerBuildConfig", params, false, true);
        } catch (JSONException e) {
            Log.e(TAG, "failed to create params for PopUpManagerBuildConfig  event. exception - " + e.toString());
            e.printStackTrace();
        }
    }

    /////////////////////////////////////////////////////////////
    // Inter backfill logic

    // Default value for rv backfill
    private boolean mAdditionalConfigInterBackfillEnabled  = false;

    // -1 when rvAuxMode is not configured; the additional config value is used then
    private int mLocalInterBackfillEnabled = -1;

    /**
     * A local or remote rvAuxMode wins when set (1 means true, 0 false); -1 falls back to the
     * additional config value read in the constructor.
     */
    @Override
    public boolean interBackfillEnabled() {
        // When not sent from local config take the value from the additional config
        if(mLocalInterBackfillEnabled == -1){
            Log.d(TAG, "interBackfillEnabled: fromAdditionalConfig: " + mAdditionalConfigInterBackfillEnabled);
            return mAdditionalConfigInterBackfillEnabled;
        }

        Log.d(TAG, "interBackfillEnabled: fromLocalConfig: " + mLocalInterBackfillEnabled);
        return mLocalInterBackfillEnabled == 1;
    }

    /////////////////////////////////////////////////////////////
    // Inter backfill max value logic

    // Default value for rv backfill max value
    private boolean mAdditionalConfigInterBackfillMaxValueEnabled  = false;

    // -1 when rvAuxMode is not configured; the additional config value is used then
    private int mLocalInterBackfillMaxValueEnabled = -1;

    /**
     * Same precedence as interBackfillEnabled, applied to the rvMaxValue entry.
     */
    @Override
    public boolean interBackfillMaxValueEnabled() {
        // When not sent from local config take the value from the additional config
        if(mLocalInterBackfillMaxValueEnabled == -1){
            Log.d(TAG, "interBackfillMaxValueEnabled: fromAdditionalConfig: " + mAdditionalConfigInterBackfillMaxValueEnabled);
            return mAdditionalConfigInterBackfillMaxValueEnabled;
        }

        Log.d(TAG, "interBackfillMaxValueEnabled: fromLocalConfig: " + mLocalInterBackfillMaxValueEnabled);
        return mLocalInterBackfillMaxValueEnabled == 1;
    }
}
