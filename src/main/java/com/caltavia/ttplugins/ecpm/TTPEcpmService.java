/*
 * Keeps the latest eCPM figure for four ad types: interstitial, rewarded, banner and open ads. The
 * constructor reads the server domain from the "ecpm" configuration section and registers a
 * lifecycle listener, so each resume starts a background thread that downloads this app's figures.
 * Values found in the response replace the fields and are saved to local storage. When the
 * download returns null or the body is not valid JSON, all four fields are reloaded from storage
 * instead. getECPM only reads the fields, so it returns 0 until a download or fallback has run.
 */
package com.caltavia.ttplugins.ecpm;

import android.util.Log;

import com.caltavia.ttplugins.core.TTPAppLifeCycleMgr;
import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.TTPSessionMgr;
import com.caltavia.ttplugins.core.common.TTPAppInfo;
import com.caltavia.ttplugins.core.common.TTPConfiguration;
import com.caltavia.ttplugins.core.common.TTPLocalStorage;
import com.caltavia.ttplugins.core.common.TTPUtils;
import com.caltavia.ttplugins.core.common.httpconnector.HttpConnector;
import com.caltavia.ttplugins.core.common.httpconnector.TTPHttpConnectorFactory;
import com.caltavia.ttplugins.core.enums.TTPMonetizationType;
import com.caltavia.ttplugins.core.interfaces.Analytics;
import com.caltavia.ttplugins.core.interfaces.ECPMService;
import com.caltavia.ttplugins.core.interfaces.delegates.AppLifeCycleOptionalListener;
import com.caltavia.ttplugins.core.interfaces.internal.TTPService;

import org.json.JSONException;
import org.json.JSONObject;

public class TTPEcpmService implements ECPMService, TTPService {

    public String serverDomain;
    public TTPAppInfo appInfo;
    /**
     * Each figure stays 0 until the first resume fetch finishes; storage keeps them as floats, so
     * a value reloaded from storage can differ slightly from the downloaded double.
     */
    public double interstitialEcpm = 0d;
    public double rewardedEcpm = 0d;
    public double bannersEcpm = 0d;
    public double openAdsEcpm = 0d;
    public TTPHttpConnectorFactory httpFactory;
    public TTPLocalStorage storage;

    /**
     * Leaves every reference field null and every figure at 0, so the fields have to be set before
     * onResume can run.
     */
    public TTPEcpmService() {

    }

    public TTPEcpmService (TTPServiceManager.ServiceMap allServices, JSONObject configuration) {
        Log.d("TTPEcpmService", "Ecpm start.");
        appInfo = allServices.getService(TTPAppInfo.class);
        storage = new TTPLocalStorage(appInfo.getActivity());

        // unused service at the moment
        Analytics _tempAnalytics = allServices.getService(Analytics.class);

        httpFactory = allServices.getService(TTPHttpConnectorFactory.class);
        TTPAppLifeCycleMgr appLifeCycleMgr = allServices.getService(TTPAppLifeCycleMgr.class);

        // Only onResume is overridden, and it forwards every resume whatever the session state, so
        // a fetch runs on each resume, not once per session.
        appLifeCycleMgr.register(new AppLifeCycleOptionalListener() {
            @Override
            public void onResume(TTPSessionMgr.SessionState sessionState) {
                TTPEcpmService.this.onResume(sessionState);
            }
        });

        final TTPConfiguration ttpConfiguration = allServices.getService(TTPConfiguration.class);
        final JSONObject ecpmConfig = ttpConfiguration.getConfiguration("ecpm");

        // The default ends in a slash because onResume appends its path with no separator, so a
        // configured domain needs a trailing slash as well.
        serverDomain = ecpmConfig.optString("serverDomain", "https://ecpm.service.example/");
    }

