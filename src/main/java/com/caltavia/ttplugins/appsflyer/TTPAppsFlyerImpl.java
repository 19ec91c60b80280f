/*
 * Wraps the AppsFlyer SDK as the plugin's measurement-partner service. The constructor gathers
 * shared services, initializes the SDK and subscribes to privacy and push-token changes. Tracking
 * starts only through startTrackingIfAllowed, which is reached from a new session in onResume, a
 * consent update or the age-set callback, and which checks the dev key, audience mode, consent and
 * a persisted successful-run flag. Conversion callbacks flow into reportAttributionEvent, which
 * builds one DeltaDNA payload and one Firebase payload and also passes attribution to the game;
 * without analytics the report is deferred by a timer. Event, ad-view, revenue and purchase
 * reports pass privacy gates before reaching the events file and the SDK.
 */
package com.caltavia.ttplugins.appsflyer;

import android.util.Log;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.caltavia.ttplugins.appsflyer.unity.TTPUnityAppsFlyerDelegate;
import com.caltavia.ttplugins.core.TTPAppLifeCycleMgr;
import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.TTPSessionMgr;
import com.caltavia.ttplugins.core.common.TTPAppInfo;
import com.caltavia.ttplugins.core.common.TTPAttribution;
import com.caltavia.ttplugins.core.common.TTPConfiguration;
import com.caltavia.ttplugins.core.common.TTPErrorCenter;
import com.caltavia.ttplugins.core.common.TTPErrorCode;
import com.caltavia.ttplugins.core.common.TTPEventsFileHandler;
import com.caltavia.ttplugins.core.common.TTPLocalStorage;
import com.caltavia.ttplugins.core.common.TTPUtils;
import com.caltavia.ttplugins.core.enums.AudienceMode;
import com.caltavia.ttplugins.core.enums.ConsentType;
import com.caltavia.ttplugins.core.enums.TTPMMPType;
import com.caltavia.ttplugins.core.enums.TTPMediationType;
import com.caltavia.ttplugins.core.interfaces.Analytics;
import com.caltavia.ttplugins.core.interfaces.AppsFlyer;
import com.caltavia.ttplugins.core.interfaces.PrivacySettings;
import com.caltavia.ttplugins.core.interfaces.PushNotifications;
import com.caltavia.ttplugins.core.interfaces.TTPIageSetListener;
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPILRDData;
import com.caltavia.ttplugins.core.interfaces.internal.TTPService;
import com.caltavia.ttplugins.core.interfaces.internal.TTPUnityMessenger;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the plugin's AppsFlyer interface, the SDK's conversion listener, a registered plugin
 * service and a privacy-settings listener, so SDK callbacks and consent changes both land on this
 * one instance and share its tracking state.
 */
public class TTPAppsFlyerImpl implements AppsFlyer, AppsFlyerConversionListener, TTPService, PrivacySettings.Listener {

    static final String TAG = "TTPAppsFlyerImpl";
    private static final String CROSS_PROMOTION_MEDIA_SOURCE = "Cross Promotion";
    private static final String APPSFLYER = "appsFlyer";
    private static final String APPSFLYER_DEVKEY = "appsFlyerKey";
    private static final String SEND_AF_AD_VIEW = "sendAfAdView";
    private static final String ADDITIONAL_CONFIG = "additionalConfig";
    private static final String GOOGLE_AD_WORD_MEDIA_SOURCE = "googleadwords_int";
    /**
     * Paired with GOOGLE_AD_WORD_MEDIA_SOURCE: a conversion whose media source is that value and
     * whose external_account_id equals this string is relabelled as CROSS_PROMOTION_MEDIA_SOURCE
     * in both attribution reports.
     */
    private static final String NETWORK_ACCOUNT_ID = "8915972986";
    /**
     * Local-storage key for the persisted flag read by hasSuccessfulRun; once it is true, tracking
     * will not start while the user cannot be tracked.
     */
    private static final String PERSISTENCY_KEY_APPSFLYER_HAS_SUCCESSFUL_RUN = "AppsFlyerSuccessfulRun";
    /**
     * These three keys are only read here, by getAppsFlyerAttributionData; a key with no stored
     * value is reported as "NA".
     */
    private static final String SAVED_UA_CAMPAIGN = "savedUaCampaign";
    private static final String SAVED_MEDIA_SOURCE = "savedMediaSource";
    private static final String SAVED_CAMPAIGN_NAME = "savedCampaignName";
    /**
     * Package-private tracking state read by onResume, onConsentUpdate and logEvent, and cleared
     * by checkAndStopTrackingIfNeeded when consent no longer allows tracking.
     */
    boolean mTrackingStarted = false;
    final TTPAppInfo mAppInfo;
    private final PrivacySettings mPrivacySettings;
    private final PushNotifications mPushNotifications;
    private final String mDevKey;
    private final boolean mSendAfAdView;
    private final TTPAttribution mTtpAttribution;
    /**
     * Regenerated for each new session in onResume and attached to the Firebase attribution
     * payload; it stays null until the first onResume.
     */
    private String mSessionId;
    private final TTPLocalStorage mLocalStorage;
    private TTPUnityAppsFlyerDelegate mUnityDelegate;
    final Analytics mAnalytics;
    int mReportAttrAttempts;

