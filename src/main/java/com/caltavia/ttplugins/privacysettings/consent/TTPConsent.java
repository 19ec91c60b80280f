/*
 * Runs consent handling for one app session by tying a cached consent state, two server senders
 * (GDPR through ConsentManager, CCPA through CcpaConsent) and one form provider (UMP or the
 * plug-in's web form) to a privacy-server remote-config request. The constructor restores the
 * cached consent, wires these parts, then asks the server. The answer is handled on the main
 * thread: it stores the user id, sets the jurisdiction and form URLs, and tells TTID listeners. A
 * failed request starts a timer and a WorkManager job instead. The first answer or failure reports
 * the form type once and may start the consent flow, which waits for the age in mixed mode. User
 * choices are sent to the server, and a finished server action can trigger a fresh remote-config
 * request.
 */
package com.caltavia.ttplugins.privacysettings.consent;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;

import androidx.preference.PreferenceManager;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.caltavia.ttplugins.core.TTPAppLifeCycleMgr;
import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.common.TTPAppInfo;
import com.caltavia.ttplugins.core.common.TTPFormWebView;
import com.caltavia.ttplugins.core.common.TTPLocalStorage;
import com.caltavia.ttplugins.core.common.TTPUtils;
import com.caltavia.ttplugins.core.common.httpconnector.TTPHttpConnectorFactory;
import com.caltavia.ttplugins.core.enums.AudienceMode;
import com.caltavia.ttplugins.core.enums.ConsentProviderType;
import com.caltavia.ttplugins.core.enums.ConsentType;
import com.caltavia.ttplugins.core.enums.JurisdictionType;
import com.caltavia.ttplugins.core.interfaces.Analytics;
import com.caltavia.ttplugins.core.interfaces.PopupMgr;
import com.caltavia.ttplugins.core.interfaces.PrivacySettings;
import com.caltavia.ttplugins.core.interfaces.TTIDProvider;
import com.caltavia.ttplugins.core.interfaces.TTPIageSetListener;
import com.caltavia.ttplugins.privacysettings.audience.AudienceModeState;
import com.caltavia.ttplugins.privacysettings.providers.BaseWebFormProvider;
import com.caltavia.ttplugins.privacysettings.providers.ConsentDoneListener;
import com.caltavia.ttplugins.privacysettings.providers.NonTcfWebFormProvider;
import com.caltavia.ttplugins.privacysettings.providers.UmpConsentProvider;
import com.caltavia.ttplugins.privacysettings.unity.PrivacySettingsDelegate;
import com.google.android.ump.ConsentInformation;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The consent centre: keeps the consent state, gets the user id (TTID) and jurisdiction from the
 * privacy server, runs the consent form at start (UMP or the web form) and the privacy settings
 * popup, and tells Unity and the other modules.
 */
public final class TTPConsent implements ConsentListener, ConsentStateListener, ConsentDoneListener, TTPIageSetListener {
    static final String TAG = "TTPConsent";
    /**
     * Sits between baseUrl and "store/appId"; with the default domain, store "google" and app id X
     * the URL is "privacy.caltavia.example/privacy/remote-config/v1/google/X", with no scheme
     * added here.
     */
    private static final String REMOTE_CONFIG_URI = "/privacy/remote-config/v1/";
    /**
     * Unique work name: with ExistingWorkPolicy.KEEP a request already enqueued under it is kept
     * and the new one dropped, and the same name is used to observe the job's state.
     */
    private static final String USER_ID_WORK = "TTPUserIdWorker";

    final TTPAppInfo mAppInfo;
    boolean mConnected;
    /**
     * Reset to zero whenever a new retry timer is created.
     */
    int mGetUserIDAttempts;

    /**
     * Registered as the listener of this state, so its changes come back through
     * onConsentStateChanged.
     */
    public final CachedConsentState consentState;
    private final ConsentWebViewForm webViewForm;
    private final ConsentManager consentManager;
    private final CcpaConsent ccpaConsent;
    private final BaseWebFormProvider formProvider;