    public void onResume(TTPSessionMgr.SessionState sessionState) {
        // The download blocks, so it runs on a new thread and onResume returns at once; getECPM
        // may return older values until this thread writes new ones.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // For example, app id "com.game.a" gives the domain followed directly by
                // "ecpms/google/com.game.a".
                String url = serverDomain + "ecpms/google/" + appInfo.getAppId();
                HttpConnector ttpHttpConnector = httpFactory.createHttpConnector();
                String data = ttpHttpConnector.startDownload(url);
                if (data != null) {
                    Log.d("TTPEcpmService", "onResume:" + "data=" + data);
                    JSONObject jsonObject = null;

                    try {
                        jsonObject = new JSONObject(data);

                    } catch (JSONException e) {
                        Log.e("TTPEcpmService", "failed to parse json, exception: " + e.getMessage());
                    }
                    // parse jsonObject:
                    if (jsonObject != null) {
                        // Only keys present in the response are updated; a missing key leaves that
                        // field and its stored value unchanged. optDouble gives 0 for a value that
                        // is not a number, and that 0 is then stored.
                        if (jsonObject.has("bannersEcpmValue")) {
                            bannersEcpm = jsonObject.optDouble("bannersEcpmValue", 0d);
                            storage.setFloat("bannersEcpmValue",(float) bannersEcpm);
                        }
                        if (jsonObject.has("interstitialEcpmValue")) {
                            interstitialEcpm = jsonObject.optDouble("interstitialEcpmValue", 0d);
                            storage.setFloat("interstitialEcpmValue",(float) interstitialEcpm);
                        }

                        if (jsonObject.has("rewardedAdsEcpmValue")) {
                            rewardedEcpm = jsonObject.optDouble("rewardedAdsEcpmValue", 0d);
                            storage.setFloat("rewardedAdsEcpmValue",(float) rewardedEcpm);
                        }

                        if (jsonObject.has("openAdsEcpmValue")) {
                            openAdsEcpm = jsonObject.optDouble("openAdsEcpmValue", 0d);
                            storage.setFloat("openAdsEcpmValue", (float) openAdsEcpm);
                        }
                    } else {
                        // Invalid JSON falls back to the last stored figures, or 0 for any key
                        // that was never saved.
                        Log.e("TTPEcpmService", "Failed to parse ECPM config");
                        bannersEcpm = storage.getFloat("bannersEcpmValue",0);
                        interstitialEcpm = storage.getFloat("interstitialEcpmValue",0);
                        rewardedEcpm = storage.getFloat("rewardedAdsEcpmValue",0);
                        openAdsEcpm = storage.getFloat("openAdsEcpmValue", 0);
                    }
                }  else {
                    // A null download takes the same storage fallback as invalid JSON.
                    bannersEcpm = storage.getFloat("bannersEcpmValue",0);
                    interstitialEcpm = storage.getFloat("interstitialEcpmValue",0);
                    rewardedEcpm = storage.getFloat("rewardedAdsEcpmValue",0);
                    openAdsEcpm = storage.getFloat("openAdsEcpmValue", 0);
                }
            }
        }).start();

    }

    /**
     * Maps each ad type to its field; any other monetization type leaves returnValue at 0.
     */
    @Override
    public double getECPM(TTPMonetizationType ads) {
        double returnValue = 0d;

        switch (ads) {
            case TTP_INTERSTITIAL:
                returnValue = interstitialEcpm;
                break;
            case TTP_RV:
                returnValue = rewardedEcpm;
                break;
            case TTP_BANNERS:
                returnValue = bannersEcpm;
                break;
            case TTP_OPEN_ADS:
                returnValue = openAdsEcpm;
                break;
        }
        return returnValue;
    }

    /**
     * The version string is a fixed literal passed through TTPUtils.parseServiceVersion, so the
     * reported version changes only when that literal is edited.
     */
    @Override
    public String getServiceVersion() {
        return TTPUtils.parseServiceVersion("0.0.0.0.110");
    }
}
