package com.caltavia.ttplugins.analytics;

import android.util.Log;

import com.caltavia.ttplugins.core.TTPAppLifeCycleMgr;
import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.TTPSessionMgr;
import com.caltavia.ttplugins.core.common.TTPAppInfo;
import com.caltavia.ttplugins.core.common.TTPGameTimeManager;
import com.caltavia.ttplugins.core.common.TTPLocalStorage;
import com.caltavia.ttplugins.core.interfaces.Analytics;
import com.caltavia.ttplugins.core.interfaces.delegates.AppLifeCycleOptionalListener;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract class to handle specific 3rd party analytics provider SDKs.
 */
public abstract class TTPAnalyticsAgent {

    private static final String TAG = "TTPAnalyticsAgent";

    /**
     * the primary unique ID of your provider
     * <p>
     * If your provider does not have something like this - for example, with Google Analytics, you can provide
     * their tracking ID, or, if there is no ID, simply use a const string
     */

    protected String mKey;
    protected JSONObject mConfig;


    public static final String CONFIG_KEY_AGENT_KEY = "key";

    protected TTPAnalytics mAnalytics;

    // helpers for event timing
    protected Map<String, JSONObject> mTimedEvents;
    protected EventStorage mEventStorage;
    protected boolean mStoreEventsMode;
    protected TTPAppInfo mAppInfo;
    protected TTPAppLifeCycleMgr mAppLifeCycleMgr;
    protected TTPLocalStorage mLocalStorage;
    protected AnalyticsValidator mValidator;
    protected boolean mForceFlush;
    protected TTPGameTimeManager mGameTimeManager;


    protected static final String SESSION_DURATION = "timeInSession";
    protected static final String TOTAL_GAME_DURATION = "timeSinceInstall";

    protected static final String TIMED_EVENT_DURATION = "eventDuration";
    protected static final String TIMED_EVENT_START_TIME_KEY = "psdkAnalyticsTimedEventStartTime";
    public static final float MILISEC_TO_SEC = 0.001f;

    protected TTPAnalyticsAgent() {

    }

    public TTPAnalyticsAgent(TTPServiceManager.ServiceMap serviceMap, EventStorage storage, JSONObject config, JSONObject extra) {
        setup(serviceMap, storage, config);
    }

    /**
     * called in order to configure the agent
     *
     * @return true if the provider is properly configured and ready, false otherwise.
     */
    protected abstract boolean agentConfigure();


    /**
     * provide extra information that can be used by the agent
     *
     * @param params
     */
    public void addExtras(JSONObject params) {

    }

    /**
     * remove extras from the extra parameters object
     *
     * @param names - names of the extras
     */
    public void removeExtras(String[] names) {

    }

    /**
     * get additional event parameters that should be added to events.
     *
     * @return additional params to be consumed when logging an event, or null if none
     */
    public JSONObject getAdditionalEventParams() {
        return null;
    }

    /**
     * The main API that will log a given event
     *
     * @param event                   - name of the event
     * @param eventParams             - parameters of the event
     * @param isBeginningOfTimedEvent - true if the event is the start of a 'timed' event, which is logged
     *                                when endTimedEvent is called for it
     * @param isEndOfTimedEvent       - true if this event is the end of a 'timed' event
     */
    public void logEvent(String event, JSONObject eventParams, boolean isBeginningOfTimedEvent, boolean isEndOfTimedEvent) {
        logEvent(event, eventParams, isBeginningOfTimedEvent, isEndOfTimedEvent, false);
    }


