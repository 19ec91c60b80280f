/*
 * Relays remote config from a RemoteFetcher to registered listeners and to the Unity core
 * delegate, setting a disableAds flag on each object it sends. setup wires up the services and a
 * setup-completed hook, and onGotRemoteData marks the config as arrived and pushes it out. The
 * flags remoteConfigFinished and setupCompleted gate delivery to listeners: whichever of the fetch
 * result and service setup comes last triggers it. addListener replays the current config when
 * both flags are already set. Without a fetcher the plugin disables itself and answers every
 * listener with null.
 */
package com.caltavia.ttplugins.remoteconfig;

import android.util.Log;

import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.common.TTPAppInfo;
import com.caltavia.ttplugins.core.common.TTPErrorCenter;
import com.caltavia.ttplugins.core.common.TTPErrorCode;
import com.caltavia.ttplugins.core.common.TTPFileUtils;
import com.caltavia.ttplugins.core.interfaces.Analytics;
import com.caltavia.ttplugins.core.interfaces.RemoteConfig;
import com.caltavia.ttplugins.core.interfaces.RemoteFetcher;
import com.caltavia.ttplugins.core.unity.TTPUnityCoreDelegate;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Remote config plugin: forwards the fetched remote config to registered listeners
 * and to the Unity core delegate.
 */
public class TTPRemoteConfig implements RemoteConfig, Analytics.RemoteValueReadyListener {

    // region Consts
    private static final String TAG = "TTPRemoteConfig";
    /**
     * Decision point put into the abTest event that is logged when the remote request fails.
     */
    public static final String AB_TEST_TT_PLUGINS_DECISION_POINT = "abTestOnSessionStart";
    // endregion

    // region Variables
    RemoteFetcher mFetcher;
    private Analytics mAnalytics;
    private List<RemoteConfig.Listener> mListeners;

    private TTPAppInfo mAppInfo;

    /**
     * Cleared only when setup finds no RemoteFetcher.
     */
    private boolean mEnabled = true;
    private TTPUnityCoreDelegate mUnityCoreDelegate;
    /**
     * Set by onGotRemoteData on success and on error alike; together with setupCompleted it gates
     * delivery to listeners.
     */
    private boolean remoteConfigFinished = false;
    private boolean setupCompleted = false;

    // endregion

    // region Lifecycle-related

    public TTPRemoteConfig() {
    }

    public TTPRemoteConfig(TTPServiceManager.ServiceMap serviceMap, JSONObject data) {
        setup(serviceMap, data);
    }

    /**
     * Run by the service manager's setup listener. It replays the fetched internal config to the
     * listeners registered so far, because sendConfigToListeners skipped them while setup was
     * pending.
     */
    private void onSetupCompleted() {
        setupCompleted = true;
        // if remote config received, propagate to listeners
        if (remoteConfigFinished) {
            for (Listener listener : mListeners) {
                listener.onRemoteConfigReady(addDisableAds(mFetcher.fetchInternal()));
            }
        }
    }

    public void setup(TTPServiceManager.ServiceMap serviceMap, JSONObject data) {
        mAnalytics = serviceMap.getService(Analytics.class);
        mAppInfo = serviceMap.getService(TTPAppInfo.class);

        mFetcher = serviceMap.getService(RemoteFetcher.class);

        // In this case mListeners is never created, and addListener checks mEnabled before
        // touching it.
        if (mFetcher == null) {
            // disable self
            mEnabled = false;
            return;
        }
        mFetcher.registerToFetcher(this);

        mListeners = new LinkedList<>();

        mUnityCoreDelegate = serviceMap.getService(TTPUnityCoreDelegate.class);

        TTPServiceManager serviceManager = serviceMap.getService(TTPServiceManager.class);
        serviceManager.addSetupListener(serviceManager1 -> {
             onSetupCompleted();
        });
    }

    // endregion

    // region RemoteConfig implementation

