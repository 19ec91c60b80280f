/*
 * Sends one forget-me POST to the privacy server, built from the ConsentManager it wraps, and
 * records the outcome. It runs on the thread that requestForget starts and reads the advertising
 * id, app id, store, client id and optional analytics and AppsFlyer ids from the manager. It then
 * stores a failedServerForgetRequestSend flag in local storage and signals the consent instance.
 */
package com.caltavia.ttplugins.privacysettings.consent;

import android.util.Log;
import android.util.Pair;

import com.caltavia.ttplugins.core.common.TTPUtils;
import com.caltavia.ttplugins.core.common.httpconnector.HttpConnector;
import com.caltavia.ttplugins.core.enums.ConsentType;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.HttpURLConnection;

public final class ForgetMeTask implements Runnable {

    public final ConsentManager manager;

    public ForgetMeTask(ConsentManager manager) {
        this.manager = manager;
    }

    @Override
    public final void run() {
        // Make off-thread network IO call, must be in separate thread
        try {
            JSONObject postObj = new JSONObject();
            HttpConnector httpConnector = manager.httpConnectorFactory.createHttpConnector();

            postObj.put("idfa", manager.advertisingId);
            postObj.put("consentMode", ConsentType.NPA.toString());
            postObj.put("forgetUser", true);
            postObj.put("bundleId", manager.appInfo.getAppId());
            postObj.put("store", manager.store);
            // Optional identifiers are added only when present. The AppsFlyer entry uses a key
            // name supplied by the AppsFlyer service.
            if (manager.consentData.getTTID() != null)
                postObj.put("userId", manager.consentData.getTTID());
            postObj.put("ttClientId", TTPUtils.getTTClientId(manager.localStorage));

            if (manager.appsFlyer != null)
                postObj.put(manager.appsFlyer.getNameForFirebaseUserProperty(), manager.appsFlyer.getAppsflyerId());

            if (manager.analytics != null) {
                String prop = manager.analytics.getCustomerUserId();
                if (prop != null)
                    postObj.put("ddnaUserId", prop);

                // Firebase instance IDs
                String firebaseInstanceIds = manager.analytics.getFirebaseInstanceId();
                if (firebaseInstanceIds != null) {
                    postObj.put("firebaseInstanceId", firebaseInstanceIds);
                }
            }

            String url = manager.baseUrl + ConsentManager.CONSENT_REST_FORGET_URI;

            Pair<Integer, String> response = httpConnector.postData(url, postObj.toString(), 4000, true);
            // Only HTTP 200 clears the failure flag. A null response or any other status, such as
            // 500, sets the flag to true.
            if (response != null && response.first == HttpURLConnection.HTTP_OK) {
                Log.d(BaseConsent.TAG, "Forget me was sent to server successfully");
                manager.localStorage.setBoolean("failedServerForgetRequestSend", false);
            } else {
                if (response != null) {
                    Log.e(BaseConsent.TAG, "server error for forget request - " + response.first);
                }
                Log.d(BaseConsent.TAG, "Forget me was not sent to server - failure");
                manager.localStorage.setBoolean("failedServerForgetRequestSend", true);
            }

            // Report that the server action finished
            manager.serverActionFinished = true;
            // This runs after either HTTP outcome, so the consent instance is told the request
            // ended even when it failed; serverActionFinished is set just before.
            manager.consent.onServerActionFinished();
        } catch (JSONException ex) {
            // A JSON error skips the request and sets the failure flag, and neither
            // serverActionFinished nor onServerActionFinished is reached.
            Log.e(BaseConsent.TAG, "json exception creating request - " + ex.getMessage());
            Log.d(BaseConsent.TAG, "Forget me was not sent to server - failure");
            manager.localStorage.setBoolean("failedServerForgetRequestSend", true);
        }
    }
}
