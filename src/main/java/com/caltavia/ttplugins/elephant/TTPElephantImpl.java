/*
 * Tracks which other apps the server reports as installed, so callers can ask whether a bundle id
 * counts as local. The set is loaded from local storage at construction and then refreshed by
 * fetchInstalledApps, which runs on a background thread when a TTID arrives or a new session
 * resumes. A fetch needs a non-anonymous TTID and runs at most once while the session flag is set;
 * it posts the TTID, merges the returned ids into the set, saves it and notifies listeners.
 * isLocalApp reads the set under the same instance lock that the merge takes.
 */
package com.caltavia.ttplugins.elephant;

import android.util.Log;
import android.util.Pair;

import com.caltavia.ttplugins.core.TTPAppLifeCycleMgr;
import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.common.TTPAppInfo;
import com.caltavia.ttplugins.core.common.TTPConfiguration;
import com.caltavia.ttplugins.core.common.TTPLocalStorage;
import com.caltavia.ttplugins.core.common.httpconnector.HttpConnector;
import com.caltavia.ttplugins.core.common.httpconnector.TTPHttpConnectorFactory;
import com.caltavia.ttplugins.core.interfaces.Elephant;
import com.caltavia.ttplugins.core.interfaces.PrivacySettings;
import com.caltavia.ttplugins.core.interfaces.TTIDProvider;

