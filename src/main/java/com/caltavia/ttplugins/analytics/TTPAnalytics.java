/*
 * Routes analytics events, user properties and remote-config requests to agents that are created
 * by reflection and tagged with bit masks, which logEvent ANDs against each caller's target bits.
 * The public constructor calls setup, which pulls services from the service map, builds the agents
 * through createAgents, and registers geo and lifecycle callbacks. After every service finishes
 * setup, setup's listener looks up three services again. mAgentToBitTarget is shared across
 * threads under mLock: iteration holds the read lock, and adding or removing an agent holds the
 * write lock. Remote-provider readiness reaches queued listeners only after both
 * onRemoteValueProviderReady and an APP_START resume have happened. Ad revenue is summed and
 * reported once the sum reaches a configured threshold.
 */
package com.caltavia.ttplugins.analytics;

import android.util.Log;

import com.caltavia.ttplugins.analytics.unity.TTPUnityDelegate;
import com.caltavia.ttplugins.core.TTPAppLifeCycleMgr;
import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.TTPSessionMgr;
import com.caltavia.ttplugins.core.TTPSessionMgr.SessionState;
import com.caltavia.ttplugins.core.common.TTPAppInfo;
import com.caltavia.ttplugins.core.common.TTPConfiguration;
import com.caltavia.ttplugins.core.common.TTPFileUtils;
import com.caltavia.ttplugins.core.common.TTPLocalStorage;
import com.caltavia.ttplugins.core.common.TTPUtils;
import com.caltavia.ttplugins.core.interfaces.Analytics;
import com.caltavia.ttplugins.core.interfaces.AppsFlyer;
import com.caltavia.ttplugins.core.interfaces.GeoService;
import com.caltavia.ttplugins.core.interfaces.PopupMgr;
import com.caltavia.ttplugins.core.interfaces.PrivacySettings;
import com.caltavia.ttplugins.core.interfaces.RemoteFetcher;
import com.caltavia.ttplugins.core.interfaces.RevenueTracker;
import com.caltavia.ttplugins.core.interfaces.TTIDProvider;
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType;
import com.caltavia.ttplugins.core.interfaces.delegates.AppLifeCycleOptionalListener;
import com.caltavia.ttplugins.core.interfaces.delegates.TTPGeoServiceDelegate;
import com.caltavia.ttplugins.core.interfaces.internal.TTPService;
import com.caltavia.ttplugins.core.interfaces.internal.TTPSetupListener;
import com.caltavia.ttplugins.core.interfaces.internal.TTPUnityMessenger;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONException;
import org.json.JSONObject;

import static com.caltavia.ttplugins.core.TTPSessionMgr.isNewSession;

/**
 * Besides serving callers, the class acts as the listener that each RemoteValueProvider agent
 * reports back to, registered in createAgent, so readiness and remote data pass through here
 * before reaching listeners.
 */
public class TTPAnalytics implements Analytics, TTPService, RemoteFetcher, Analytics.RemoteValueReadyListener, Analytics.DdnaListener {
    public static final String TAG = TTPAnalytics.class.getSimpleName();
    public static final String CONFIG_FILE_ANALYTICS = "analytics";
    protected static final String CONFIG_KEY_DELTA_DNA = "deltaDna";
    public static final String CONFIG_KEY_AGGR_REVENUE_THRESHOLD = "aggrAdRevThreshold";
    protected static final String TTP_CLS_NAME_DELTA_DNA = "com.caltavia.ttplugins.analyticsagents.deltadna.DeltaDNAAgent";
    protected static final String TTP_CLS_NAME_FIREBASE = "com.caltavia.ttplugins.analyticsagents.firebase.FirebaseAgent";
    private final static String ADDITIONAL_CONFIG_DEBUG_EVENTS_KEY = "debugEvents";
    private final static String REMOTE_CONFIG_TTP_DEBUG_EVENTS_KEY = "ttpDebugEvents";
    /**
     * Set to true only by midSessionRemoteConfigUpdateCallbackAttached and never cleared by code
     * in this class.
     */
    public static boolean midSessionAttachedListener = false;
    /**
     * Filled by fetchMidSessionKeysAdded; Arrays.asList returns a fixed-size list that wraps the
     * given array.
     */
    public static List<String> midSessionKeys = null;
    /**
     * Guards mAgentToBitTarget only; the listener set, flags and revenue fields are not accessed
     * under it.
     */
    final ReentrantReadWriteLock mLock = new ReentrantReadWriteLock();
    protected TTPUnityDelegate mUnityDelegate;
    /**
     * Each configured agent maps to the target bit it was created with; logEvent sends an event to
     * an agent when this value and the event's bit share at least one set bit.
     */
    protected Map<TTPAnalyticsAgent, Long> mAgentToBitTarget;
    protected JSONObject mGlobalConfig;
    protected JSONObject mConfig;
    protected EventStorage mEventStorage;
    /**
     * Listeners waiting for readiness; a HashSet, so adding the same listener twice keeps one
     * entry.
     */
    protected Set<RemoteValueReadyListener> mAnalyticsRemoteValueListeners;
    protected TTPAppLifeCycleMgr mTTPAppLifeCycleMgr;
    protected TTPLocalStorage mLocalStorage;
    protected TTPAppInfo mAppInfo;
    protected TTIDProvider mTTIDProvider;
    /**
     * The provider fields hold the last agent added by createAgent that implements each interface;
     * they stay null when no such agent configured successfully.
     */
    protected TTPAnalyticsAgent.RemoteValueProvider mRemoteValueProvider;
    protected TTPAnalyticsAgent.DdnaProvider mDdnaProvider;
    protected TTPAnalyticsAgent.FirebaseProvider mFirebaseProvider;
    protected AppsFlyer mAppsFlyer;
    protected PopupMgr mPopupMgr;
    protected GeoService mGeoService;
    protected TTPServiceManager.ServiceMap mServiceMap;
    protected TTPSessionMgr mSessionMgr;
    protected RevenueTracker mRevenueTracker;
    /**
     * Leaves every field at its default: the map, listener set and services stay null until setup
     * runs.
     */
    protected TTPAnalytics() {
    }