    private final AudienceModeState audienceState;
    private final PrivacySettingsDelegate delegate;
    private final TTPLocalStorage localStorage;
    private final TTPHttpConnectorFactory connectorFactory;
    /**
     * The TTID lives here under "userId"; an empty string counts as no id.
     */
    private final SharedPreferences userIdPrefs;
    private final boolean noAdsPurchased;
    private final String store;
    private final String baseUrl;
    /**
     * Serves both as the timer's delay and period and as the worker's first back-off step; the
     * default 30 seconds gives 30000.
     */
    private final long retryPeriodMs;
    /**
     * Server answers, TTID registration and TTID notification all run on the main looper, so
     * notifiedTTID, consentModeReported and consentFlowPending are only touched there.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Copy-on-write lists let listeners be added from any thread while a notification loop
     * iterates without a ConcurrentModificationException.
     */
    private final List<PrivacySettings.Listener> consentListeners = new CopyOnWriteArrayList<>();
    private final List<PrivacySettings.ConsentFormListener> formListeners = new CopyOnWriteArrayList<>();
    private final List<TTIDProvider.Listener> ttidListeners = new CopyOnWriteArrayList<>();

    /**
     * Only read or written inside the two synchronized timer methods.
     */
    private Timer getUserIdTimer;
    private String privacyFormUrl;
    private String notifiedTTID;
    /**
     * True after a successful answer; cleared by onForgetMe and by a finished GDPR or forget
     * server action. Together with a stored id it makes getUserIdFromServer return without a
     * request.
     */
    private volatile boolean remoteConfigReceived;
    /**
     * Makes onConsentModeReady run at most once per instance, on the first answer or the first
     * failure.
     */
    private boolean consentModeReported;
    /**
     * Set when a form is needed and cleared only when the flow really starts, so a flow that waits
     * for the age runs once.
     */
    private boolean consentFlowPending;
    /**
     * Limits the WorkManager job to one enqueue per instance, however often the request fails.
     */
    private boolean userIdWorkEnqueued;

    /**
     * The order matters: the cached consent is restored before any listener is attached,
     * notifications are switched on only after every part is wired, and the server request goes
     * out last. Its answer always arrives asynchronously.
     */
    public TTPConsent(TTPServiceManager.ServiceMap services, AudienceModeState audienceState, JSONObject consentConfig,
                      JSONObject globalConfig, boolean noAdsPurchased, PrivacySettingsDelegate delegate) {
        this.mAppInfo = services.getService(TTPAppInfo.class);
        this.localStorage = services.getService(TTPLocalStorage.class);
        this.connectorFactory = services.getService(TTPHttpConnectorFactory.class);
        this.audienceState = audienceState;
        this.delegate = delegate;
        this.noAdsPurchased = noAdsPurchased;
        // Used both in the remote-config URL and as the "store" request parameter.
        this.store = globalConfig.optString("store", "google");
        this.baseUrl = consentConfig.optString("privacyServerDomain", "privacy.caltavia.example");
        this.retryPeriodMs = TimeUnit.SECONDS.toMillis(consentConfig.optLong("userIdRetrySeconds", 30));
        Activity activity = mAppInfo.getActivity();
        // The same preferences TTPUserIdWorker writes the id to.
        this.userIdPrefs = activity.getApplication().getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);

        // The consent of an earlier session comes back from the cache before anyone listens.
        consentState = new CachedConsentState(localStorage, audienceState);
        // A missing key means no earlier consent is cached, and the state then keeps its initial
        // value.
        String cachedConsent = localStorage.getString("psdkLocalConsentMode");
        if (cachedConsent != null) {
            consentState.setConsent(ConsentType.fromString(cachedConsent),
                    JurisdictionType.fromString(localStorage.getString("cachedJurisdiction")), ConsentSource.Cache);
        }
        consentState.listeners.add(this);

        // The form view is shared: ConsentWebViewForm shows it and ConsentManager handles the
        // actions the page navigates to.
        TTPFormWebView consentFormWebView = new TTPFormWebView(store);
        webViewForm = new ConsentWebViewForm(mAppInfo, consentConfig.optString("consentFormUrl", null), consentFormWebView);
        // getVersion falls back to this local version while the server has given none.
        webViewForm.localForm.version = consentConfig.optString("localConsentFormVersion", null);
        consentManager = new ConsentManager(services, noAdsPurchased, this, store, baseUrl, consentState, this, webViewForm);
        consentManager.mapWebViewActions(consentFormWebView);
        ccpaConsent = new CcpaConsent(services, this, store, baseUrl, consentState, this);