    /**
     * Registered only when the audience mode is MIXED_UNKNOWN at init, so that setting the age
     * retries the start that startTrackingIfAllowed refused while the age was unknown.
     */
    TTPIageSetListener ttpAgeSetListener = () -> startTrackingIfAllowed("ageWasSetInMixedMode");

    /**
     * Every field must be assigned before the last call, because
     * initAppsFlyerSDKAndSubscribeForPrivacy reads the dev key, privacy settings, push
     * notifications and app info.
     */
    public TTPAppsFlyerImpl(TTPServiceManager.ServiceMap serviceMap, JSONObject globalConfig) {
        Log.d(TAG, "AppsFlyer start.");
        JSONObject config = serviceMap.getService(TTPConfiguration.class).getConfiguration(APPSFLYER);
        // When additionalConfig has no sendAfAdView entry the default is true, so ad views are
        // reported unless the config turns them off.
        mSendAfAdView = serviceMap.getService(TTPConfiguration.class).getConfiguration(ADDITIONAL_CONFIG).optBoolean(SEND_AF_AD_VIEW, true);
        mAppInfo = serviceMap.getService(TTPAppInfo.class);
        mTtpAttribution = serviceMap.getService(TTPAttribution.class);
        // Registers a lifecycle listener bound to this instance; onResume and onStop below are
        // package-private entry points for it.
        serviceMap.getService(TTPAppLifeCycleMgr.class).register(new AppsFlyerLifeCycleListener(this));
        mAnalytics = serviceMap.getService(Analytics.class);
        mPrivacySettings = serviceMap.getService(PrivacySettings.class);
        mPushNotifications = serviceMap.getService(PushNotifications.class);
        mLocalStorage = serviceMap.getService(TTPLocalStorage.class);
        TTPUnityMessenger ttpMessenger = serviceMap.getService(TTPUnityMessenger.class);
        // Without a Unity messenger the delegate stays null, and that null is what
        // reportAttributionEventToFirebase passes to handleAttributionReportToGame.
        if (ttpMessenger != null) {
            mUnityDelegate = new TTPUnityAppsFlyerDelegate(ttpMessenger);
        }

        // A missing key gives an empty dev key, which makes both init and every start attempt
        // record MMP_Token_Missing and return early.
        mDevKey = config.optString(APPSFLYER_DEVKEY, "");
        // Asks the SDK to hold its launch until a customer user ID is set; startTrackingIfAllowed
        // sets that ID right before calling start.
        AppsFlyerLib.getInstance().waitForCustomerUserId(true);
        initAppsFlyerSDKAndSubscribeForPrivacy();
    }

    /**
     * With no privacy service at all, tracking is treated as allowed.
     */
    private boolean canTrackUser() {
        return mPrivacySettings == null || mPrivacySettings.canTrackUser();
    }

    /**
     * Acts only when tracking has started and consent now forbids it; resetting mTrackingStarted
     * lets a later consent update restart tracking, and startTrackingIfAllowed un-stops the SDK
     * before starting again.
     */
    private void checkAndStopTrackingIfNeeded() {
        Log.d(TAG, "checkAndStopTrackingIfNeeded:: ");
        if (!canTrackUser() && mTrackingStarted) {
            Log.d(TAG, "checkAndStopTrackingIfNeeded::stop tracking");
            mTrackingStarted = false;
            // AppsFlyer was initialized but should be stopped.
            AppsFlyerLib.getInstance().stop(true, mAppInfo.getActivity() /*context*/);
        }
    }

    private String generateSessionId() {
        return UUID.randomUUID().toString();
    }

    /**
     * Used only in log messages; falls back to an empty string without a privacy service.
     */
    private String getConsentString() {
        if (mPrivacySettings != null) {
            return mPrivacySettings.getConsentStr();
        }
        return "";
    }

    /**
     * The first key wins when its value is non-null, then the second, else an empty string; for
     * example {media_source: null, pid: "abc"} yields "abc". Values are cast to String, so a
     * non-string value throws ClassCastException.
     */
    private String getParamFromDictionaryForAttributionEvent(Map<String, Object> data, String key1, String key2) {
        String param = (String) data.get(key1);
        String param2 = (String) data.get(key2);
        if (param != null) {
            return param;
        } else if (param2 != null) {
            return param2;
        } else {
            return "";
        }
    }

    private boolean hasSuccessfulRun() {
        return mLocalStorage.getBoolean(PERSISTENCY_KEY_APPSFLYER_HAS_SUCCESSFUL_RUN, false);
    }

