/*
 * WorkManager job that fetches the user id from the server once and saves it to the app's shared
 * preferences. Its inputs (URL, JSON body and timeout) arrive as worker input data. doWork exits
 * early if an id is already stored, and otherwise asks WorkManager to retry on any network or
 * parsing failure.
 */
package com.caltavia.ttplugins.privacysettings.consent;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.caltavia.ttplugins.core.common.httpconnector.HttpConnector;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class TTPUserIdWorker extends Worker {
    public final String urlParams;
    public final String jsonParams;
    public final int timeoutMs;
    public final SharedPreferences prefs;
    public final HttpConnector httpConnector;

    private static final String TAG = "TTPUserIdWorker";

    public TTPUserIdWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);

        Data data = workerParams.getInputData();

        this.urlParams = data.getString("urlParamsKey");
        this.jsonParams = data.getString("jsonParamsKey");
        // Defaults to 4000 ms when the caller supplies no timeout.
        this.timeoutMs = data.getInt("timeoutParamsKey", 4000);
        this.httpConnector = new HttpConnector(true);
        // The context must be the Application instance or the casts throw; the preferences are the
        // file named after the package.
        this.prefs = ((Application)context).getSharedPreferences(((Application)context).getPackageName(), Context.MODE_PRIVATE);

        Log.d(TAG, "created user id worker. URL: " + urlParams + ", params: " + jsonParams);
    }

    @NonNull
    @Override
    public final ListenableWorker.Result doWork() {
        Log.d(TAG, "doWork::");

        // This is the same "userId" key written below, so a successful earlier run turns later
        // runs into no-ops.
        String ttId = prefs.getString("userId", "");
        if (!ttId.isEmpty()) {
            Log.d(TAG, "doWork::" + "ttId exists, quit worker");
            return ListenableWorker.Result.success();
        }

        Pair<Integer, String> responsePair = httpConnector.postData(urlParams, jsonParams, timeoutMs, true);
        Log.d(TAG, "processAnswerFromServer::responsePair=" + responsePair);
        if (responsePair == null || responsePair.first != HttpURLConnection.HTTP_OK || responsePair.second == null) {
            Log.d(TAG, "processAnswerFromServer::getUserIdFromServer:failed request");
            // retry() hands rescheduling to WorkManager's backoff policy rather than looping here.
            return ListenableWorker.Result.retry();
        }

        JSONObject json;
        try {
            json = new JSONObject(responsePair.second);
        } catch (JSONException e) {
            Log.d(TAG, "processAnswerFromServer::failed to parse response pair=" + e.getMessage());
            return ListenableWorker.Result.retry();
        }

        // optString yields "" when the key is missing; that empty value is stored and reported as
        // success, and the next run then sees an empty id and asks the server again.
        String serverUserId = json.optString("userId");
        Log.d(TAG, "processAnswerFromServer::serverUserId=" + serverUserId);
        prefs.edit().putString("userId", serverUserId).apply();
        return ListenableWorker.Result.success();
    }
}