        // Only "TTP", in any letter case, selects the web form; a missing value or any other name
        // selects UMP.
        ConsentProviderType providerType = "TTP".equalsIgnoreCase(consentConfig.optString("consentProvider", "UMP"))
                ? ConsentProviderType.TTP : ConsentProviderType.UMP;
        if (providerType == ConsentProviderType.UMP) {
            // Only the UMP provider gets this class as its ConsentDoneListener, which calls
            // onConsentDone.
            formProvider = new UmpConsentProvider(mAppInfo, consentState, store, this);
        } else {
            formProvider = new NonTcfWebFormProvider(mAppInfo, consentState, store, true);
        }
        formProvider.formPresenter = consentManager;
        formProvider.formController = ccpaConsent;
        formProvider.audienceInfo = audienceState;
        formProvider.analytics = services.getService(Analytics.class);
        // The popup manager loads after this module, so it is read once setup is done.
        services.getService(TTPServiceManager.class)
                .addSetupListener(serviceMap -> formProvider.popupMgr = serviceMap.getService(PopupMgr.class));
        services.getService(TTPAppLifeCycleMgr.class).register(formProvider);
        // Lets ageWasSetInMixedMode resume a consent flow that waits for the age.
        audienceState.listeners.add(this);
        // Switched on only after all collaborators are wired, so no notification reaches a part
        // that is not ready.
        consentState.notificationsEnabled = true;

        // The receiver is given this instance for reconnect retries. It is registered on the
        // application context so that it is not tied to the activity.
        activity.getApplicationContext().registerReceiver(new ConnectivityReceiver(this),
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // Runs on every construction; the cached consent stays in effect until the answer arrives.
        getUserIdFromServer();
    }

    // ------------------------------------------ consent ------------------------------------------

    public ConsentType getConsent() {
        return consentState.consentType;
    }

    public void setConsent(ConsentType consentType) {
        consentState.setUserExplicitConsent(consentType);
    }

    public void registerToConsent(PrivacySettings.Listener listener) {
        consentListeners.add(listener);
    }

    public void addConsentFormListener(PrivacySettings.ConsentFormListener listener) {
        formListeners.add(listener);
    }

    public boolean isGdprJurisdiction() {
        return consentState.jurisdictionType == JurisdictionType.GDPR;
    }

    public boolean isCcpaJurisdiction() {
        return consentState.jurisdictionType == JurisdictionType.CCPA;
    }

    public boolean hasUserConsentedToPersonalizedAds() {
        // NE, which applyJurisdiction sets for the NONE jurisdiction, counts like PA, since no
        // consent is needed there.
        return consentState.consentType == ConsentType.PA || consentState.consentType == ConsentType.NE;
    }

    public boolean hasUserGrantedConsentToPersonalData() {
        // With UMP the provider's own answer is used; the web form falls back to the consent type.
        if (formProvider instanceof UmpConsentProvider) {
            return ((UmpConsentProvider) formProvider).hasUserGrantedPersonalDataConsent();
        }
        return hasUserConsentedToPersonalizedAds();
    }

    /** Children are never tracked; others only with personalized consent or where none is needed. */
    public boolean canTrackUser() {
        return !audienceState.isChildAudience() && hasUserConsentedToPersonalizedAds();
    }

    /** With UMP the ad providers read the TCF strings themselves; the web form's choice is passed on. */
    public boolean getShouldSetProvidersConsent() {
        return !(formProvider instanceof UmpConsentProvider);
    }

    public String getVersion() {
        // The server's form version wins once onRemoteConfig has stored one; before that the
        // version from the local config is returned, which may be null.
        return webViewForm.remoteForm.version != null ? webViewForm.remoteForm.version : webViewForm.localForm.version;
    }

    public String getConsentTCFStringFromSharedPreferences() {
        // Reads the IAB TCF string from the default shared preferences and returns null if none is
        // stored.
        return PreferenceManager.getDefaultSharedPreferences(mAppInfo.getActivity().getApplicationContext())
                .getString("IABTCF_TCString", null);
    }

    public String getAdvertisingId() {
        // ConsentManager's advertising id wins; TTPUtils is asked only while that id is null.
        return consentManager.advertisingId != null ? consentManager.advertisingId : TTPUtils.getAdvertisingId();
    }

    public void showPrivacySettings() {
        // Both paths pass privacyFormUrl, which stays null until a server answer holds
        // "privacySettingsUrl".
        if (formProvider instanceof UmpConsentProvider) {
            ((UmpConsentProvider) formProvider).showPrivacySettings(privacyFormUrl, delegate);
        } else {
            formProvider.showPrivacyFormWebView(privacyFormUrl, delegate, null);
        }
    }

    public void forgetUser() {
        consentManager.handleForgetUser(new JSONObject());
    }

