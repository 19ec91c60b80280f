/*
 * Delivers a one-time install attribution (campaign id, campaign name, media source) to the game
 * through an AttributionUnityMessenger, and copies it into analytics user properties and local
 * storage. handleAttributionReportToGame is the entry point. Non-organic data is reported at once.
 * Organic installs start a timer-driven loop: scheduleRetry waits, getAttributionData queries the
 * attribution server on a new thread, and each miss schedules the next attempt from the delay
 * list. Both paths end in the same report steps and set a stored flag that blocks any later
 * report. onSetupComplete assigns the analytics and AppsFlyer services, and it must have run
 * before a server response is handled.
 */
package com.caltavia.ttplugins.core.common;

import android.util.Log;
import android.util.Pair;

import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.common.httpconnector.TTPHttpConnectorFactory;
import com.caltavia.ttplugins.core.interfaces.Analytics;
import com.caltavia.ttplugins.core.interfaces.AppsFlyer;
import com.caltavia.ttplugins.core.interfaces.delegates.AttributionUnityMessenger;
import com.caltavia.ttplugins.core.interfaces.internal.TTPSetupListener;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TTPAttribution implements TTPSetupListener {
    private final static String TAG = "TTPAttribution";
    private static final String SAVED_UA_CAMPAIGN = "savedUaCampaign";
    private static final String SAVED_CAMPAIGN_NAME = "savedCampaignName";
    private static final String SAVED_MEDIA_SOURCE = "savedMediaSource";
    private static final String ATTRIBUTION_REPORTED_TO_GAME = "attributionReportedToGame";


    /**
     * At most one retry timer is pending, because scheduleRetry cancels the previous one before
     * creating a new one and cancelRetry clears the field.
     */
    private Timer mRetryTimer;
    // 24 hours
    private static final long TIME_SINCE_INSTALL_FOR_ATTRIBUTION = 24 * 60 * 60 * 1000;

    private final String mDomain;
    /**
     * Timeout in seconds, multiplied by 1000 when passed to the HTTP connector.
     */
    private int mTimeout=5;

    // default retry delays, in seconds
    private final ArrayList<Integer> mRetryDelaysList = new ArrayList<>(Arrays.asList(
            /*0 */ 20,
            /*1 */ 10,
            /*2 */ 10,
            /*3 */ 10,
            /*4 */ 10,
            /*5 */ 60,
            /*6 */ 120,
            /*7 */ 360));
    /**
     * Serves both as the index of the next wait in mRetryDelaysList and as the count of timer
     * firings; it is only incremented inside the timer task and never reset, so the sequence runs
     * once per instance. With the default eight delays, firings after the waits at index 0 through
     * 6 each send a request (seven requests in all), and the firing after the index-7 wait reaches
     * 8 and gives up.
     */
    private int mRetries = 0;

    private Analytics mAnalytics;

    private final TTPHttpConnectorFactory mHttpConnectorFactory;

    private AppsFlyer mMmpService;

    private final TTPLocalStorage mLocalStorage;
    protected TTPGameTimeManager mGameTimeManager;
    protected TTPAppInfo mAppInfo;

    /**
     * The "additionalConfig" configuration supplies the domain, timeout and retry delays;
     * TTPConfiguration returns an empty object when it cannot read the file, so each opt call then
     * falls back to its default.
     */
    public TTPAttribution(TTPServiceManager.ServiceMap services, TTPConfiguration configuration) {
        services.getService(TTPServiceManager.class).addSetupListener(this);
        mGameTimeManager = services.getService(TTPGameTimeManager.class);
        mAppInfo = services.getService(TTPAppInfo.class);
        mDomain = configuration.getConfiguration("additionalConfig").optString("attributionDomain", "ttplugins.ttpsdk.info");
        mTimeout = configuration.getConfiguration("additionalConfig").optInt("attributionTimeout",mTimeout);

        JSONArray retryThresholds = configuration.getConfiguration("additionalConfig").optJSONArray("attributionRetryThresholds");
        // A missing or empty array keeps the defaults, so the list is never empty and get(0) in
        // scheduleRetry always has an entry.
        if (retryThresholds != null && retryThresholds.length() > 0) {
            // override the default retry policy
            mRetryDelaysList.clear();
            for(int i=0; i<retryThresholds.length(); i++) {
                // optInt yields 0 for a non-numeric entry, which makes that wait zero.
                mRetryDelaysList.add(retryThresholds.optInt(i));
            }
        }

        mHttpConnectorFactory = services.getService(TTPHttpConnectorFactory.class);
        mLocalStorage = services.getService(TTPLocalStorage.class);
    }

    /**
     * Cancel pending attribution retries
     */
    private void cancelRetry() {
        if (mRetryTimer != null) {
            mRetryTimer.cancel();
            mRetryTimer = null;
        }
    }

    /**
     * Get the attribution data from our server
     */
    private void getAttributionData(final AttributionUnityMessenger messenger, final String mmpId) {
        Log.d(TAG, "getAttributionData: called: mmpId=" + mmpId);
        // With no domain nothing is requested and no retry is scheduled; handleAttributionResponse
        // ignores the null event, so the flow stops here.
        if (mDomain.isEmpty()) {
            Log.d(TAG, "getAttributionData: empty domain, cannot get attribution data");
            handleAttributionResponse(null, messenger);
            return;
        }

        // Run the network call in a separate thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs off the caller's thread because the connector call can block for up to
                // mTimeout seconds; the app id goes in the path and the MMP id in the query
                // string.
                Pair<Integer, String> getResponse = mHttpConnectorFactory.createHttpConnector().getData(mDomain + "/attribution/gp/" + mAppInfo.getAppId() + "?mmp_id=" + mmpId, mTimeout*1000, false);
                // Anything but a 200 with a body, including a null result, counts as a miss and
                // schedules the next retry.
                if (getResponse != null && getResponse.first == HttpURLConnection.HTTP_OK && getResponse.second != null) {
                    try {
                        JSONObject responseJson = new JSONObject(getResponse.second);
                        Log.d(TAG, "getAttributionData: raw response = " + getResponse.second);
                        boolean found = responseJson.optBoolean("found", false);
                        String statusMessage = responseJson.optString("statusMessage", "");
                        // A found response without an attributionEvent object passes null on,
                        // which reports nothing and schedules no retry.
                        if (found) {
                            JSONObject attributionEvent = responseJson.optJSONObject("attributionEvent");
                            Log.d(TAG, "getAttributionData: successfully got attribution data from " + mDomain + ": " + attributionEvent);
                            handleAttributionResponse(attributionEvent, messenger);
                        } else {
                            Log.d(TAG, "getAttributionData: no attribution data found from " + mDomain + ", status message: " + statusMessage);
                            scheduleRetry(messenger, mmpId);
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "getAttributionData: failed to parse attribution data from " + mDomain + ", exception: " + e.getMessage());
                        scheduleRetry(messenger, mmpId);
                    }
                } else {
                    Log.d(TAG, "getAttributionData: failed to get attribution data from " + mDomain + ", response code: " + getResponse);
                    scheduleRetry(messenger, mmpId);
                }
            }
        }).start();
    }

    /**
     * Converts the server event through the AppsFlyer service's parseAttributionData, then runs
     * the same report steps as the non-organic path in handleAttributionReportToGame; any field
     * missing from the parsed result becomes "NA".
     */
    private void handleAttributionResponse(JSONObject attributionEvent, AttributionUnityMessenger messenger) {
        // A null event leaves storage, analytics and the game untouched.
        if (attributionEvent != null) {
            JSONObject response = mMmpService.parseAttributionData(attributionEvent);

            String mediaSource = response.optString("mediaSource", "NA");
            String campaignName = response.optString("campaign", "NA");
            String campaignId = response.optString("campaignId", "NA");

            setUserProperties(mediaSource, campaignName, campaignId);
            triggerMidSessionConfigFetch();

            mLocalStorage.setString(SAVED_UA_CAMPAIGN, campaignId);
            mLocalStorage.setString(SAVED_CAMPAIGN_NAME, campaignName);
            mLocalStorage.setString(SAVED_MEDIA_SOURCE, mediaSource);

            messenger.onInstallationChanged(campaignId, campaignName, mediaSource);
            // mark that we reported attribution to game
            mLocalStorage.setBoolean(ATTRIBUTION_REPORTED_TO_GAME, true);
        }
    }

    /**
     * The comparison is strict, so exactly 24 hours after install still counts as inside the
     * window; with install time 1,000 and now 86,401,001 the difference is 86,400,001 ms and the
     * report is refused.
     */
    private boolean hasExceededInstallThreshold() {
        // check if the time since install has passed the threshold we setup
        long installTime = mGameTimeManager.getInstallTime();
        long timeSinceInstall = mGameTimeManager.now() - installTime;
        Log.d(TAG, "hasExceededInstallThreshold: time since install: " + timeSinceInstall + " ms");

        return timeSinceInstall > TIME_SINCE_INSTALL_FOR_ATTRIBUTION;
    }

    /**
     * Schedule another attempt to get the attribution data from our server
     */
    private void scheduleRetry(final AttributionUnityMessenger messenger, final String mmpId) {
        // Cancelling first keeps a single timer alive, so overlapping calls never leave two
        // attempts pending.
        cancelRetry();

        mRetryTimer = new Timer();

        // By default use the retry policy defined
        long delay = mRetryDelaysList.get(mRetries)*1000L;

        // Only the first wait is shortened by the time already spent in the session, treated as
        // milliseconds. With the default 20 s and 8,000 ms since session start the wait is 12,000
        // ms; after 30,000 ms it clamps to 0 and the request goes out at once.
        boolean shouldDelay = mRetries == 0;

        if (shouldDelay) {
            // First attempt has a delay that we need to adjust according to the game time
            long gameTime = mGameTimeManager.getTimeSinceSessionStart();
            delay = Math.max(0, delay - gameTime);
        }

        Log.d(TAG, "scheduleRetry: scheduling retry #" + mRetries + " in " + delay + " ms");


        mRetryTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Try again
                mRetries++;
                // The counter advances before this check, so the wait at the last index is
                // followed by giving up rather than by a request.
                if (mRetries < mRetryDelaysList.size() ) {
                    getAttributionData(messenger, mmpId);
                } else {
                    Log.d(TAG, "getAttributionData: max retries reached, giving up");
                    // Reaching the end only logs a Firebase event when analytics is available; the
                    // game receives no call.
                    if (mAnalytics != null) {
                        mAnalytics.logEvent(Analytics.ANALYTICS_TARGET_FIREBASE, "serverAttributionNotFound", null, false, false);
                    }
                }
            }
        }, delay);
    }

    /**
     * Trigger attribution report
     *
     * @param messenger   Messenger to the attribution setup requester.
     * @param mmpId            The MMP (Mobile Measurement Partner) unique ID associated with this user
     * @param campaignId       The campaign unique ID
     * @param campaignName     The campaign name
     * @param mediaSource      The ad network that serves this campaign
     */
    public void handleAttributionReportToGame(final AttributionUnityMessenger messenger, final String mmpId, final String campaignId, final String campaignName, final String mediaSource) {
        Log.d(TAG, "handleAttributionReportToGame: called with mmpId=" + mmpId + ", campaignId=" + campaignId + ", campaign=" + campaignName + ", mediaSource=" + mediaSource);
        // Checks run in this order: missing messenger, install older than 24 hours, then the
        // stored reported flag; any of them ends the call with nothing reported or stored.
        if (messenger == null) {
            Log.d(TAG, "handleAttributionReportToGame: no messenger, cannot report attribution to game");
            return;
        }

        // ignore installs for more than 24 hours
        if (hasExceededInstallThreshold()) {
            Log.d(TAG, "handleAttributionReportToGame: time since install passed, will not report attribution to game");
            return;
        }

        // ignore if we already reported attribution to game
        if (mLocalStorage.getBoolean(ATTRIBUTION_REPORTED_TO_GAME, false)) {
            Log.d(TAG, "handleAttributionReportToGame: attribution already reported to game, will not report again");
            return;
        }

        // Only an "organic" media source, in any letter case, goes to the server, and the first
        // request waits for the first delay in scheduleRetry; mediaSource must be non-null here.
        if (mediaSource.equalsIgnoreCase("organic")) {
            Log.d(TAG, "handleAttributionReportToGame: organic install, will go out to server to resolve attribution");
            // go to our attribution server to verify attribution data
            scheduleRetry(messenger, mmpId);
        } else {
            Log.d(TAG, "handleAttributionReportToGame: calling onInstallationChanged with campaignId = " +
                    campaignId + ", campaignName = " + campaignName + " and mediaSource = " + mediaSource);
            setUserProperties(mediaSource, campaignName, campaignId);
            triggerMidSessionConfigFetch();

            mLocalStorage.setString(SAVED_UA_CAMPAIGN, campaignId);
            mLocalStorage.setString(SAVED_CAMPAIGN_NAME, campaignName);
            mLocalStorage.setString(SAVED_MEDIA_SOURCE, mediaSource);

            // The game is told before the reported flag is written, and later calls then stop at
            // the stored-flag check.
            messenger.onInstallationChanged(campaignId, campaignName, mediaSource);
            // mark that we reported attribution to game
            mLocalStorage.setBoolean(ATTRIBUTION_REPORTED_TO_GAME, true);
        }
    }

    /**
     * Set the attribution user properties in analytics
     */
    private void setUserProperties(String mediaSource, String campaignName, String campaignId) {
        HashMap<String, String> firebaseAttributionUserProperties = new HashMap<>();

        String customSignalName = "uaCampaignCustomSignalValue";
        String uaCampaignName = "uaCampaign";

        // the campaign identifier is the campaign id if we have it, otherwise the campaign name
        String validCampaignIdentifier = (campaignId != null && !campaignId.isEmpty()) ? campaignId : campaignName;

        String validCampaignName = validCampaignIdentifier;

        firebaseAttributionUserProperties.put("uaMediaSource", mediaSource);
        // The custom signal is stored before trimming, so it keeps the full identifier even for
        // mintegral sources.
        firebaseAttributionUserProperties.put(customSignalName, validCampaignIdentifier);

        // for mintegral keep only the last 35 characters of the campaign
        if (mediaSource.toLowerCase().contains("mintegral")) {
            if (validCampaignIdentifier.length() > 35) {
                validCampaignIdentifier = validCampaignIdentifier.substring(validCampaignIdentifier.length() - 35);
                validCampaignName = validCampaignIdentifier;
            }
        }

        firebaseAttributionUserProperties.put(uaCampaignName, validCampaignName);
        Log.d(TAG, "reportAttributionEventToFirebase:set firebase properties " + firebaseAttributionUserProperties);
        // Without analytics the map is built and logged but not sent.
        if (mAnalytics != null) {
            mAnalytics.setUserProperties(firebaseAttributionUserProperties);
        }
    }

    /**
     * Asks analytics to fetch the remote configuration mid-session due to attribution
     */
    private void triggerMidSessionConfigFetch() {
        // Called right after setUserProperties on both report paths; it does nothing until
        // onSetupComplete has assigned mAnalytics.
        if (mAnalytics != null) {
            mAnalytics.triggerMidSessionConfigFetch(Analytics.MidSessionFetchTriggerReason.MSFTR_ATTRIBUTION);
        }
    }

    //------------------------------------------------------------------------------------------------------------------------
    // TTPSetupListener members below
    //------------------------------------------------------------------------------------------------------------------------
    @Override
    public void onSetupComplete(TTPServiceManager.ServiceMap services) {
        Log.d(TAG, "onSetupComplete");
        // mAnalytics stays null until this runs, and every analytics use in this class checks for
        // null first.
        mAnalytics = services.getService(Analytics.class);
        mMmpService = services.getService(AppsFlyer.class);
    }
}