    /**
     * With an empty dev key the method returns before any listener is added, so neither consent
     * changes nor push tokens are observed afterwards.
     */
    private void initAppsFlyerSDKAndSubscribeForPrivacy() {
        Log.d(TAG, "initAppsFlyerSDK: " + mDevKey);
        if (mDevKey.isEmpty()) {
            TTPErrorCenter.Companion.sharedInstance().recordErrorCode(TTPErrorCode.MMP_Token_Missing);
            Log.d(TAG, "initAppsFlyerSDK: devKey is empty");
            return;
        }
        AppsFlyerLib.getInstance().init(mDevKey, null, mAppInfo.getActivity());
        AppsFlyerLib.getInstance().setDebugLog(TTPUtils.isDebugMode());
        // Lets the SDK collect IAB TCF consent data alongside the consent handling done through
        // PrivacySettings.
        AppsFlyerLib.getInstance().enableTCFDataCollection(true);

        if (mPrivacySettings != null) {
            mPrivacySettings.addListener(this);
            // The age listener is added only if the age is still unknown at init time; later
            // audience-mode changes do not add it.
            if (mPrivacySettings.getAudienceMode() == AudienceMode.MIXED_UNKNOWN) {
                mPrivacySettings.addListener(ttpAgeSetListener);
            }
        }
        if (mPushNotifications != null) {
            mPushNotifications.addTokenListener(token -> {
                // Empty tokens are skipped; each non-empty token is sent as the uninstall-tracking
                // token.
                if (!token.isEmpty()) {
                    Log.d(TAG, "registerUninstallToken: updating AppsFlyer server uninstall token");
                    AppsFlyerLib.getInstance().updateServerUninstallToken(mAppInfo.getActivity(), token);
                }
            });
        }
    }