    @Override
    public void onConsentStateChanged(ConsentSource source) {
        // Listeners hear every change, cached or server-made ones too; only user actions are sent
        // on below.
        for (PrivacySettings.Listener listener : consentListeners) {
            listener.onConsentUpdate();
        }
        // A user's choice goes to the privacy server at once; a failed send is retried next session.
        if (source == ConsentSource.UserAction) {
            // A GDPR send needs the advertising id. Without it only the "failedServerData" flag is
            // stored, and the send runs on its own thread so the caller is not blocked.
            if (consentState.jurisdictionType == JurisdictionType.GDPR) {
                if (consentManager.advertisingId == null) {
                    localStorage.setBoolean("failedServerData", true);
                } else {
                    new Thread(new GdprServerSender(consentManager)).start();
                }
            } else if (consentState.jurisdictionType == JurisdictionType.CCPA) {
                // For the NONE jurisdiction nothing is sent.
                ccpaConsent.sendCcpaDataToServer();
            }
        }
    }

    /** The forgotten user's id is still sent with the forget request; the server then hands out a new one. */
    @Override
    public void onForgetMe() {
        Log.d(TAG, "onForgetMe:: the user id will be replaced");
        // Clearing the flag makes the next getUserIdFromServer ask again even though an id is
        // still stored.
        remoteConfigReceived = false;
    }

    /**
     * After a CCPA send the id is asked for again while it is not known to be current; after the answer to a
     * GDPR consent send or a forget request (serverActionFinished, also of one retried at a later start) always,
     * for the settings the consent may change and the forgotten id's replacement.
     */
    @Override
    public void onServerActionFinished() {
        if (consentManager.serverActionFinished) {
            // The flag is consumed here, so one finished action causes one refresh.
            consentManager.serverActionFinished = false;
            remoteConfigReceived = false;
        }
        // After a CCPA send this skips the request when the config is received and an id is
        // stored.
        if (!remoteConfigReceived || userIdIsEmpty()) {
            getUserIdFromServer();
        }
    }

    // --------------------------------------- consent flow ----------------------------------------

    /** Tells Unity the form type once the privacy server answered (or could not), then asks for consent if needed. */
    private void onConsentModeReady() {
        // Set first, so a later answer or failure does not report again.
        consentModeReported = true;
        ConsentFormType formType = ConsentFormType.NONE;
        // A form is needed only for GDPR with UNKNOWN consent: GDPR with a cached PA gives NONE,
        // GDPR with UNKNOWN and a no-ads purchase gives NO_PURCHASE, and otherwise ANY.
        if (isGdprJurisdiction() && consentState.consentType == ConsentType.UNKNOWN) {
            formType = noAdsPurchased ? ConsentFormType.NO_PURCHASE : ConsentFormType.ANY;
        }
        Log.d(TAG, "onConsentModeReady:: jurisdiction=" + consentState.jurisdictionType + " consent=" + consentState.consentType + " form=" + formType);
        if (delegate != null) {
            delegate.onRemoteConsentModeReady(formType);
        }
        if (formType == ConsentFormType.NONE) {
            // With no form the consent listeners still get one update, marked Cache so nothing is
            // sent to the server.
            onConsentStateChanged(ConsentSource.Cache);
        } else {
            consentFlowPending = true;
            runConsentFlow();
        }
    }

    /** In mixed mode the form waits until the age is known. */
    private void runConsentFlow() {
        // Returns without clearing the pending flag while the age is unknown, so
        // ageWasSetInMixedMode can start the flow later.
        if (!consentFlowPending || audienceState.resolveMode() == AudienceMode.MIXED_UNKNOWN) {
            return;
        }
        // Cleared before the form is shown, so a second age callback cannot show it again.
        consentFlowPending = false;
        if (formProvider instanceof UmpConsentProvider) {
            ((UmpConsentProvider) formProvider).manageConsent();
        } else {
            notifyConsentFormWillBeShown();
            // When no form is available this is only logged and the consent stays UNKNOWN.
            if (!webViewForm.showForm(true, mAppInfo.getActivity())) {
                Log.e(TAG, "runConsentFlow:: no consent form to show");
            }
        }
    }

    private void notifyConsentFormWillBeShown() {
        for (PrivacySettings.ConsentFormListener listener : formListeners) {
            listener.onConsentFormWillBeShown();
        }
    }