    @Override
    public void addListener(RemoteConfig.Listener listener) {
        Log.v(TAG, "addListener: " + listener.getClass().getSimpleName() + ", enabled - " + mEnabled);

        // A disabled plugin answers at once with null and keeps no reference to the listener.
        if (!mEnabled) {
            listener.onRemoteConfigReady(null);
            return;
        }

        // first, send the data we already have
        if (remoteConfigFinished && setupCompleted)
            listener.onRemoteConfigReady(addDisableAds(mFetcher.fetchInternal()));

        // add to list so data is forwarded also in a later time
        mListeners.add(listener);
    }

    @Override
    public boolean isEnabled() { return mEnabled; }

    /**
     * Returns the given object, or a new empty one for null, with disableAds set. A true value
     * already present is kept. Otherwise the flag becomes true when the asset noAds.txt opens and
     * false when opening throws. Example: {disableAds:false} with the asset present becomes
     * {disableAds:true}.
     */
    private JSONObject addDisableAds(JSONObject config) {
        if (config == null) {
            config = new JSONObject();
        }
        if (!config.optBoolean("disableAds", false)) {
            try {
                boolean disableAds = false;
                try {
                    if (TTPFileUtils.getAssetManager(mAppInfo.getActivity()).open("noAds.txt") != null) {
                        disableAds = true;
                    }
                } catch (IOException e) {
                    Log.e(TAG, "start: failed to get InputStrem for noAds.txt (is the file missing from assets?), exception: " + e.getMessage());
                }
                config.put("disableAds", disableAds);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return config;
    }
    /**
     * Unity gets fetch() while internal listeners get fetchInternal(), so the two sides can
     * receive different configs.
     */
    private void gotConfig() {
        sendConfigToListeners(mFetcher.fetch(), mFetcher.fetchInternal());
    }

    /**
     * Delivery relies only on onGotRemoteData, so this readiness signal is ignored.
     */
    @Override
    public void onRemoteValueProviderReady(boolean isCached) {
        // do nothing
    }

    @Override
    public void midSessionConfigReady(JSONObject newData) {
        // do nothing
    }

    // send to internal listeners (once setup completed), then to UnityCore if it exists.
    private void sendConfigToListeners(JSONObject data, JSONObject iData) {
        // only once setup has completed
        if (setupCompleted) {
            // Skipped before setup completes; onSetupCompleted reaches these listeners later
            // because remoteConfigFinished is already set.
            for (Listener listener : mListeners) {
                listener.onRemoteConfigReady(addDisableAds(iData));
            }
        }
        // Unity is notified whether or not setup has completed.
        notifyUnityCore(addDisableAds(data));
    }

    private void notifyUnityCore(JSONObject data) {
        if (mUnityCoreDelegate != null) {
            mUnityCoreDelegate.onRemoteConfigUpdate(data);
        }
    }

    @Override
    public void onGotRemoteData(JSONObject data, Analytics.RemoteConfigError error) {
        // Set even on error, so listeners and Unity still receive whatever the fetcher returns, at
        // minimum an object holding disableAds.
        remoteConfigFinished = true;

        if (error != null) {
            Log.e(TAG, "onGotRemoteData: error occurred: " + error.name());
            TTPErrorCenter.Companion.sharedInstance().recordErrorCode(TTPErrorCode.Remote_Config_Error);

            sendErrorConfigEvent();
        }

        gotConfig();
    }

    /**
     * Logs an abTest event with requestNotSent as test name and group to both analytics targets,
     * whose flags are combined with bitwise OR. Nothing is logged when setup found no Analytics
     * service.
     */
    private void sendErrorConfigEvent(){
        try {
            JSONObject errorEvent = new JSONObject();
            errorEvent.put("testName", "requestNotSent");
            errorEvent.put("testGroup", "requestNotSent");
            errorEvent.put("decisionPoint", AB_TEST_TT_PLUGINS_DECISION_POINT);
            if(mAnalytics != null){
                mAnalytics.logEvent(Analytics.ANALYTICS_TARGET_DELTA_DNA | Analytics.ANALYTICS_TARGET_FIREBASE, "abTest", errorEvent, false, true);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    // endregion

}
