/*
 * Connects a consent web form to local and server-side forget-me handling. The constructor gathers
 * shared services from the service map, and mapWebViewActions binds the form's forgetUser and
 * setConsent actions. A forget request clears local data through the consent instance, the client
 * id, analytics and AppsFlyer. requestForget then starts a ForgetMeTask on a new thread, which
 * reads this manager's fields to build its request and sets serverActionFinished once the server
 * call returns.
 */
package com.caltavia.ttplugins.privacysettings.consent;

import android.util.Log;

import com.caltavia.ttplugins.core.TTPAppLifeCycleMgr;
import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.common.TTPAppInfo;
import com.caltavia.ttplugins.core.common.TTPFormWebView;
import com.caltavia.ttplugins.core.common.TTPLocalStorage;
import com.caltavia.ttplugins.core.common.TTPUtils;
import com.caltavia.ttplugins.core.common.httpconnector.TTPHttpConnectorFactory;
import com.caltavia.ttplugins.core.enums.ConsentType;
import com.caltavia.ttplugins.core.interfaces.Analytics;
import com.caltavia.ttplugins.core.interfaces.AppsFlyer;

import org.json.JSONObject;

public final class ConsentManager extends BaseConsent {
    static final String CONSENT_REST_FORGET_URI = "/privacy/rest/consent/user/forget";
    public final CachedConsentState consentController;
    public final boolean enabledFlag;
    public final TTPConsent consentData;
    public final String baseUrl;
    public final TTPAppInfo appInfo;
    public final String store;
    public final Analytics analytics;
    public final ConsentWebViewForm webViewForm;
    public AppsFlyer appsFlyer;
    public final TTPLocalStorage localStorage;
    public final TTPHttpConnectorFactory httpConnectorFactory;
    public String advertisingId;
    public boolean forgetRequested;
    public boolean serverActionFinished;

    public ConsentManager
            (
                    TTPServiceManager.ServiceMap serviceMap, boolean enabledFlag,
                    TTPConsent consent,
                    String store,
                    String baseUrl,
                    CachedConsentState consentController,
                    TTPConsent consentData,
                    ConsentWebViewForm webViewForm
            ) {

        super(consent);

        TTPAppInfo appInfo = serviceMap.getService(TTPAppInfo.class);
        TTPAppLifeCycleMgr appLifeCycleManager = serviceMap.getService(TTPAppLifeCycleMgr.class);
        localStorage = serviceMap.getService(TTPLocalStorage.class);

        this.httpConnectorFactory = serviceMap.getService(TTPHttpConnectorFactory.class);
        analytics = serviceMap.getService(Analytics.class);

        // AppsFlyer may not be registered yet. If it is absent, a setup listener fills the field
        // once setup runs, so handleForgetUser and ForgetMeTask must cope with null until then.
        appsFlyer = serviceMap.getService(AppsFlyer.class);
        if (appsFlyer == null) {
            serviceMap.getService(TTPServiceManager.class)
                    .addSetupListener(serviceMap1 -> appsFlyer = serviceMap1.getService(AppsFlyer.class));
        }

        this.consentController = consentController;
        this.appInfo = appInfo;
        this.enabledFlag = enabledFlag;
        this.baseUrl = baseUrl;
        this.store = store;
        this.consentData = consentData;
        this.webViewForm = webViewForm;

        appLifeCycleManager.register(new GdprResumeListener(this));
    }

    public final void mapWebViewActions(TTPFormWebView webView) {
        // Map form actions
        webView.mapAction("forgetUser", this::handleForgetUser);
        webView.mapAction("setConsent", params -> {
            Log.d(BaseConsent.TAG, "mSetConsentFormAction: " + params);

            // A missing or empty consentType is ignored, as is any string that
            // ConsentType.fromString maps to UNKNOWN.
            String consentString = params.optString("consentType", "");

            if (!consentString.isEmpty()) {
                ConsentType type = ConsentType.fromString(consentString);
                if (type != ConsentType.UNKNOWN)
                    consentController.setUserExplicitConsent(type);
            }
        });
    }

    /**
     * Local data is cleared before requestForget is called, so it is cleared even when the server
     * request cannot be sent for lack of an advertising id.
     */
    public final void handleForgetUser(JSONObject params) {
        // Delete local stuff
        consent.onForgetMe();

        TTPUtils.replaceClientId(localStorage);

        if (analytics != null)
            analytics.forgetUser();

        if (appsFlyer != null)
            appsFlyer.forgetUser();

        requestForget(true);
    }

    @SuppressWarnings("SameParameterValue")
    public final void requestForget(boolean fromWebForm) {
        // Without an advertising id nothing is sent, and the failure flag is stored in local
        // storage. Consent is left unchanged, because the early return skips the NPA reset below.
        if (advertisingId == null) {
            Log.d(BaseConsent.TAG, "Forget me was not sent to server - failure");
            localStorage.setBoolean("failedServerForgetRequestSend", true);
            return;
        }

        // The network call runs on its own thread, and the consent reset below does not wait for
        // the server result.
        new Thread(new ForgetMeTask(this)).start();

        if (fromWebForm) {
            // Reset consent to NPA in the current jurisdiction
            consentController.setConsent(ConsentType.NPA, consentController.jurisdictionType, ConsentSource.UserAction);
        }
    }
}