    /** The UMP request and form load are done: the form is shown while consent is required and not given. */
    @Override
    public void onConsentDone() {
        // Expects the UMP provider; with the web form provider this cast throws
        // ClassCastException.
        UmpConsentProvider ump = (UmpConsentProvider) formProvider;
        // The form is shown only if no consent is known yet, a form was loaded and UMP reports
        // consent as REQUIRED.
        if (consentState.consentType == ConsentType.UNKNOWN && ump.consentForm != null
                && ump.consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED) {
            notifyConsentFormWillBeShown();
            ump.showConsentForm();
        }
    }

    @Override
    public void ageWasSetInMixedMode() {
        // Has an effect only when a flow is pending and the age is now resolved.
        runConsentFlow();
    }

    // ------------------------------------------- TTID --------------------------------------------

    public String getTTID() {
        // An absent or empty "userId" both give null.
        String userId = userIdPrefs.getString("userId", "");
        return userId.isEmpty() ? null : userId;
    }

    /**
     * The listener joins on the main thread, after the caller's constructor, and hears each TTID once: the one the
     * others were told, or else a known one along with them.
     */
    public void registerToTTID(TTIDProvider.Listener listener) {
        // Posted to the main looper, so adding the listener and reading notifiedTTID never race
        // with notifyTTID.
        mainHandler.post(() -> {
            ttidListeners.add(listener);
            if (notifiedTTID != null) {
                listener.onReceivedTTID(notifiedTTID);
            } else {
                // Without an earlier notification a stored id is announced now, to this listener
                // and to all the others.
                notifyTTID();
            }
        });
    }

    boolean userIdIsEmpty() {
        return getTTID() == null;
    }

    private String remoteConfigUrl() {
        return baseUrl + REMOTE_CONFIG_URI + store + "/" + mAppInfo.getAppId();
    }

    /**
     * Built once per request and reused as-is for the worker's input.
     */
    private JSONObject remoteConfigParams() {
        JSONObject params = new JSONObject();
        try {
            // The first request of a new user goes out without "userId", and the server's answer
            // supplies one.
            if (getTTID() != null) {
                params.put("userId", getTTID());
            }
            params.put("ttClientId", TTPUtils.getTTClientId(localStorage));
            // org.json's put with a null value removes the key, so a missing advertising id leaves
            // "idfa" out.
            params.put("idfa", getAdvertisingId());
            params.put("bundleId", mAppInfo.getAppId());
            params.put("store", store);
            params.put("audienceMode", audienceState.resolveMode().toString());
            params.put(TTPServiceManager.TT_VERSION_KEY, TTPServiceManager.getTTPVersion());
        } catch (JSONException e) {
            Log.e(TAG, "remoteConfigParams:: " + e.getMessage());
        }
        return params;
    }

    /** Asks the privacy server for the user id and jurisdiction, off the main thread; none once both are known. */
    void getUserIdFromServer() {
        // Asks again only while the config is not received or no id is stored.
        if (remoteConfigReceived && !userIdIsEmpty()) {
            return;
        }
        // URL and params are fixed on the calling thread, before the network thread starts.
        final String url = remoteConfigUrl();
        final JSONObject params = remoteConfigParams();
        new Thread(() -> {
            Pair<Integer, String> answer = connectorFactory.createHttpConnector().postData(url, params.toString(), 4000, true);
            JSONObject json = null;
            // A null answer, a status other than 200, an empty body or a body that is not JSON all
            // leave json null, which counts as a failure.
            if (answer != null && answer.first == HttpURLConnection.HTTP_OK && answer.second != null) {
                try {
                    json = new JSONObject(answer.second);
                } catch (JSONException e) {
                    Log.e(TAG, "getUserIdFromServer:: bad answer - " + e.getMessage());
                }
            }
            Log.d(TAG, "getUserIdFromServer:: answer=" + (answer != null ? answer.first : null));
            final JSONObject remoteConfig = json;
            // Handled on the main thread with the same params, so a failure can pass them to the
            // worker.
            mainHandler.post(() -> onRemoteConfig(remoteConfig, params));
        }).start();
    }