    /**
     * Stores the keys in a static field, so the value is shared by every instance.
     */
    public static void fetchMidSessionKeysAdded(String[] keys) {
        Log.e(TAG, "::fetchMidSessionKeysAdded: " + Arrays.toString(keys));
        midSessionKeys = Arrays.asList(keys);
    }
    /**
     * Starts from additionalConfig in setup and is then replaced by the ttpDebugEvents flag in
     * remote data, when present.
     */
    private boolean mDebugEvents = false;
    /**
     * mGlobalConfig must be assigned before setup, because createAgent passes it to every agent
     * constructor.
     */
    public TTPAnalytics(TTPServiceManager.ServiceMap serviceMap, JSONObject globalConfig) {
        mGlobalConfig = globalConfig;
        setup(serviceMap);
    }

    /**
     * Running revenue sum since the last user_ad_revenue event; logAccumulatedRevenue resets it to
     * 0 after reporting.
     */
    private float mAccumulatedRevenue;
    /**
     * Read in setup from additionalConfig, defaulting to 0.01 when the key is absent.
     */
    private float mAggrAdRevThreshold;

    /**
     * mGeoReceived is set by the geo callback and cleared when a new fetch starts; while it is
     * false, getAndSendGeoCodeAsync only sets mShouldSendGeoUpdate, and the callback replays the
     * request.
     */
    private boolean mGeoReceived;
    private boolean mShouldSendGeoUpdate;

    public static void midSessionRemoteConfigUpdateCallbackAttached() {
        Log.e(TAG, "::midSessionRemoteConfigUpdateCallbackAttached");
        midSessionAttachedListener = true;
    }

    /**
     * Converts a loosely typed JSON value: a Number gives its floatValue, a String is parsed, and
     * anything else gives null. For example, "1.5" gives 1.5f, "abc" logs an error and gives null,
     * and a Boolean gives null.
     */
    private Float getFloat(Object obj) {
        if (obj == null) return null;
        if (obj instanceof Number) {
            return ((Number) obj).floatValue();
        } else if (obj instanceof String) {
            try {
                return Float.parseFloat((String) obj);
            } catch (NumberFormatException e) {
                Log.e(TAG, "Invalid float value: " + obj);
                return null;
            }
        }
        return null;
    }

    /**
     * A Number is truncated by intValue, so 2.9 gives 2, but the String "2.9" fails parseInt and
     * gives null.
     */
    private Integer getInt(Object obj) {
        if (obj == null) return null;
        if (obj instanceof Number) {
            return ((Number) obj).intValue();
        } else if (obj instanceof String) {
            try {
                return Integer.parseInt((String) obj);
            } catch (NumberFormatException e) {
                Log.e(TAG, "Invalid integer value: " + obj);
                return null;
            }
        }
        return null;
    }

    private void resetAccumulatedRevenue() {
        mAccumulatedRevenue = 0;
    }