    /**
     * same as logEvent, with a flag telling whether the event is sent programmatically
     *
     * @param programmatic - is the event sent programically (e.g from the Engine)
     */
    public void logEvent(String event, JSONObject eventParams, boolean isBeginningOfTimedEvent,
                         boolean isEndOfTimedEvent, boolean programmatic) {
        // A null eventParams becomes an empty object, so every later branch can call put and
        // toString without a null check.
        JSONObject modifiedParams = eventParams == null ? new JSONObject() : eventParams;
        // Events named firebaseRemoteConfig, in any letter case, skip agentModifyParams and reach
        // the agent unchanged apart from remote config normalisation.
        if (!event.equalsIgnoreCase("firebaseRemoteConfig")) {
            modifiedParams = agentModifyParams(event, modifiedParams, programmatic);
        }

        // adjust remote config
        modifiedParams = agentNormalizeRemoteConfigParameters(modifiedParams);

        Log.v(getName(), "logEvent called. event - " + event + ", params - " + ((modifiedParams != null ? modifiedParams.toString() : "null")));

        JSONObject params;
        // A timed-event start is only remembered here and never sent; it is logged when
        // endTimedEvent or onStop ends it.
        if (isBeginningOfTimedEvent) {

            params = modifiedParams;
            try {
                // The start time in milliseconds goes into the same object that is kept, so
                // endTimedEvent can read it back and remove it before sending.
                params.put(TIMED_EVENT_START_TIME_KEY, new DateTime().getMillis());
                // Starting the same event name again replaces the earlier start, so only the
                // latest start time counts.
                mTimedEvents.put(event, params);
                Log.v(getName(), "began timed event - " + event + " with Params : " + params.toString());
            } catch (JSONException e) {
                Log.e(TAG, "error logging timed event. exception - " + e.getMessage());
            }

        } else if (mStoreEventsMode && !mForceFlush && !getName().equals("FirebaseAgent")) {
            Log.d(TAG, "logEvent: " + event + " mStoreEventsMode=" + mStoreEventsMode + " mForceFlush=" + mForceFlush);

            params = modifiedParams;

            mEventStorage.storeEvent(getName(), event, params);

            Log.v(getName(), "storing event - " + event + " with Params : " + params.toString());

        } else {

            params = modifiedParams;

            // validate
            validateParams(event, params);
            // log event

            boolean success = agentLogEvent(event, params);
            // A failed send is queued in mEventStorage instead of being dropped, so it can go out
            // on a later flush.
            if (!success) {
                mEventStorage.storeEvent(getName(), event, params);
                Log.e(getName(), "failed to log event - " + event + " , storing it for later.");
            }


        }

    }


    /**
     * Validation runs on a JSON copy, so agentValidateParams and the validator can change it
     * without touching the params that get sent.
     */
    protected void validateParams(String event, JSONObject params) {
        try {
            JSONObject copy = new JSONObject(params.toString());
            agentValidateParams(event, copy);
            mValidator.validateParams(copy);
        } catch (JSONException e) {
            Log.e(getName(), "faled to parse params json. Exception - " + e.getMessage());
        }
    }

    /**
     * modify parameters programmatically
     * <p>
     * should add nothing but minimal processing to avoid slowing down the app
     *
     * @param event        - event
     * @param eventParams  - param
     * @param programmatic - is the event sent programmatically
     * @return a copy of the event parameters with the applied modifications
     */
    protected abstract JSONObject agentModifyParams(String event, JSONObject eventParams, boolean programmatic);


    /**
     * modify parameters programmatically in preparation for sending remote config data
     *
     * @param params - event params
     * @return the event parameters with the applied modifications
     */
    protected JSONObject agentNormalizeRemoteConfigParameters(JSONObject params) {
        return params;
    }