import java.net.HttpURLConnection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TTPElephantImpl implements Elephant, TTIDProvider.Listener {

    public final String serverDomain;
    public final LinkedList<Listener> listeners;
    public final TTPAppInfo appInfo;
    public final TTPLocalStorage storage;
    public final PrivacySettings privacySettings;
    /**
     * Set before the request is sent, so a failed fetch is not retried until
     * ElephantResumeListener clears the flag on a later new session.
     */
    public boolean requestedThisSession;
    /**
     * May be null until the first fetch. This code only adds entries and never removes them, so
     * ids the server stops returning stay in the set.
     */
    public Set<String> installedApps;
    /**
     * Set by onReceivedTTID, or read lazily from privacySettings in fetchInstalledApps.
     */
    public String ttid;

    public final TTPHttpConnectorFactory httpFactory;

    public TTPElephantImpl(TTPServiceManager.ServiceMap allServices, JSONObject configuration) {
        Log.d("TTPElephantImpl","Elephant start.");

        appInfo = allServices.getService(TTPAppInfo.class);
        storage = new TTPLocalStorage(appInfo.getActivity());
        installedApps = storage.getStringSet("installedApps");
        if (installedApps != null) {
            Log.d("TTPElephantImpl","installedApps " + installedApps.toString());
        }

        listeners = new LinkedList<>();

        httpFactory = allServices.getService(TTPHttpConnectorFactory.class);
        TTPAppLifeCycleMgr appLifeCycleMgr = allServices.getService(TTPAppLifeCycleMgr.class);

        appLifeCycleMgr.register(new ElephantResumeListener(this));
        privacySettings = allServices.getService(PrivacySettings.class);
        // The privacy service is cast to TTIDProvider, so whatever is registered as
        // PrivacySettings has to implement it; registering lets onReceivedTTID start a fetch once
        // an id exists.
        if (privacySettings != null) {
            ((TTIDProvider) privacySettings).registerToTTID(this);
        }

        final TTPConfiguration ttpConfiguration = allServices.getService(TTPConfiguration.class);
        final JSONObject elephantConfig = ttpConfiguration.getConfiguration("elephant");

        // There is no default here, so a missing serverDomain leaves the post URL null.
        serverDomain = elephantConfig.optString("serverDomain", null);

    }

    public final void fetchInstalledApps() {

        // A TTID pushed through onReceivedTTID takes precedence over the provider. A call with no
        // id returns before it touches the session flag, so a fetch can still run later in the
        // same session.
        if (ttid == null) {
            ttid = privacySettings != null ? ((TTIDProvider)privacySettings).getTTID() : null;
        }
        if (ttid == null) {
            Log.d("TTPElephantImpl","requestServerForInstalledApps - can't send server request, don't have TTID yet");
            return;
        }

        if (ttid.equals("anonymous")) {
            Log.d("TTPElephantImpl","requestServerForInstalledApps - can't send server request, TTID is anonymous");
            return;
        }

        // The check and the set happen under one lock, so when a resume and a TTID arrival start
        // threads together, only one of them goes on to the request.
        synchronized (this) {
            if (requestedThisSession) {
                Log.d("TTPElephantImpl", "requestServerForInstalledApps - already try to fetch this session");
                return;
            }

            requestedThisSession = true;
        }

        if (installedApps == null) {
            installedApps = new HashSet<>();
        }

        try {
            if (httpFactory != null) {

                HttpConnector httpConnector = httpFactory.createHttpConnector();
                JSONObject ttidJson = new JSONObject();
                ttidJson.put("ttId", ttid);
                // For example, domain "d" and app id "x" give "d/elephant/register/google/x"; the
                // slash is added here, unlike in the ECPM service.
                String url = serverDomain != null ? serverDomain + "/elephant/register/google/" + appInfo.getAppId() : null;

                // The body is the JSON object {"ttId": "<id>"}.
                Pair<Integer,String> response = httpConnector.postData(url, ttidJson.toString(), 4000, true);

                // Anything other than HTTP 200 with a body counts as failure and leaves the stored
                // set and the listeners untouched.
                if (response == null || response.first != HttpURLConnection.HTTP_OK || response.second == null) {
                    Log.e("TTPElephantImpl", "server returned null response");
                    return;
                }

                JSONObject jsonResponse = new JSONObject(response.second);
                JSONArray jsonArr = jsonResponse.optJSONArray("installedApps");
                // A response with no installedApps array changes nothing and notifies no one. Ids
                // are merged under the instance lock, so isLocalApp does not read the set
                // mid-update.
                if (jsonArr != null) {
                    synchronized (this) {
                        for (int i=0; i< jsonArr.length(); i++) {
                            String str = jsonArr.getString(i);
                            if (str != null) {
                                installedApps.add(str);
                            }
                        }
                    }
                    if (installedApps != null) {
                        Log.d("TTPElephantImpl","updateInstalledApps installedApps " + installedApps.toString());
                    }


                    // After each successful fetch the whole merged set is saved and listeners are
                    // told, even when no new id was added.
                    storage.setStringSet("installedApps", installedApps);
                    notifyListeners();
                }
            }
        } catch (JSONException e) {
            Log.e("TTPElephantImpl", "faled to parse json response. Exception - " + e.getMessage());
            e.printStackTrace();
        }
    }

    ///public/////////////////////////////////////////////////////

    @Override
    public void addListener(Listener listener) {
        // Listeners are kept in registration order, and a listener added twice is called twice.
        synchronized (listeners) {
            Log.v("TTPElephantImpl", "addListener: " + listener.getClass().getSimpleName());
            listeners.add(listener);
        }
    }

    /**
     * Runs on the fetch thread while holding the listeners lock, so the callbacks run on that
     * thread and addListener waits until they return.
     */
    public final void notifyListeners() {
        synchronized (listeners) {
            for (Listener listener : listeners) {
                listener.onInstalledAppsUpdated();
            }
        }
    }

    // Elephant interface:
    @Override
    public boolean isLocalApp(String localBundle) {
        synchronized (this) {
            // The app's own id counts as local even before any fetch. A null bundle is local only
            // if the set holds null, which the merge never adds.
            if (localBundle != null && localBundle.equals(appInfo.getAppId())) {
                return true;
            }
            boolean isLocal = installedApps != null && installedApps.contains(localBundle);
            Log.v("isLocalApp", "isLocalApp, bundle is:" + localBundle + " is local: " + (isLocal ? "yes" : "no"));
            return isLocal;

        }
    }

    @Override
    public void onReceivedTTID(final String ttid) {
        // The id is stored before the task starts, so fetchInstalledApps sees it without asking
        // the provider.
        this.ttid = ttid;
        Log.d("TTPElephantImpl","Elephant onReceivedTTID");
        new Thread(new InstalledAppsTask(this)).start();
    }
}