    private void sendGameStartedEvent(TTPServiceManager.ServiceMap serviceMap) {
        try {
            final TTPSessionMgr sessionMgr = serviceMap.getService(TTPSessionMgr.class);
            // Session numbers of 1 or lower count as a first open.
            boolean firstOpen = sessionMgr.getSessionNumber() <= 1;

            // The psdkFirstInstall key in local storage overrides the session count, so such a
            // user is never reported as first_open.
            if (mLocalStorage.hasKey("psdkFirstInstall")) {
                Log.d(TAG, "Dont count as a new User, since PSDK marker already marked it.");
                firstOpen = false;
            }

            JSONObject params = new JSONObject();
            params.put("first_open", firstOpen);
            params.put("is_connected", isNetworkAvailable());
            // Sent only to agents holding the ANALYTICS_TARGET_FIREBASE bit, with
            // sendToCrossPromoAgent set.
            logEvent(ANALYTICS_TARGET_FIREBASE, "game_started", params, false, true);
        } catch (JSONException e) {
            Log.d(TAG, "setup: error while sending game_started event: " + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    /**
     * Reports that a restore swapped the client id, sending the id that was replaced and the one
     * that took its place; a JSON error only logs.
     */
    private void sendUserRestoredFromGameEvent(String accountId, String oldClientID, String newClientID) {
        try {
            JSONObject params = new JSONObject();
            params.put("accountId", accountId);
            params.put("discardedProgressId", oldClientID);
            params.put("restoredProgressId", newClientID);
            logEvent(ANALYTICS_TARGET_FIREBASE, "userRestoredFromGame", params, false, true);
        } catch (JSONException e) {
            Log.d(TAG, "setup: error while sending userRestoredFromGame event: " + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    /**
     * Writes go to the prefs returned by TTPLocalStorage.getUnityPlayerPrefs for the current
     * activity, not to mLocalStorage.
     */
    private void setFloatValueInUnityStorage(String key, float value) {
        TTPLocalStorage.getUnityPlayerPrefs(mAppInfo.getActivity()).setFloat(key, value);
    }

    private void setIntValueInUnityStorage(String key, int value) {
        TTPLocalStorage.getUnityPlayerPrefs(mAppInfo.getActivity()).setInt(key, value);
    }

    /**
     * Applies one restored property to local state. Float keys convert through getFloat and int
     * keys through getInt, and values that fail conversion are logged and skipped. Several keys
     * are stored under a different name, and keys handled by a service are skipped entirely when
     * that service is null.
     */
    private void updateLocalPropertyValue(String key, Object value) {
        switch (key) {
            case "ttpFirstPurchaseValue":
                Float floatValue = getFloat(value);
                if (floatValue != null) {
                    setFloatValueInUnityStorage(key, floatValue);
                } else {
                    Log.w(TAG, "restoreUserProperties:: invalid float for key=" + key + " value=" + value);
                }
                break;
            // Stored in mLocalStorage under ttpFirstAdECPM, not under adECPM.
            case "adECPM":
                if (mLocalStorage != null) {
                    // floatValue is declared in the first case; switch cases share one scope, so
                    // later cases assign it instead of declaring it again.
                    floatValue = getFloat(value);
                    if (floatValue != null) {
                        mLocalStorage.setFloat("ttpFirstAdECPM", floatValue);
                    } else {
                        Log.w(TAG, "restoreUserProperties:: invalid float for key=" + key + " value=" + value);
                    }
                }
                break;
            case "ttpAdRev":
                if (mRevenueTracker != null) {
                    floatValue = getFloat(value);
                    if (floatValue != null) {
                        // ttpAdRev sets the total ad revenue, while the next two keys set revenue
                        // for one ad type each.
                        mRevenueTracker.updateTotalAdRevenue(floatValue);
                    } else {
                        Log.w(TAG, "restoreUserProperties:: invalid float for key=" + key + " value=" + value);
                    }
                }
                break;
            case "ttpInterRev":
                if (mRevenueTracker != null) {
                    floatValue = getFloat(value);
                    if (floatValue != null) {
                        mRevenueTracker.updateLocalAdRevenue(TTPAdType.INTERSTITIALS, floatValue);
                    } else {
                        Log.w(TAG, "restoreUserProperties:: invalid float for key=" + key + " value=" + value);
                    }
                }
                break;
            case "ttpRvRev":
                if (mRevenueTracker != null) {
                    floatValue = getFloat(value);
                    if (floatValue != null) {
                        mRevenueTracker.updateLocalAdRevenue(TTPAdType.REWARDED_ADS, floatValue);
                    } else {
                        Log.w(TAG, "restoreUserProperties:: invalid float for key=" + key + " value=" + value);
                    }
                }
                break;
            // Stored in the player prefs under ttpStoredPurchases, not under the incoming key.
            case "ttpInAppRevenue":
                floatValue = getFloat(value);
                if(floatValue != null) {
                    setFloatValueInUnityStorage("ttpStoredPurchases", floatValue);
                } else {
                    Log.w(TAG, "restoreUserProperties:: invalid float for key=" + key + " value=" + value);
                }
                break;
            case "ttpInAppPurchases":
                Integer intValue = getInt(value);
                if (intValue != null) {
                    setIntValueInUnityStorage(key, intValue);
                } else {
                    Log.w(TAG, "restoreUserProperties:: invalid int for key=" + key + " value=" + value);
                }
                break;
            case "ttpInterShows":
                if (mRevenueTracker != null) {
                    // intValue is declared in the ttpInAppPurchases case and reused here through
                    // the shared switch scope.
                    intValue = getInt(value);
                    if (intValue != null) {
                        mRevenueTracker.updateLocalAdShows(TTPAdType.INTERSTITIALS, intValue);
                    } else {
                        Log.w(TAG, "restoreUserProperties:: invalid int for key=" + key + " value=" + value);
                    }
                }
                break;
            case "ttpRvShows":
                if (mRevenueTracker != null) {
                    intValue = getInt(value);
                    if (intValue != null) {
                        mRevenueTracker.updateLocalAdShows(TTPAdType.REWARDED_ADS, intValue);
                    } else {
                        Log.w(TAG, "restoreUserProperties:: invalid int for key=" + key + " value=" + value);
                    }
                }
                break;
            // These four keys are known but need no local update; restoreUserProperties still
            // passes them on through setUserProperties.
            case "userLevel":
                break;
            case "custom_segment_name":
                break;
            case "hard_currency":
                break;
            case "soft_currency":
                break;
            // Unknown keys are only logged; the caller still includes them in the properties it
            // sets.
            default:
                Log.d(TAG, "restoreUserProperties:: updateLocalPropertyValue:: unknown key, this shouldn't happen " + "key: " + key + " value: " + value);
                break;
        }
    }

    @Override
    public void accumulateRevenue(float revenue) {
        mAccumulatedRevenue += revenue;
        logAccumulatedRevenue();
    }

    /**
     * A null string is ignored. Invalid JSON prints the error, and then no agent receives extras.
     */
    public void addExtras(String json) {
        if (json != null) {
            mLock.readLock().lock();
            try {
                JSONObject obj = new JSONObject(json);
                for (TTPAnalyticsAgent agent : mAgentToBitTarget.keySet()) {
                    agent.addExtras(obj);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mLock.readLock().unlock();

        }
    }

    @Override
    public void addExtras(JSONObject obj) {
        mLock.readLock().lock();
        for (TTPAnalyticsAgent agent : mAgentToBitTarget.keySet()) {
            agent.addExtras(obj);
        }
        mLock.readLock().unlock();
    }

    @Override
    public void addRemoteValueAnalyticsListener(RemoteValueReadyListener listener) {
        if (mGotIsRemoteValueProviderReady && mGotOnResumeAppStart) {
            listener.onRemoteValueProviderReady(mIsRemoteValueProviderReady);
        } else {
            mAnalyticsRemoteValueListeners.add(listener);
        }
    }

    /**
     * Loads className by reflection and requires a public constructor taking (ServiceMap,
     * EventStorage, JSONObject, JSONObject). A missing class, a missing constructor or any other
     * exception is logged, and no agent is added. A null analyticsConfig skips everything.
     */
    public void createAgent(String className, JSONObject analyticsConfig, TTPServiceManager.ServiceMap serviceMap, long bit) {

        TTPAnalyticsAgent agent = null;
        boolean configureOk = false;

        if (analyticsConfig != null) {
            try {
                Class c = Class.forName(className);
                Constructor constructor = c.getConstructor(TTPServiceManager.ServiceMap.class,
                        EventStorage.class, JSONObject.class, JSONObject.class);
                agent = (TTPAnalyticsAgent) constructor.newInstance(serviceMap, mEventStorage, analyticsConfig, mGlobalConfig);
                if (agent instanceof TTPAnalyticsAgent.RemoteValueProvider) {
                    ((TTPAnalyticsAgent.RemoteValueProvider)agent).addAnalyticsListener(this);
                }
                agent.setAnalytics(this);
                configureOk = agent.agentConfigure();
            } catch (Exception e) {
                Log.e(TAG, "failed to create class " + className + ". Exception - " + e.getMessage());
            }

            // Only agents whose agentConfigure returned true enter the map and the provider
            // fields.
            if (agent != null && configureOk) {
                mLock.writeLock().lock();
                mAgentToBitTarget.put(agent, bit);
                mLock.writeLock().unlock();
                if (agent instanceof TTPAnalyticsAgent.DdnaProvider) {
                    mDdnaProvider = (TTPAnalyticsAgent.DdnaProvider)agent;
                }
                // A later agent implementing the same provider interface replaces the one stored
                // earlier.
                if (agent instanceof TTPAnalyticsAgent.RemoteValueProvider) {
                    mRemoteValueProvider = (TTPAnalyticsAgent.RemoteValueProvider)agent;
                }
                if (agent instanceof TTPAnalyticsAgent.FirebaseProvider) {
                    mFirebaseProvider = (TTPAnalyticsAgent.FirebaseProvider)agent;
                }
            }
        }
    }

    protected void createAgents(
            JSONObject analyticsConfig,
            TTPServiceManager.ServiceMap serviceMap) {
        // The deltaDna agent is built only when the config holds a deltaDna object. The
        // Firebase-class agent is always attempted, with an empty config. Because it is created
        // second, it wins any provider field that both agents implement.
        JSONObject deltaDnaConfig = analyticsConfig.optJSONObject(CONFIG_KEY_DELTA_DNA);
        if (deltaDnaConfig != null) {
            createAgent(TTP_CLS_NAME_DELTA_DNA, deltaDnaConfig, serviceMap, ANALYTICS_TARGET_DELTA_DNA);
        }

        createAgent(TTP_CLS_NAME_FIREBASE, new JSONObject(), serviceMap, ANALYTICS_TARGET_FIREBASE);
    }

    @Override
    public void ddnaIsReady(boolean result, String message) {
        // Ignored when no DdnaProvider agent was configured.
        if (mDdnaProvider != null) mDdnaProvider.ddnaIsReady(result, message);
    }

    @Override
    public boolean didFetchComplete() {
        // With no provider, reports the fetch as complete, so callers do not wait on a fetch that
        // cannot happen.
        return mRemoteValueProvider != null ? mRemoteValueProvider.didFetchComplete() : true;
    }

    public void disableAgent(TTPAnalyticsAgent agent) {
        // Removal takes the write lock, so it waits for any event loop that holds the read lock;
        // the agent then receives no further calls through the map.
        mLock.writeLock().lock();
        mAgentToBitTarget.remove(agent);
        mLock.writeLock().unlock();
    }

    @Override
    public void endLogEvent(String name, Object obj) {
        boolean isJsonOrMap = (obj instanceof JSONObject) || (obj instanceof Map) || (obj instanceof String);

        if (!isJsonOrMap) {
            Log.v(TAG, "params received in endLogEvent are neither a json object or a map - will not include params for this event.");
            return;
        }

        boolean isJsonObject = obj instanceof JSONObject;
        JSONObject jObject = null;

        if (isJsonObject) {
            mLock.readLock().lock();
            for (TTPAnalyticsAgent agent : mAgentToBitTarget.keySet()) {
                agent.endTimedEvent(name, (JSONObject)obj);
            }
            mLock.readLock().unlock();
        } else {
            // A Map is converted to a JSONObject and passed back through this method, so it
            // reaches the agents on the JSONObject path.
            if (obj instanceof Map) {
                try {
                    endLogEvent(name, new JSONObject((Map)obj));
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    // A String that fails to parse leaves jObject null. The call below then finds
                    // no valid type and returns after logging, so the event is not ended.
                    jObject = new JSONObject((String) obj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                endLogEvent(name, jObject);
            }
        }
    }

    @Override
    public JSONObject fetch() {
        // Returns null when no remote value provider exists.
        JSONObject rc = null;
        if (mRemoteValueProvider != null) {
            rc = mRemoteValueProvider.getConfig();
        }
        return rc;
    }

    @Override
    public JSONObject fetchInternal() {
        JSONObject rc = null;
        if (mRemoteValueProvider != null) {
            rc = mRemoteValueProvider.getInternalConfig();
        }
        return rc;
    }

    @Override
    public void forgetUser() {
        mLock.readLock().lock();
        for (TTPAnalyticsAgent agent : mAgentToBitTarget.keySet()) {
            agent.forgetUser();
        }
        mLock.readLock().unlock();
    }

    /**
     * Looks up the agent by the same class name as TTP_CLS_NAME_DELTA_DNA. Gives null if that
     * agent is absent or has no additional params.
     */
    public String getAdditionalEventParamsJson() {
        String rc = null;
        TTPAnalyticsAgent agent = getAgent("com.caltavia.ttplugins.analyticsagents.deltadna.DeltaDNAAgent");
        if (agent != null) {
            JSONObject additionalEventParams = agent.getAdditionalEventParams();
            if (additionalEventParams != null) {
                rc = additionalEventParams.toString();
            }
        }
        return rc;
    }

    /**
     * Matches the agent's exact runtime class name, so a subclass of the named class is not found.
     * The read lock is released on both the found and the not-found path.
     */
    public TTPAnalyticsAgent getAgent(String className) {
        mLock.readLock().lock();
        for (TTPAnalyticsAgent agent : mAgentToBitTarget.keySet()) {
            if (agent.getClass().getName().equals(className)) {
                mLock.readLock().unlock();
                return agent;
            }
        }
        mLock.readLock().unlock();
        return null;
    }

    @Override
    public void getAndSendGeoCodeAsync() {
        if (!mGeoReceived) {
            mShouldSendGeoUpdate = true;
            return;
        }

        // The flag is cleared even when there is no delegate, so the request is then dropped.
        mShouldSendGeoUpdate = false;
        if (mUnityDelegate != null) {
            // The geo is read and delivered on a new thread, not on the caller's thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    mUnityDelegate.onGeoReady(mGeoService.getGeo());
                }
            }).start();
        }
    }

    @Override
    public String getCustomerUserId() {
        String rc = null;
        TTPAnalyticsAgent agent = getAgent("com.caltavia.ttplugins.analyticsagents.deltadna.DeltaDNAAgent");
        if (agent != null) {
            rc = agent.getCustomerUserId();
        }
        return rc;
    }

    @Override
    public String getFirebaseCurrentConfig() {
        // An empty string, rather than null, signals that no provider exists.
        if (mRemoteValueProvider != null) {
            return mRemoteValueProvider.getFirebaseCurrentConfig();
        }
        Log.v(TAG, "getFirebaseCurrentConfig: mRemoteValueProvider is null");
        return "";
    }

    @Override
    public String getFirebaseInstanceId() {
        // Falls back to the literal "NA" when no FirebaseProvider agent exists.
        if (mFirebaseProvider != null) {
            return mFirebaseProvider.getFirebaseInstanceId();
        }
        Log.v(TAG, "getFirebaseInstanceId: mFirebaseProvider is null, returning NA");
        return "NA";
    }

    @Override
    public String getGeoCode() {
        return mGeoService.getGeo();
    }

    public boolean getIsPremiumMode() {
        return mRemoteValueProvider.isPremiumMode();
    }

    @Override
    public boolean getRemoteDictionaryForKeys(String jsonKeys, double timeoutSecs) {

        String[] keys = jsonKeys.split(";");
        Set setKeys = new HashSet(Arrays.asList(keys));

        boolean rc = false;
        if (mRemoteValueProvider != null) {
            rc = mRemoteValueProvider.getRemoteDictionaryForKeys(setKeys, mUnityDelegate, timeoutSecs);
        }
        return rc;
    }

    @Override
    public boolean getRemoteDictionaryForKeys(Set<String> setKeys, double timeoutSecs, RemoteDictionaryRequestListener delegate) {
        boolean rc = false;

        if (mRemoteValueProvider != null) {
            rc = mRemoteValueProvider.getRemoteDictionaryForKeys(setKeys, delegate, timeoutSecs);
        } else {
            if (delegate != null) delegate.onDictionaryFetchComplete(null);
        }
        return rc;
    }

    @Override
    public boolean getRemoteValue(String key, double timeoutSecs) {
        boolean rc = false;
        if (mRemoteValueProvider != null) {
            rc = mRemoteValueProvider.getRemoteValue(key, mUnityDelegate, timeoutSecs);
        }
        return rc;
    }

    @Override
    public boolean getRemoteValue(String key, double timeoutSecs, RemoteValueRequestListener delegate) {
        boolean rc = false;
        if (mRemoteValueProvider != null) {
            rc = mRemoteValueProvider.getRemoteValue(key, delegate, timeoutSecs);
        } else {
            if (delegate != null) delegate.oValueFetchComplete(null);
        }
        return rc;
    }

    /**
     * mGotIsRemoteValueProviderReady records that a readiness result arrived,
     * mIsRemoteValueProviderReady holds that result, and mGotOnResumeAppStart records that an
     * APP_START resume has been processed.
     */
    private boolean mGotIsRemoteValueProviderReady;
    private boolean mIsRemoteValueProviderReady;
    private boolean mGotOnResumeAppStart;

    @Override
    public String getServiceVersion() {
        return TTPUtils.parseServiceVersion("6.3.0.0.4");
    }

    @Override
    public String getStringValue(String key) {
        String result = "";
        if (mRemoteValueProvider != null) {
            result = mRemoteValueProvider.getStringValue(key);
            if (result == null) result = "";
        }
        return result;
    }

    /**
     * Can return null when the provider's getTTID does; getTTIDorNA maps that case to "NA" too.
     */
    public String getTTID() {
        String rc = "NA";
        if (mTTIDProvider != null) {
            rc = mTTIDProvider.getTTID();
        }
        return rc;
    }

    public String getTTIDorNA() {
        String rc = "NA";
        if (mTTIDProvider != null) {
           rc = mTTIDProvider.getTTID() != null ? mTTIDProvider.getTTID() : "NA";
        }
        return rc;
    }

    @Override
    public String getUserPropertiesJSON() {
        Map<String, String> userProperties = LocalUserPropertyManager.Companion.getInstance(mAppInfo.getActivity().getApplicationContext()).getAllUserProperties();
        return new JSONObject(userProperties).toString();
    }

    @Override
    public boolean isDebugEvents() {
        return mDebugEvents;
    }

    boolean isNetworkAvailable() {
        return TTPUtils.isNetworkAvailable(mAppInfo.getActivity());
    }

    @Override
    public void logAccumulatedRevenue() {
        if (mAccumulatedRevenue >= mAggrAdRevThreshold) {
            try {
                JSONObject params = new JSONObject();
                Log.d(TAG, "logAccumulatedRevenue: accumulated is " + mAccumulatedRevenue);
                params.put("revenue", mAccumulatedRevenue);
                logEvent(ANALYTICS_TARGET_FIREBASE, "user_ad_revenue", params, false, true);
                if (mAppsFlyer != null) {
                    mAppsFlyer.reportAccumulatedAdRevenue(mAccumulatedRevenue);
                }
            } catch (JSONException e) {
                Log.d(TAG, "logAccumulatedRevenue: error while sending user_ad_revenue event: " + e.getLocalizedMessage());
                e.printStackTrace();
            }
            resetAccumulatedRevenue();
        } else {
            Log.d(TAG, "logAccumulatedRevenue: accumulated is less than " + mAggrAdRevThreshold + ": " + mAccumulatedRevenue);
        }
    }

    /**
     * Invalid JSON leaves params null. The main overload then replaces it with an empty object, so
     * the event still goes out, without params.
     */
    public void logEvent(long bit, String eventName, String json, boolean sendToUnityAgent, boolean sendToCrossPromoAgent) {
        JSONObject params = null;
        try {
            params = new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        logEvent(bit, eventName, params, sendToUnityAgent, sendToCrossPromoAgent, false);
    }

    @Override
    public void logEvent(long bit, String eventName, JSONObject params, boolean sendToUnityAgent) {
        logEvent(bit, eventName, params, sendToUnityAgent, false);
    }

    @Override
    public void logEvent(long bit, String eventName, JSONObject params, boolean sendToUnityAgent, boolean sendToCrossPromoAgent) {
        logEvent(bit, eventName, params, sendToUnityAgent, sendToCrossPromoAgent, false);
    }

    @Override
    public void logEvent(long bit, String eventName, JSONObject params, boolean sendToUnityAgent, boolean sendToCrossPromoAgent, boolean nonGameEvent) {
        mLock.readLock().lock();
        try {
            for (TTPAnalyticsAgent agent : mAgentToBitTarget.keySet()) {
                long bitTarget = mAgentToBitTarget.get(agent);
                if (((long)bitTarget & bit) != 0){
                    if (agent != null) {
                        if (params == null) {
                            params = new JSONObject();
                        }
                        // Each agent gets its own copy, parsed again from the text, so changes one
                        // agent makes to its params never reach the others.
                        JSONObject paramsCopy = new JSONObject(params.toString());
                        agent.logEvent(eventName, paramsCopy, sendToUnityAgent, sendToCrossPromoAgent, nonGameEvent);
                    }
                }
            }
        } catch (JSONException e) {
            // A JSONException ends the loop, so agents not yet visited miss the event; the finally
            // block still releases the read lock.
            Log.v(TAG, "failed to log event due to json exception - " + e.getMessage());
        } finally {
            mLock.readLock().unlock();
        }
    }

    @Override
    public void midSessionConfigReady(JSONObject config) {
        if (mUnityDelegate != null) {
            // Dropped when no messenger was found during setup.
            mUnityDelegate.midSessionConfigReady(config);
        }
    }

    @Override
    public void onGotRemoteData(JSONObject data, Analytics.RemoteConfigError error) {
        // Remote data goes to every queued listener at once, without waiting for APP_START as
        // readiness does.
        for (RemoteValueReadyListener listener : mAnalyticsRemoteValueListeners) {
            listener.onGotRemoteData(data, error);
        }

        if (data != null) {
            // Keeps the current mDebugEvents when the key is absent.
            mDebugEvents = data.optBoolean(REMOTE_CONFIG_TTP_DEBUG_EVENTS_KEY, mDebugEvents);
            Log.d(TAG, "onGotRemoteData:debugEvents=" + mDebugEvents);
        }
    }

    @Override
    public void onRemoteValueProviderReady(boolean bReady) {
        // The result is always stored, so processOnResume can replay it when APP_START arrives
        // later. Notified listeners stay in the set.
        mGotIsRemoteValueProviderReady = true;
        mIsRemoteValueProviderReady = bReady;
        if (mGotOnResumeAppStart) {
            for (RemoteValueReadyListener listener : mAnalyticsRemoteValueListeners) {
                listener.onRemoteValueProviderReady(bReady);
            }
        }
    }

    protected void processOnResume(SessionState sessionState) {

        // A geo fetch starts on a new session when no geo is known and the network is up, and
        // always at APP_START. Clearing mGeoReceived first makes geo requests wait for this fetch.
        if (isNewSession(sessionState)) {
            if ((mGeoService.getGeo() == null && isNetworkAvailable()) || (sessionState == SessionState.APP_START)) {
                mGeoReceived = false;
                runOnThread(new Runnable() {
                    @Override
                    public void run() {
                        mGeoService.connectToGEOServer();
                    }
                });
            }
        }

        if (sessionState == SessionState.APP_START) {
            // game_started is sent once per APP_START resume, and before readiness is forwarded.
            sendGameStartedEvent(mServiceMap);

            mGotOnResumeAppStart = true;
            // With no provider, readiness is replayed with the default false, so queued listeners
            // are still answered.
            if (mGotIsRemoteValueProviderReady || mRemoteValueProvider == null) {
                onRemoteValueProviderReady(mIsRemoteValueProviderReady);
            }
        }

        // Every resume pushes the current session number as the userSession property.
        if (mSessionMgr != null) {
            Map<String, String> userProperties = new HashMap<>();
            userProperties.put("userSession", String.valueOf(mSessionMgr.getSessionNumber()));
            setUserProperties(userProperties);
        }
    }

    @Override
    public void registerToFetcher(RemoteValueReadyListener analyticsListener) {
        addRemoteValueAnalyticsListener(analyticsListener);
    }

    /**
     * Keys arrive as one semicolon-separated string; a null string is ignored, but the read lock
     * is still taken and released.
     */
    @Override
    public void removeExtras(String keys) {
        mLock.readLock().lock();
        if (keys != null) {
            String[] split = keys.split(";");
            for (TTPAnalyticsAgent agent : mAgentToBitTarget.keySet()) {
                agent.removeExtras(split);
            }
        }
        mLock.readLock().unlock();
    }

    @Override
    public void restoreUserProperties(String customerUserId, String userProperties) {
        Log.d(TAG, "restoreUserProperties:: accountId: " + customerUserId + " properties: " + userProperties);
        JSONObject jsonObject = null;
        try {
            Map<String, String> propertiesMap = new HashMap<>();
            jsonObject = new JSONObject(userProperties);
            String newClientID;
            String oldClientID;
            if (jsonObject.has("progress_id")) {
                newClientID = jsonObject.getString("progress_id");
                if (mLocalStorage != null) {
                    oldClientID = TTPUtils.getTTClientId(mLocalStorage);
                    TTPUtils.setClientId(mLocalStorage, newClientID);
                    sendUserRestoredFromGameEvent(customerUserId, oldClientID, newClientID);
                } else {
                    Log.d(TAG, "restoreUserProperties:: local storage is null didn't update ttpClientId");
                }
                propertiesMap.put("progress_id", newClientID);
            } else {
                Log.d(TAG, "restoreUserProperties:: progress_id not passed from unity, will not restore/update ttClientId");
            }

            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = jsonObject.get(key);
                propertiesMap.put(key, String.valueOf(value));

                updateLocalPropertyValue(key, value);
            }

            setUserProperties(propertiesMap);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.w(TAG, "restoreUserProperties:: properties json is not valid");
        }
    }

    /**
     * Starts a new plain thread for each call.
     */
    protected void runOnThread(Runnable runnable) {
        new Thread(runnable).start();
    }

    @Override
    public void setFirebaseInstanceId(String value) {
        if (mFirebaseProvider != null) {
            mFirebaseProvider.setFirebaseInstanceId(value);
        }
        else {
            Log.v(TAG, "setFirebaseInstanceId: mFirebaseProvider is null");
        }
    }

    @Override
    public void setTTIDProvider(TTIDProvider ttidProvider) {
        // A null provider is ignored, so if the lookup after setup finds nothing, the provider
        // cast in setup stays in place.
        if (ttidProvider != null) {
            mTTIDProvider = ttidProvider;
        }
    }

    @Override
    public void setUserProperties(Map<String, String> map) {
        if (mRemoteValueProvider != null) {
            mRemoteValueProvider.setUserProperties(map);
            return;
        }

        for (String key : map.keySet()) {
            LocalUserPropertyManager.Companion.getInstance(mAppInfo.getActivity().getApplicationContext()).setUserProperty(key, map.get(key));
        }
    }

    @Override
    public void setUserProperties(String[] keys, String[] values) {
        HashMap<String, String> userProperties = new HashMap<>();
        for(int i = 0; i < keys.length; i++) {
            userProperties.put(keys[i], values[i]);
        }
        setUserProperties(userProperties);
    }

    protected void setup(TTPServiceManager.ServiceMap serviceMap) {
        // Order matters here. The agent map must exist before the geo callback is registered,
        // since that callback copies it. mEventStorage and the listener set must exist before
        // createAgents, because agent constructors receive the storage and agents may report
        // readiness while configuring.
        mGeoReceived = false;
        mShouldSendGeoUpdate = false;
        TTPConfiguration configuration = serviceMap.getService(TTPConfiguration.class);

        //additional config
        JSONObject additionalConfig = configuration.getConfiguration("additionalConfig");
        // optDouble returns a double, which is narrowed to float to compare with the float sum.
        mAggrAdRevThreshold = (float) additionalConfig.optDouble(CONFIG_KEY_AGGR_REVENUE_THRESHOLD, 0.01f);
        mDebugEvents = additionalConfig.optBoolean(ADDITIONAL_CONFIG_DEBUG_EVENTS_KEY, false);
        Log.d(TAG, "setup:" + CONFIG_KEY_AGGR_REVENUE_THRESHOLD + "=" + mAggrAdRevThreshold);
        Log.d(TAG, "setup:" + ADDITIONAL_CONFIG_DEBUG_EVENTS_KEY + "=" + mDebugEvents);

        TTPUnityMessenger unityMessenger = serviceMap.getService(TTPUnityMessenger.class);
        if (unityMessenger != null) {
            // Without a messenger mUnityDelegate stays null, and every path that forwards to it
            // checks for null first.
            mUnityDelegate = new TTPUnityDelegate(unityMessenger);
        }
        mAppInfo = serviceMap.getService(TTPAppInfo.class);
        mTTPAppLifeCycleMgr = serviceMap.getService(TTPAppLifeCycleMgr.class);
        mLocalStorage = serviceMap.getService(TTPLocalStorage.class);
        mTTIDProvider = (TTIDProvider) serviceMap.getService(PrivacySettings.class);
        mAppsFlyer = serviceMap.getService(AppsFlyer.class);
        mPopupMgr = serviceMap.getService(PopupMgr.class);
        mGeoService = serviceMap.getService(GeoService.class);
        mRevenueTracker = serviceMap.getService(RevenueTracker.class);
        mEventStorage = new EventStorage(mAppInfo);
        mSessionMgr = serviceMap.getService(TTPSessionMgr.class);

        mAgentToBitTarget = new HashMap<>();

        mGeoService.registerAnalyticsModule(new TTPGeoServiceDelegate() {
            @Override
            public void onGeoFetched(String geoCode) {
                mLock.readLock().lock();
                // The map is copied under the read lock so that agent geo callbacks run without
                // holding mLock.
                Map<TTPAnalyticsAgent, Long> localCopy = new HashMap<>(mAgentToBitTarget);
                mLock.readLock().unlock();

                mGeoReceived = true;
                // Replays a geo request made before the fetch finished.
                if (mShouldSendGeoUpdate) {
                    getAndSendGeoCodeAsync();
                }

                for (TTPAnalyticsAgent agent : localCopy.keySet()) {
                    agent.onReceivedGeo(geoCode);
                }
            }
        });

        JSONObject analyticsConfig = configuration.getConfiguration(CONFIG_FILE_ANALYTICS);
        mServiceMap = serviceMap;
        mConfig = analyticsConfig;
        mAnalyticsRemoteValueListeners = new HashSet<>();
        // The delegate is queued as the first readiness listener before any agent is created.
        addRemoteValueAnalyticsListener(mUnityDelegate);
        createAgents(analyticsConfig, serviceMap);

        // Both lifecycle listeners are registered after the agents exist, so processOnResume finds
        // the provider fields already set.
        mTTPAppLifeCycleMgr.register(mEventStorage.getDelegate());
        mTTPAppLifeCycleMgr.register(new AppLifeCycleOptionalListener() {
            @Override
            public void onResume(SessionState sessionState) {
                processOnResume(sessionState);
            }
        });


        // Remove old psdk config file.
        TTPFileUtils fileUtils = new TTPFileUtils();
        String fileName = String.format("%s/ttpsdk/ir.json", mAppInfo.getCacheDir());
        if (fileUtils.isFileExist(fileName)) {
            String jsonString = fileUtils.getStringFromFile(fileName);
            // A file that is empty or unreadable is left in place; only a non-empty one is
            // removed.
            if (jsonString != null && !jsonString.isEmpty()) {
                // Old file still exist try to remove it.
                fileUtils.removeFile(fileName);
            }
        }

        Log.d(TAG, "PSDK FULL VERSION 6.3.0.0.4");

        // Reset here so readiness waits for an APP_START seen after this setup.
        mGotOnResumeAppStart = false;
        mAccumulatedRevenue = 0;

        TTPServiceManager serviceManager = serviceMap.getService(TTPServiceManager.class);
        // AppsFlyer, PopupMgr and the TTID provider are looked up again after every service has
        // finished setup, because they may not have been in the map yet when this module was set up.
        serviceManager.addSetupListener(new TTPSetupListener() {
            @Override
            public void onSetupComplete(TTPServiceManager.ServiceMap serviceMap) {
                mAppsFlyer = serviceMap.getService(AppsFlyer.class);
                mPopupMgr = serviceMap.getService(PopupMgr.class);
                setTTIDProvider(serviceMap.getService(TTIDProvider.class));
            }
        });
    }


    /**
     * used to trigger mid session config fetch, in case its enabled
     */
    @Override
    public void triggerMidSessionConfigFetch(MidSessionFetchTriggerReason midSessionFetchTriggerReason) {
        // The trigger reason is only logged; the provider's fetch takes no arguments.
        if (mRemoteValueProvider != null) {
            Log.e(TAG, "::triggerMidSessionConfigFetch: " + midSessionFetchTriggerReason);
            mRemoteValueProvider.triggerMidSessionConfigFetch();
        } else {
            Log.w(TAG, "::triggerMidSessionConfigFetch: mid session not enabled.");
        }

    }

}