    private void onRemoteConfig(JSONObject remoteConfig, JSONObject params) {
        if (remoteConfig == null) {
            // Server down: a timer and the connectivity receiver retry while the app runs, the
            // worker also after it.
            createGetUserIDTimer();
            enqueueUserIdWorker(params);
        } else {
            stopGetUserIDTimer();
            remoteConfigReceived = true;
            // An empty or missing userId keeps the stored id; apply writes it in the background.
            String userId = remoteConfig.optString("userId", "");
            if (!userId.isEmpty()) {
                userIdPrefs.edit().putString("userId", userId).apply();
            }
            // A missing jurisdiction counts as GDPR.
            applyJurisdiction(JurisdictionType.fromString(remoteConfig.optString("jurisdiction", JurisdictionType.GDPR.toString())));
            privacyFormUrl = remoteConfig.optString("privacySettingsUrl", null);
            // The consent form URL and version change only when the answer holds a form URL.
            if (remoteConfig.has("consentFormUrl")) {
                webViewForm.remoteForm.setUrl(remoteConfig.optString("consentFormUrl"));
                webViewForm.remoteForm.version = remoteConfig.optString("consentFormVersion", null);
            }
            // Listeners hear the id only if it differs from the last one announced.
            notifyTTID();
        }
        // Runs after the failure branch as well, so a server that cannot be reached still reports
        // the form type once.
        if (!consentModeReported) {
            onConsentModeReady();
        }
    }

    /** A new jurisdiction drops the consent of the old one; CCPA starts as implicit consent. */
    private void applyJurisdiction(JurisdictionType jurisdiction) {
        // Examples: NONE sets NE. Cached GDPR with PA and server GDPR changes nothing. Cached GDPR
        // with PA and server CCPA sets implicit PA under CCPA. Cached NE and server GDPR resets to
        // UNKNOWN. Cached CCPA with NPA and server CCPA keeps NPA.
        if (jurisdiction == JurisdictionType.NONE) {
            if (consentState.consentType != ConsentType.NE) {
                consentState.setConsent(ConsentType.NE, JurisdictionType.NONE, ConsentSource.Server);
            }
        } else if (jurisdiction != consentState.jurisdictionType || consentState.consentType == ConsentType.NE
                || consentState.consentType == ConsentType.UNKNOWN) {
            if (jurisdiction == JurisdictionType.CCPA) {
                consentState.setConsent(ConsentType.PA, JurisdictionType.CCPA, ConsentSource.DefaultImplicit);
            } else {
                consentState.setConsent(ConsentType.UNKNOWN, jurisdiction, ConsentSource.Server);
            }
        }
    }

    private void notifyTTID() {
        String ttid = getTTID();
        // Null ids and repeats are skipped, so an id received twice is announced once.
        if (ttid != null && !ttid.equals(notifiedTTID)) {
            notifiedTTID = ttid;
            for (TTIDProvider.Listener listener : ttidListeners) {
                listener.onReceivedTTID(ttid);
            }
        }
    }

    private synchronized void createGetUserIDTimer() {
        // At most one timer exists, so repeated failures do not stack timers; the daemon flag
        // keeps it from holding the process open.
        if (getUserIdTimer == null) {
            mGetUserIDAttempts = 0;
            getUserIdTimer = new Timer("TTPGetUserIdTimer", true);
            // The task first runs after one period and then once every period, until
            // stopGetUserIDTimer cancels it.
            getUserIdTimer.schedule(new UserIdRetryTask(this), retryPeriodMs, retryPeriodMs);
        }
    }

    synchronized void stopGetUserIDTimer() {
        // Safe to call when no timer exists.
        if (getUserIdTimer != null) {
            getUserIdTimer.cancel();
            getUserIdTimer = null;
        }
    }

    /** The worker keeps asking (with back-off) until the id is stored, even in a later session. */
    private void enqueueUserIdWorker(JSONObject params) {
        // The flag is never reset here, so one instance enqueues at most once.
        if (userIdWorkEnqueued) {
            return;
        }
        userIdWorkEnqueued = true;
        // The input keys and the 4000 timeout match the direct request.
        Data data = new Data.Builder()
                .putString("urlParamsKey", remoteConfigUrl())
                .putString("jsonParamsKey", params.toString())
                .putInt("timeoutParamsKey", 4000)
                .build();
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(TTPUserIdWorker.class)
                .setInputData(data)
                .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, retryPeriodMs, TimeUnit.MILLISECONDS)
                .build();
        WorkManager workManager = WorkManager.getInstance(mAppInfo.getActivity().getApplicationContext());
        workManager.enqueueUniqueWork(USER_ID_WORK, ExistingWorkPolicy.KEEP, request);
        // The observer is called on the main thread for each state change of the unique work, and
        // a SUCCEEDED job stops the timer and announces the id the worker stored.
        workManager.getWorkInfosForUniqueWorkLiveData(USER_ID_WORK).observeForever(infos -> {
            for (WorkInfo info : infos) {
                if (info.getState() == WorkInfo.State.SUCCEEDED) {
                    stopGetUserIDTimer();
                    notifyTTID();
                }
            }
        });
    }
}