    /**
     * end a timed event and log it with its duration
     *
     * @param eventName   - event name
     * @param eventParams - event parameters
     */
    public void endTimedEvent(final String eventName, JSONObject eventParams) {
        // Ending an event that was never started, or was already ended, only logs a warning.
        if (mTimedEvents.containsKey(eventName)) {
            try {
                if (null != eventParams) {
                    // Caller params are validated on their own before they are merged into the
                    // stored start params.
                    validateParams(eventName, eventParams);
                }
                JSONObject params = mTimedEvents.get(eventName);
                long start = params.getLong(TIMED_EVENT_START_TIME_KEY);
                params.remove(TIMED_EVENT_START_TIME_KEY);
                DateTime now = new DateTime();
                // The elapsed time is cut down to whole seconds; for example 2750 ms becomes 2.75
                // and then 2.
                float diff = now.getMillis() - start;
                diff *= MILISEC_TO_SEC; // convert to seconds
                int duration = (int) diff;

                params.put(TIMED_EVENT_DURATION, duration);

                // Keys passed in by the caller overwrite stored keys of the same name, and that
                // includes eventDuration.
                if (null != eventParams) {
                    Iterator<String> keys = eventParams.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        params.put(key, eventParams.get(key));
                    }
                }

                // The merged event goes back through logEvent with both timed flags false, so it
                // follows the normal store-or-send rules.
                logEvent(eventName, params, false, false);
            } catch (JSONException e) {
                Log.e(getName(), "internal issue - will not send endLogEvent for event - " + eventName + ". Exception - " + e.getMessage());
            }
        } else {
            Log.w(getName(), "endTimedEvent for event - " + eventName + " but the timed event was not started - ignoring end timed event");
        }
    }


    /**
     * forget about the current user
     * <p>
     * meaning that we should not send any user specific information or events
     */
    public void forgetUser() {

    }

    /**
     * set the analytics object
     *
     * @param ta
     */
    public void setAnalytics(TTPAnalytics ta) {
        mAnalytics = ta;
    }

    /**
     * ask the analytics object to disable this agent
     */
    protected void disableAgent() {
        TTPAnalytics analytics = mAnalytics;
        if (analytics != null) {
            analytics.disableAgent(this);
        }
    }


    /**
     * set up the agent
     *
     * @param serviceMap - the service provider
     * @param storage    - the event storage to be used in case flushing is needed
     * @param config     the config object holding agent relevant data
     */
    protected void setup(TTPServiceManager.ServiceMap serviceMap, EventStorage storage, JSONObject config) {
        // setup gives every field a value, so each constructor that logs events has to call it;
        // the protected no-arg constructor leaves the fields null.
        mTimedEvents = new HashMap<>();
        mValidator = new AnalyticsValidator();
        // Agents start in stored mode and keep queuing events until endStoredMode is called.
        mStoreEventsMode = true;
        mConfig = config;
        mEventStorage = storage;
        mAppInfo = serviceMap.getService(TTPAppInfo.class);
        mAppLifeCycleMgr = serviceMap.getService(TTPAppLifeCycleMgr.class);
        // register to app lifecycle
        mAppLifeCycleMgr.register(new LifeCycleListener());
        mLocalStorage = serviceMap.getService(TTPLocalStorage.class);
        mGameTimeManager = serviceMap.getService(TTPGameTimeManager.class);
    }


    /**
     * Used to validate parameters before sending them
     *
     * @param eventName   - event name
     * @param eventParams - event parameters
     */
    protected void agentValidateParams(String eventName, JSONObject eventParams) {
    }

    /**
     * A key that is already set and not empty is kept, and the config is only read when no key
     * exists yet.
     */
    protected boolean getKeyFromConfig() {
        if (null != this.mKey && !this.mKey.isEmpty()) {
            return true;
        }

        if (this.mConfig != null) {
            try {
                this.mKey = this.mConfig.getString(CONFIG_KEY_AGENT_KEY);
            } catch (JSONException e) {
                Log.e(getName(), "failed to parse key. exception - " + e.getMessage());
            }
            // A missing or empty key entry in the config makes this return false.
            return !(this.mKey == null || this.mKey.isEmpty());
        }

        return false;
    }

    /**
     * leave the stored events mode and flush the stored events
     */
    protected void endStoredMode() {
        Log.d(TAG, "endStoredMode:");
        // The flag is cleared before flushing, so events sent through logEvent during the flush
        // are delivered straight away instead of being queued again.
        mStoreEventsMode = false;
        mEventStorage.flush(this);
    }

    /**
     * notify that the flush process is done
     */
    protected void flushIsDone() {

    }

    /**
     * returns true if agent will stored events internally
     *
     * @return true if will store events, false if will send them
     */
    public boolean isStoredEventsMode() {
        return mStoreEventsMode;
    }


    /**
     * get the agent customer user id
     *
     * @return null if not set, user id otherwise
     */
    public abstract String getCustomerUserId();

    /**
     * Sending an event to the analytics service.
     *
     * @param event       name of the event
     * @param eventParams parameters of the event
     * @return true if the event was logged, false otherwise
     */
    protected abstract boolean agentLogEvent(String event, JSONObject eventParams);

    /**
     * The name of the agent
     *
     * @return the agent name
     */
    public String getName() {
        return TAG;
    }

    /**
     * Called when the geolocation is received.
     */
    public abstract void onReceivedGeo(String geo);

    /**
     * Sets the Firebase Instance ID on the analytics agents
     */
    public void setFirebaseInstanceId(String firebaseInstanceId) {}

    public interface FirebaseProvider {
        void setFirebaseInstanceId(String id);
        String getFirebaseInstanceId();
    }

    public interface DdnaProvider {
        void ddnaIsReady(boolean agentIsReady, String pipelineEventName);
    }

    public interface RemoteValueProvider {
        void addAnalyticsListener(Analytics.RemoteValueReadyListener listener);

        boolean didFetchComplete();

        JSONObject getConfig();

        String getFirebaseCurrentConfig();

        JSONObject getInternalConfig();

        boolean getRemoteDictionaryForKeys(Set<String> keys, Analytics.RemoteDictionaryRequestListener listener, double timeout);

        boolean getRemoteValue(String key, Analytics.RemoteValueRequestListener listener, double timeout);

        String getStringValue(String key);

        boolean isPremiumMode();

        void setUserProperties(Map<String, String> properties);

        void triggerMidSessionConfigFetch();
    }

    protected class LifeCycleListener extends AppLifeCycleOptionalListener {

        @Override
        public void onStop() {
            // Each pending timed event is ended with its own stored params as the extra params;
            // mTimedEvents is cleared only after the loop.
            for (String eventName : mTimedEvents.keySet()) {
                endTimedEvent(eventName, mTimedEvents.get(eventName));
            }

            mTimedEvents.clear();
        }

        @Override
        public void onResume(TTPSessionMgr.SessionState state) {
        }
    }



}