    /**
     * Builds a log-only JSON string in which every value is stringified and null values become the
     * text "null"; a null map gives "{}", and a key that JSON rejects is skipped after printing
     * the stack trace.
     */
    private String mapToJson(Map<String, Object> map) {
        JSONObject json = new JSONObject();
        if (map != null) {
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                try {
                    json.put(entry.getKey(), entry.getValue() != null ? entry.getValue().toString() : "null");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return json.toString();
    }

    /**
     * On a new session this makes a fresh session ID and, if tracking has not started, tries to
     * start it; a resume inside the same session keeps the current ID.
     */
    final void onResume(TTPSessionMgr.SessionState state) {
        if (TTPSessionMgr.isNewSession(state)) {
            mSessionId = generateSessionId();

            // start tracking if not started
            if (!mTrackingStarted) {
                startTrackingIfAllowed("onResume");
            }
        }

        // make sure a session id exists even when no new session was started
        if (mSessionId == null || mSessionId.isEmpty()) {
            mSessionId = generateSessionId();
        }
    }

    final void onStop() {
        Log.d(TAG, "onStop::");
    }

    /**
     * DeltaDNA is reported before Firebase; the DeltaDNA method catches its own exceptions, so a
     * failure there does not stop the Firebase report.
     */
    final void reportAttributionEvent(Map<String, Object> conversionData) {
        Log.d(TAG, "reportAttributionEvent:: " + mapToJson(conversionData));

        reportAttributionEventToDDNA(conversionData);
        reportAttributionEventToFirebase(conversionData);
    }

    private void reportAttributionEventToDDNA(Map<String, Object> conversionData) {
        Log.d(TAG, "reportAttributionEventToDDNA");

        if (mAnalytics == null) {
            return;
        }
        try {
            // A missing or null is_fb counts as false; a non-Boolean value throws
            // ClassCastException, which the catch below absorbs and which then skips the whole
            // DeltaDNA event.
            boolean isFacebook = conversionData.containsKey("is_fb") && conversionData.get("is_fb") != null ? (Boolean) conversionData.get("is_fb") : false;
            JSONObject attributionData = new JSONObject();
            String acquisitionChannel = (String) conversionData.get("media_source");
            // An absent or empty media_source is reported as "ORGANIC".
            if (acquisitionChannel == null || acquisitionChannel.isEmpty()) {
                acquisitionChannel = "ORGANIC";
            }
            String network = (String) conversionData.get("external_account_id");
            // Example: media_source "googleadwords_int" with external_account_id equal to
            // NETWORK_ACCOUNT_ID becomes "Cross Promotion"; the same media source with any other
            // account ID is kept as is.
            if (GOOGLE_AD_WORD_MEDIA_SOURCE.equals(acquisitionChannel) && NETWORK_ACCOUNT_ID.equals(network)) {
                acquisitionChannel = CROSS_PROMOTION_MEDIA_SOURCE;
            }

            attributionData.put("acquisitionChannel", acquisitionChannel);

            String afStatus = (String) conversionData.get("af_status");
            // Matches a status starting with "non-organ" in any letter case, so "Non-organic"
            // becomes "NON-ORGANIC", while "Organic", null or any other text becomes "ORGANIC".
            if (afStatus != null && afStatus.matches("^[n|N][o|O][n|N]-[o|O][r|R][g|G][a|A][n|N].*")) {
                afStatus = "NON-ORGANIC";
            } else {
                afStatus = "ORGANIC";
            }
            String siteId = (String) conversionData.get("af_siteid");
            // Site IDs longer than 72 characters are cut to their first 72; for example a
            // 100-character ID keeps characters 0 to 71.
            if (siteId != null && siteId.length() > 72) {
                siteId = siteId.substring(0, 72);
            }
            attributionData.put("afKeywords", conversionData.get("af_keywords") != null ? conversionData.get("af_keywords") : "");
            attributionData.put("afAttrStatus", afStatus);
            attributionData.put("afAttrMessage", conversionData.get("af_message") != null ? conversionData.get("af_message") : "");
            attributionData.put("afAttrMediaSource", acquisitionChannel);

            Object campaign;
            // campaign_name is preferred over campaign; if both are absent the campaign is an
            // empty string.
            if (conversionData.get("campaign_name") != null) {
                campaign = conversionData.get("campaign_name");
            } else if (conversionData.get("campaign") != null) {
                campaign = conversionData.get("campaign");
            } else {
                campaign = "";
            }
            attributionData.put("afAttrCampaign", campaign);

            attributionData.put("afAttrSiteID", siteId != null ? siteId : "");
            attributionData.put("afAttrSub1", conversionData.get("af_sub1") != null ? conversionData.get("af_sub1") : "");
            attributionData.put("afAttrSub2", conversionData.get("af_sub2") != null ? conversionData.get("af_sub2") : "");
            attributionData.put("afAttrSub3", conversionData.get("af_sub3") != null ? conversionData.get("af_sub3") : "");
            attributionData.put("afAttrSub4", conversionData.get("af_sub4") != null ? conversionData.get("af_sub4") : "");
            attributionData.put("afAttrSub5", conversionData.get("af_sub5") != null ? conversionData.get("af_sub5") : "");
            String clickTime = (String) conversionData.get("click_time");
            // Missing or empty click and install times are replaced by a fixed epoch timestamp
            // string so the field is never empty.
            attributionData.put("afAttrClickTime", (clickTime == null || clickTime.isEmpty()) ? "1970-01-01 00:00:00.000" : clickTime);
            String installTime = (String) conversionData.get("install_time");
            attributionData.put("afAttrInstallTime", (installTime == null || installTime.isEmpty()) ? "1970-01-01 00:00:00.000" : installTime);
            attributionData.put("afAttrAgency", conversionData.get("agency") != null ? conversionData.get("agency") : "");
            attributionData.put("afAttrCostModel", conversionData.get("cost_cents_USD") != null ? conversionData.get("cost_cents_USD") : "");
            attributionData.put("afAttrIsFacebook", isFacebook);
            attributionData.put("adName", conversionData.get("af_ad") != null ? conversionData.get("af_ad") : "");
            attributionData.put("afAttrAdgroupName", conversionData.get("adgroup") != null ? conversionData.get("adgroup") : "");
            attributionData.put("afAttrAdgroupID", conversionData.get("adgroup_id") != null ? conversionData.get("adgroup_id") : "");
            attributionData.put("afAttrCampaignID", conversionData.get("campaign_id") != null ? conversionData.get("campaign_id") : "");
            attributionData.put("afAttrAdsetName", conversionData.get("Adset") != null ? conversionData.get("Adset") : "");
            attributionData.put("afAttrAdsetID", conversionData.get("adset_id") != null ? conversionData.get("adset_id") : "");
            attributionData.put("afAttrAdID", conversionData.get("ad_id") != null ? conversionData.get("ad_id") : "");
            // Any exception thrown while building the payload, including a failed cast, lands in
            // the catch and only produces a log line.
            mAnalytics.logEvent(Analytics.ANALYTICS_TARGET_DELTA_DNA, "appsFlyerAttribution", attributionData, false, true, true);

        } catch (Exception e) {
            Log.e(TAG, "failed to send attribution data to deltaDna. Exception - " + e.getMessage());
        }
    }

    /*
     * analytics methods -
     * */
    private void reportAttributionEventToFirebase(Map<String, Object> data) {
        Log.d(TAG, "reportAttributionEventToFirebase");

        // Unlike the DeltaDNA report, the Firebase media source falls back to the pid key before
        // defaulting to "ORGANIC".
        String mediaSource = getParamFromDictionaryForAttributionEvent(data, "media_source", "pid");
        if (mediaSource.isEmpty()) {
            mediaSource = "ORGANIC";
        }
        // String.valueOf turns a missing account ID into the text "null", which simply fails the
        // comparison below instead of throwing.
        String externalAccountId = String.valueOf(data.get("external_account_id"));
        if (mediaSource.equals(GOOGLE_AD_WORD_MEDIA_SOURCE) && externalAccountId.equals(NETWORK_ACCOUNT_ID)) {
            mediaSource = CROSS_PROMOTION_MEDIA_SOURCE;
        }

        // Campaign ID falls back from campaign_id to af_c_id, and campaign name from campaign to
        // c.
        String campaignId = getParamFromDictionaryForAttributionEvent(data, "campaign_id", "af_c_id");
        String campaignName = getParamFromDictionaryForAttributionEvent(data, "campaign", "c");

        // The game is notified before the analytics check, so attribution still reaches the game
        // when no analytics service exists.
        mTtpAttribution.handleAttributionReportToGame(mUnityDelegate, getAppsflyerId(), campaignId, campaignName, mediaSource);

        if (mAnalytics == null) {
            return;
        }
        try {
            JSONObject attributionData = new JSONObject();
            JSONObject extraData = new JSONObject();
            // af_channel is used as the acquisition channel here, with an empty string when
            // missing, rather than the media source used in the DeltaDNA payload.
            String acquisitionChannel = (String) data.get("af_channel");
            if (acquisitionChannel == null || acquisitionChannel.isEmpty()) {
                acquisitionChannel = "";
            }
            String afStatus = (String) data.get("af_status");
            // Same case-insensitive non-organic test as the DeltaDNA report.
            if (afStatus != null && afStatus.matches("^[n|N][o|O][n|N]-[o|O][r|R][g|G][a|A][n|N].*")) {
                afStatus = "NON-ORGANIC";
            } else {
                afStatus = "ORGANIC";
            }

            String siteId = (String) data.get("af_siteid");
            // Same 72-character cut of the site ID as the DeltaDNA report.
            if (siteId != null && siteId.length() > 72) {
                siteId = siteId.substring(0, 72);
            }

            attributionData.put("afAttrMediaSource", mediaSource);
            attributionData.put("afAttrCampaign", campaignName);
            // Adset, ad, agency, adset ID and ad ID each try a plain key first and then its
            // af_-prefixed variant through getParamFromDictionaryForAttributionEvent.
            attributionData.put("afAttrAdsetName", getParamFromDictionaryForAttributionEvent(data, "adset", "af_adset"));
            attributionData.put("adName", getParamFromDictionaryForAttributionEvent(data, "ad", "af_ad"));
            attributionData.put("afAttrSiteID", siteId != null ? siteId : "");
            attributionData.put("acquisitionChannel", acquisitionChannel);
            attributionData.put("afKeywords", data.get("af_keywords") != null ? data.get("af_keywords") : "");
            attributionData.put("afAttrSub1", data.get("af_sub1") != null ? data.get("af_sub1") : "");
            attributionData.put("afAttrSub5", data.get("af_sub5") != null ? data.get("af_sub5") : "");
            attributionData.put("afAttrAgency", getParamFromDictionaryForAttributionEvent(data, "agency", "af_prt"));
            attributionData.put("afAttrCampaignID", campaignId);
            attributionData.put("afAttrAdsetID", getParamFromDictionaryForAttributionEvent(data, "adset_id", "af_adset_id"));
            attributionData.put("afAttrAdID", getParamFromDictionaryForAttributionEvent(data, "ad_id", "af_ad_id"));
            attributionData.put("afAttrAdgroupName", data.get("adgroup") != null ? data.get("adgroup") : "");
            attributionData.put("afAttrAdgroupID", data.get("adgroup_id") != null ? data.get("adgroup_id") : "");
            // mSessionId is whatever onResume last set, so attribution arriving before the first
            // resume carries a null session ID.
            attributionData.put("sessionId", mSessionId);
            attributionData.put("mmp", "appsflyer");

            Log.d(TAG, "reportAttributionEventToFirebase:reporting attributionData=" + attributionData);
            extraData.put("cost_cents_USD", data.get("cost_cents_USD") != null ? data.get("cost_cents_USD") : "");
            extraData.put("af_cpi", data.get("af_cpi") != null ? data.get("af_cpi") : "");
            extraData.put("is_first_launch", data.get("is_first_launch") != null ? data.get("is_first_launch") : "");
            extraData.put("af_ad_type", data.get("af_ad_type") != null ? data.get("af_ad_type") : "");
            extraData.put("af_status", afStatus);
            extraData.put("af_message", data.get("af_message") != null ? data.get("af_message") : "");
            extraData.put("af_sub2", data.get("af_sub2") != null ? data.get("af_sub2") : "");
            extraData.put("af_sub3", data.get("af_sub3") != null ? data.get("af_sub3") : "");
            extraData.put("af_sub4", data.get("af_sub4") != null ? data.get("af_sub4") : "");
            extraData.put("af_video_total_length", data.get("af_video_total_length") != null ? data.get("af_video_total_length") : "");
            extraData.put("af_video_played_length", data.get("af_video_played_length") != null ? data.get("af_video_played_length") : "");
            extraData.put("af_playable_played_length", data.get("af_playable_played_length") != null ? data.get("af_playable_played_length") : "");
            extraData.put("af_ad_time_viewed", data.get("af_ad_time_viewed") != null ? data.get("af_ad_time_viewed") : "");

            extraData.put("sessionId", mSessionId);
            Log.d(TAG, "reportAttributionEventToFirebase:reporting attributionData1=" + extraData);
            // Only attributionData is passed to the Firebase target.
            mAnalytics.logEvent(Analytics.ANALYTICS_TARGET_FIREBASE, "appsFlyerAttribution", attributionData, false, true, true);
        } catch (Exception e) {
            // A failure is recorded as MMP_Attribution in the error center, unlike the DeltaDNA
            // path, which only logs.
            TTPErrorCenter.Companion.sharedInstance().recordErrorCode(TTPErrorCode.MMP_Attribution);
            Log.e(TAG, "failed to send attribution data to firebase. Exception - " + e.getMessage());
        }
    }

    /**
     * Each call creates its own Timer and runs an AttributionReportTask with this instance and the
     * data after 2000 ms; it is used when analytics was missing at the moment conversion data
     * arrived.
     */
    final void scheduleAttributionReport(Map<String, Object> conversionData) {
        new Timer().schedule(new AttributionReportTask(this, conversionData), 2000L);
    }

    /**
     * Called before every start: children modes add san_gate "true", and every other case sets an
     * empty map so a san_gate left over from an earlier children mode is cleared.
     */
    private void setSanGateParameter() {
        if (shouldSetSanGate()) {
            HashMap<String, Object> additionalData = new HashMap<>();
            additionalData.put("san_gate", "true");
            AppsFlyerLib.getInstance().setAdditionalData(additionalData);
            Log.d(TAG, "TTPAppsFlyerImpl setting san_gate-true");
        } else {
            HashMap<String, Object> additionalData = new HashMap<>();
            AppsFlyerLib.getInstance().setAdditionalData(additionalData);
            Log.d(TAG, "TTPAppsFlyerImpl resetting san_gate");
        }
    }

    /**
     * Package-private setter for the persisted flag; once it is set, startTrackingIfAllowed and
     * onConsentUpdate stop treating the run as a first install.
     */
    final void setSuccessfulRun() {
        mLocalStorage.setBoolean(
                PERSISTENCY_KEY_APPSFLYER_HAS_SUCCESSFUL_RUN, true);
    }

    /**
     * Purchases are blocked in CHILDREN and MIXED_CHILDREN modes; with no privacy service they are
     * always reported.
     */
    private boolean shouldReportPurchase() {
        boolean childSet = mPrivacySettings != null && (
                mPrivacySettings.getAudienceMode() == AudienceMode.CHILDREN
                        || mPrivacySettings.getAudienceMode() == AudienceMode.MIXED_CHILDREN
        );
        Log.d(TAG, "shouldReportPurchase: " + !childSet);
        return !childSet;
    }

    /**
     * Same children test as shouldReportPurchase with the opposite result; it gates san_gate,
     * Unity events and ad views.
     */
    private boolean shouldSetSanGate() {
        if (mPrivacySettings != null)
            return (
                    mPrivacySettings.getAudienceMode() == AudienceMode.CHILDREN
                            || mPrivacySettings.getAudienceMode() == AudienceMode.MIXED_CHILDREN
            );
        return false;
    }

    /**
     * Checks run in order: dev key present, age known, consent known, then no prior successful run
     * or tracking allowed. A first install with tracking refused still starts, and
     * checkAndStopTrackingIfNeeded stops it once conversion data or its failure arrives.
     */
    private void startTrackingIfAllowed(String caller) {
        Log.v(TAG, "startTracking:: caller = " + caller);
        if (mDevKey.isEmpty()) {
            TTPErrorCenter.Companion.sharedInstance().recordErrorCode(TTPErrorCode.MMP_Token_Missing);
            Log.d(TAG, "startTracking: devKey is empty");
            return;
        }
        if (mPrivacySettings != null){
            if (mPrivacySettings.getAudienceMode() == AudienceMode.MIXED_UNKNOWN) {
                Log.v(TAG, "startTracking:: age is mixed unknown. will not start tracking");
                return;
            }
            if (mPrivacySettings.getConsent() == ConsentType.UNKNOWN) {
                Log.v(TAG, "startTracking:: consent is unknown. will not start tracking");
                return;
            }
        }
        if (hasSuccessfulRun() && !canTrackUser()) {
            Log.d(TAG, "startTracking: NPA selected. Will not start tracking");
            return;
        }
        setSanGateParameter();
        // Setting the customer user ID here releases the hold requested by waitForCustomerUserId
        // in the constructor, so this must precede start.
        String clientId = TTPUtils.getTTClientId(mLocalStorage);
        Log.d(TAG, "startTracking:: setting customerUserID to: " + clientId);
        AppsFlyerLib.getInstance().setCustomerUserId(clientId);
        // If an earlier consent withdrawal stopped the SDK, it is un-stopped first so that start
        // can take effect.
        if (AppsFlyerLib.getInstance().isStopped()) {
            AppsFlyerLib.getInstance().stop(false, mAppInfo.getActivity());
        }
        // Conversion results for this start go to a ConversionRequestListener bound to this
        // instance.
        AppsFlyerLib.getInstance().start(mAppInfo.getActivity(), mDevKey, new ConversionRequestListener(this));
    }

    /*
     * implementation for Appsflyer lib.
     * */
    @Override
    public void forgetUser() {
        // Only logs; no user data is cleared here.
        Log.d(TAG, "forgetUser: ");
    }

    @Override
    public String getAppsFlyerAttributionData() {
        // Each value missing from local storage becomes "NA"; for example a stored media source
        // "x" alone gives campaignId "NA", mediaSource "x" and campaignName "NA". A JSON failure
        // returns "{}".
        String campaignId = mLocalStorage.getString(SAVED_UA_CAMPAIGN);
        String mediaSource = mLocalStorage.getString(SAVED_MEDIA_SOURCE);
        String campaignName = mLocalStorage.getString(SAVED_CAMPAIGN_NAME);

        if (campaignId == null) {
            campaignId = "NA";
        }
        if (mediaSource == null) {
            mediaSource = "NA";
        }
        if (campaignName == null) {
            campaignName = "NA";
        }
        try {
            JSONObject obj = new JSONObject();
            obj.put("campaignId", campaignId);
            obj.put("mediaSource", mediaSource);
            obj.put("campaignName", campaignName);
            return obj.toString();
        } catch (JSONException e) {
            Log.e(TAG, "Error creating JSON object for getAttributionData", e);
            return "{}";
        }
    }

    @Override
    public String getAppsflyerId() {
        return AppsFlyerLib.getInstance().getAppsFlyerUID(mAppInfo.getActivity());
    }

    @Override
    public String getMmpType() {
        // The result is the enum's ordinal as text, so reordering TTPMMPType changes the value
        // reported.
        return String.valueOf(TTPMMPType.TTP_MMP_APPSFLYER.ordinal());
    }

    @Override
    public String getNameForFirebaseUserProperty() {
        return "appsflyerId";
    }

    @Override
    public String getServiceVersion() {
        return TTPUtils.parseServiceVersion("6.3.0.215.2");
    }

    @Override
    public boolean isAdjustIncluded() {
        return false;
    }

    @Override
    public void logCpeEvent(String eventName) {
        Log.d(TAG, "logCpeEvent eventName = " + eventName);
        logEvent(eventName, new JSONObject());
    }

    /**
     * Returns false without sending when consent forbids tracking or tracking has not started. A
     * JSON conversion error leaves the map null and the event is still sent without parameters;
     * the events file is written before the SDK call.
     */
    @Override
    public boolean logEvent(String eventName, JSONObject jsonData) {
        if (!canTrackUser()) {
            Log.d(TAG, "logEvent::don't collect the event because of NPA mode");
            return false;
        }
        if (!mTrackingStarted) {
            Log.d(TAG, "cant log event since appsflyer sdk is not initialized");
            return false;
        }
        Map<String, Object> jsonMap = null;
        try {
            if (jsonData != null) {
                jsonMap = TTPUtils.jsonKeyValueToMap(jsonData);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.d(TAG, "log event sent, event name: " + eventName + " param: " + (jsonMap != null ? jsonMap.toString() : "none"));
        TTPEventsFileHandler.getInstance().writeEvent(eventName, "AppsFlyer", jsonMap);
        AppsFlyerLib.getInstance().logEvent(mAppInfo.getActivity().getApplicationContext(), eventName, jsonMap, new EventLogListener(eventName));
        return true;
    }

    /**
     * Unity entry point: dropped in children modes; malformed event data is replaced by an empty
     * JSON object and the event is still logged.
     */
    public void logEventUnity(String eventName, String eventData) {
        if (shouldSetSanGate()) {
            Log.d(TAG, "Cant log event since we are in children mode");
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json = new JSONObject(eventData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        logEvent(eventName, json);
    }

    @Override
    public void onAppOpenAttribution(Map<String, String> conversionData) {
        Log.d(TAG, "TTPAppsFlyerImpl onAppOpenAttribution " + conversionData.toString());
    }

    @Override
    public void onAttributionFailure(String errorMessage) {
        Log.d(TAG, "TTPAppsFlyerImpl onAppOpenAttributionFailure " + errorMessage);
    }

    /**
     * Three cases: once tracking has started a stop is checked; if tracking is allowed a start is
     * tried; if not allowed, a start is still tried on a first install and skipped after a
     * successful run.
     */
    @Override
    public void onConsentUpdate() {
        Log.d(TAG, "onConsentUpdate: consent " + getConsentString() + " canTrackUser: " + canTrackUser());

        if (mTrackingStarted) { //sdk is already initialized
            checkAndStopTrackingIfNeeded();
        } else if (canTrackUser()) {
            Log.d(TAG, "onConsentUpdate: consent " + getConsentString() + ". AppsFlyer will start tracking.");
            startTrackingIfAllowed("onConsentUpdate");
        } else {
            if (!hasSuccessfulRun()) {
                // it's first session (new install) of Appsflyer on this user
                Log.d(TAG, "onConsentUpdate: consent " + getConsentString() + " but it's the first session. AppsFlyer will start tracking and stop");
                startTrackingIfAllowed("onConsentUpdate");
            } else {
                Log.d(TAG, "onConsentUpdate: consent "
                        + getConsentString()
                        + " AppsFlyer will not be tracking and will not be initialized.");
                // it's not the first session of Appsflyer on this user, if user does not give consent, then we will not track data
            }
        }
    }

    @Override
    public void onConversionDataFail(String errorMessage) {
        Log.d(TAG, "TTPAppsFlyerImpl onConversionDataRequestFailure " + errorMessage);
        checkAndStopTrackingIfNeeded();
    }

    @Override
    public void onConversionDataSuccess(Map<String, Object> conversionData) {
        Log.d(TAG, "TTPAppsFlyerImpl onConversionDataReceived");
        checkAndStopTrackingIfNeeded();
        if (conversionData == null || conversionData.isEmpty()) return;
        if (mAnalytics == null) {
            Log.d(TAG, "TC-1838: AppsFlyerImpl:onInstallConversionDataLoaded");
            scheduleAttributionReport(conversionData);
        } else {
            Log.d(TAG, "TTPAppsFlyerImpl onConversionDataReceived sent to analytics");
            reportAttributionEvent(conversionData);
        }
    }

    @Override
    public JSONObject parseAttributionData(JSONObject eventData) {
        JSONObject data = new JSONObject();
        String mediaSource = eventData.optString("media_source", "NA");
        String campaign = eventData.optString("campaign", "NA");
        String campaignId = eventData.optString("af_c_id", "NA");
        try {
            data.put("mediaSource", mediaSource);
            data.put("campaign", campaign);
            data.put("campaignId", campaignId);
            return data;
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void reportAccumulatedAdRevenue(float accumulatedRevenue) {
        Log.d(TAG, "reportAccumulatedAdRevenue revenue " + accumulatedRevenue);
        try {
            JSONObject jsonData = new JSONObject();
            jsonData.put("af_revenue", accumulatedRevenue);
            logEvent("af_user_ad_revenue", jsonData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void reportAdView(TTPMediationType mediationType, String adType, String adUnitId, TTPILRDData ilrdData) {
        if (!mSendAfAdView) {
            Log.d(TAG, "reportAdView called for " + adType + " but configured to not send - ignoring");
            return;
        }
        if (shouldSetSanGate()) {
            Log.d(TAG, "Cant report ad view since we are in children mode");
            return;
        }

        if (ilrdData == null) {
            Log.d(TAG, "reportAdView called for " + adType + " but ilrdData is null - ignoring");
            return;
        }
        Log.d(TAG, "reportAdView revenue " + ilrdData.getRevenue() + " currency: " + ilrdData.getCurrency() + " type: " + adType);
        HashMap<String, Object> jsonMap = new HashMap<>();
        jsonMap.put("af_revenue", ilrdData.getRevenue());
        jsonMap.put("af_currency", ilrdData.getCurrency());
        jsonMap.put("af_adrev_ad_type", adType);

        TTPEventsFileHandler.getInstance().writeEvent("af_ad_view", "AppsFlyer", jsonMap);
        AppsFlyerLib.getInstance().logEvent(mAppInfo.getActivity().getApplicationContext(), "af_ad_view", jsonMap);
    }

    @Override
    public void reportPurchase(float price, String currency) {
        reportPurchase(price, currency, null);
    }

    @Override
    public void reportPurchase(float price, String currency, String productId) {
        Log.d(TAG, "reportPurchase: price=" + price + " currency=" + currency + " productId=" + productId);
        if (!shouldReportPurchase()) {
            return;
        }
        if (price == 0 || price == -1) {
            Log.d(TAG, "TTPAppsFlyerImpl Ignoring purchase report since price is zero");
            return;
        }
        if (currency == null || currency.isEmpty()) {
            Log.d(TAG, "TTPAppsFlyerImpl Ignoring purchase report since currency is missing");
            return;
        }

        mAppInfo.getActivity().runOnUiThread(() -> {
            HashMap<String, Object> jsonMap = new HashMap<>();
            jsonMap.put("af_revenue", price);
            jsonMap.put("af_currency", currency);
            if (productId != null)
                jsonMap.put("af_content_id", productId);

            TTPEventsFileHandler.getInstance().writeEvent("af_purchase", "AppsFlyer", jsonMap);
            AppsFlyerLib.getInstance().logEvent(mAppInfo.getActivity().getApplicationContext(), "af_purchase", jsonMap);
            Log.d(TAG, "TTPAppsFlyerImpl reportPurchase price=" + price);
        });
    }
}
