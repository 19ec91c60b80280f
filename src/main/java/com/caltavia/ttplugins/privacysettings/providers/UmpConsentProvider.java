/*
 * Runs the UMP consent flow and turns its result into a stored consent type. manageConsent
 * requests a consent-info update, which either loads a consent form or derives consent from stored
 * TCF data; each completion path after the request ends in finishConsentFlow, which tells
 * consentDoneListener once per instance. showPrivacySettings opens the inherited web form, and
 * under GDPR adds a showUMP action that presents the loaded UMP form. On dismissal the
 * IABTCF_PurposeConsents preference is mapped to PA, NPA or UA, saved into consentManager, and a
 * fresh form is loaded. consentInformation, consentForm and consentDone are shared by these
 * callbacks.
 */
package com.caltavia.ttplugins.privacysettings.providers;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.caltavia.ttplugins.core.common.TTPAppInfo;
import com.caltavia.ttplugins.core.common.TTPBreadCrumbs;
import com.caltavia.ttplugins.core.common.TTPErrorCenter;
import com.caltavia.ttplugins.core.common.TTPErrorCode;
import com.caltavia.ttplugins.core.common.TTPFormWebView;
import com.caltavia.ttplugins.core.common.TTPUtils;
import com.caltavia.ttplugins.core.enums.AudienceMode;
import com.caltavia.ttplugins.core.enums.ConsentType;
import com.caltavia.ttplugins.core.enums.JurisdictionType;
import com.caltavia.ttplugins.core.enums.TTPsourceType;
import com.caltavia.ttplugins.core.interfaces.Analytics;
import com.caltavia.ttplugins.core.interfaces.PopupMgr;
import com.caltavia.ttplugins.privacysettings.consent.CachedConsentState;
import com.caltavia.ttplugins.privacysettings.consent.ConsentMarker;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import org.json.JSONException;
import org.json.JSONObject;

public final class UmpConsentProvider extends BaseWebFormProvider {
    /**
     * Told once that the flow finished, whether consent was gathered or derived after a failure.
     */
    public final ConsentDoneListener consentDoneListener;
    /**
     * Null until manageConsent first sends a request; consentStatusName reports "null" until then.
     */
    public ConsentInformation consentInformation;
    /**
     * Set only by a successful loadConsentForm; showUmpFromWebForm shows nothing while it is null.
     */
    public ConsentForm consentForm;
    public boolean formLoadPending;
    public boolean consentRequested;
    /**
     * Set by finishConsentFlow and never cleared here, so later manageConsent calls return early
     * and the listener is not called again.
     */
    public boolean consentDone;

    public UmpConsentProvider(TTPAppInfo appInfo, CachedConsentState consentManager, String store, ConsentDoneListener consentDoneListener) {
        super(appInfo, consentManager, store, true);
        this.consentDoneListener = consentDoneListener;
    }

    /**
     * Gives "null" before any request and UNKNOWN for any status other than the three listed;
     * manageConsent compares these exact strings, so renaming one changes that check.
     */
    public final String consentStatusName() {
        String nullStatus = "null";
        if (consentInformation == null) {
            return nullStatus;
        } else {
            String status = "UNKNOWN";
            switch(consentInformation.getConsentStatus()) {
                case 1:
                    status = "NOT_REQUIRED";
                    break;
                case 2:
                    status = "REQUIRED";
                    break;
                case 3:
                    status = "OBTAINED";
                    break;
            }

            return status;
        }
    }

    public final void showPrivacySettings(String formUrl, ConsentMarker consentMarker) {
        Log.d("e", "showPrivacySettings::");
        // Under GDPR the caller's URL is dropped: passing null makes the base class use the
        // bundled TCF page, and the showUMP action lets that page open the UMP form.
        if (consentManager.jurisdictionType == JurisdictionType.GDPR) {
            Log.d("e", "showPrivacySettings:showConsentForm:");
            showPrivacyFormWebView(null, consentMarker, new TTPFormWebView.TTPFormAction("showUMP", this::showUmpFromWebForm));
        } else {
            showPrivacyFormWebView(formUrl, consentMarker, null);
        }
    }

    public final void showUmpFromWebForm(JSONObject data) {
        Log.d("e", "webFormAddActions::showUMP: ");
        // Offline, an alert asks for a connection and the UMP form is not shown; online, it is
        // shown only if a load has succeeded, else the request is only logged.
        if (!TTPUtils.isNetworkAvailable(appInfo.getActivity())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(appInfo.getActivity());
            builder.setMessage("In order to manage consent please turn on your internet connection.")
                    .setTitle("No Internet Connection").setNeutralButton("OK", null);
            AlertDialog dialog = builder.create();
            dialog.show();
        } else if (consentForm != null) {
            showConsentForm();
        } else {
            Log.d("e", "showPrivacySettings:showConsentForm: consent form is null");
        }
    }

    // 1: no purpose consented, 2: all purposes consented, 3: partial consent, 4: no TCF purpose string stored
    public final int readTcfConsentFlag() {
        // Reads the TCF purpose-consent string, one '0' or '1' per purpose, from the app's default
        // shared preferences.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appInfo.getActivity().getApplicationContext());
        String consentFlag = prefs.getString("IABTCF_PurposeConsents", null);
        int result;
        if (consentFlag != null) {

            Log.d("e", "readTCFConsentFlag:IABTCF_PurposeConsents=" + consentFlag + " length = " + consentFlag.length());
            // Worked cases: eleven 1s give 2; ten 1s give 3 because full consent needs at least 11
            // characters; "1101" gives 3; "0000" gives 1.
            if (consentFlag.contains("1")) {
                if (!consentFlag.contains("0") && consentFlag.length() >= 11) {
                    result = 2;
                } else {
                    result = 3;
                }
            } else {
                result = 1;
            }
        } else {
            Log.d("e", "readTCFConsentFlag:IABTCF_PublisherConsent doesn't exist");
            result = 4;
        }

        return result;
    }

    /**
     * Dismiss callback of the UMP form: it reports any form error, releases the popup slot taken
     * in showConsentForm, logs the consent flag, then stores a consent type and reloads the form.
     */
    public final void onConsentFormDismissed(FormError formError) {
        Log.d("e", "showConsentForm:onConsentFormDismissed=" + this.consentStatusName());
        // An error is reported to analytics, breadcrumbs and the error center, but consent is
        // still read and stored below.
        if (formError != null) {
            Log.d("e", "showConsentForm:formError=" + formError.getMessage());
            if (analytics != null) {
                try {
                    JSONObject params = new JSONObject();
                    params.put("formError", formError.getMessage());
                    params.put("errorLocation", "showConsentForm");

                    this.analytics.logEvent(Analytics.ANALYTICS_TARGET_FIREBASE, "clDumpLoadConsentFormFailure", params, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            TTPBreadCrumbs.writeBreadCrumb("consentFailed");
            TTPErrorCenter.Companion.sharedInstance().recordErrorCode(TTPErrorCode.Privacy_UMP_Present_Failed);
            TTPBreadCrumbs.reportNonFatalException(new Throwable(formError.getMessage()));
        }

        if (popupMgr != null) {
            popupMgr.requestActionAsClose(TTPsourceType.TTP_UMP);
        }

        int consent = this.readTcfConsentFlag();
        if (analytics != null) {
            try {
                JSONObject params = new JSONObject();
                // Flags 1 to 4 are sent as 0 to 3, so full consent (2) is logged as 1.
                params.put("consent", consent - 1);

                this.analytics.logEvent(Analytics.ANALYTICS_TARGET_FIREBASE, "ttpUmpConsentForm", params, false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Only flag 2 gives PA; flag 4 gives UA for a child audience; flags 1 and 3 give NPA.
        // audienceInfo must be set, as it is read when no string is stored.
        ConsentType consentType = ConsentType.UNKNOWN;
        if (consent == 2) {
            consentType = ConsentType.PA;
        } else if (consent == 4) {
            if (audienceInfo.isChildAudience()) {
                consentType = ConsentType.UA;
            }
        } else {
            consentType = ConsentType.NPA;
        }

        // An adult with no stored string falls back to NPA here, unlike
        // updateConsentStateOnFailure, which may leave consent unchanged in that case.
        if (consentType == ConsentType.UNKNOWN) {
            consentType = ConsentType.NPA;
        }

        // Not setUserExplicitConsent, which keeps only NPA and PA and would drop a child's UA.
        consentManager.setConsentForJurisdiction(consentType, consentManager.jurisdictionType);
        // Reloading replaces consentForm for a later showUMP request; its callbacks call
        // finishConsentFlow, which returns at once once the flow has finished.
        this.loadConsentForm();
    }

    /**
     * Returns false only when the string has at least 7 characters and index 0 or index 6 is not
     * '1'; a missing or shorter string counts as granted, so "1111110111" gives false and "111"
     * gives true.
     */
    public final boolean hasUserGrantedPersonalDataConsent() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appInfo.getActivity().getApplicationContext());
        String consentFlag = prefs.getString("IABTCF_PurposeConsents", null);

        Log.d("e", "hasUserGrantedConsentToPersonalData:" + consentFlag);

        if (consentFlag != null && consentFlag.length() >= 7) {
            return (consentFlag.charAt(0) == '1' && consentFlag.charAt(6) == '1');
        } else {
            return true;
        }
    }

    public final void loadConsentForm() {
        Log.d("e", "loadConsentForm:consent=" + this.consentStatusName());

        // The UMP load runs on the UI thread, and both callbacks end in finishConsentFlow, so the
        // listener is told even when loading fails.
        appInfo.getActivity().runOnUiThread(() -> {
            UserMessagingPlatform.loadConsentForm(appInfo.getActivity(),
                    consentForm -> {
                        Log.d("e", "loadConsentForm:onConsentFormLoadSuccess:");
                        this.consentForm = consentForm;
                        finishConsentFlow();
                    },
                    (FormError formError) -> {
                        Log.d("e", "loadConsentForm:onConsentFormLoadFailure:" + formError.getMessage());
                        if (analytics != null) {
                            try {
                                JSONObject params = new JSONObject();
                                params.put("formError", formError.getMessage());
                                params.put("errorLocation", "loadConsentForm");

                                this.analytics.logEvent(Analytics.ANALYTICS_TARGET_FIREBASE, "clDumpLoadConsentFormFailure", params, false);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        TTPBreadCrumbs.writeBreadCrumb("consentFailed");
                        TTPErrorCenter.Companion.sharedInstance().recordErrorCode(TTPErrorCode.Privacy_UMP_Load_Form_Error);
                        TTPBreadCrumbs.reportNonFatalException(new Throwable(formError.getMessage()));

                        // After a load failure, consent is derived from whatever TCF data is
                        // already stored.
                        updateConsentStateOnFailure();
                        finishConsentFlow();
                    }
            );
        });
    }

    public final void manageConsent() {
        boolean shouldRequestConsent = true;
        Log.d("e", "manageConsent::");

        // While a mixed audience's mode is unresolved, no request is sent and the flow does not
        // finish, so the listener waits for a later call.
        if (audienceInfo.resolveMode() == AudienceMode.MIXED_UNKNOWN) {
            Log.v("e", "shouldSendConsentRequest:not calling consent since we are mixed mode and age was not set yet.");
            shouldRequestConsent = false;
            Log.d("e", "manageConsent::not shouldSendConsentRequest");
        }

        if (shouldRequestConsent) {
            if (consentDone) {
                Log.d("e", "manageConsent::consent is ready");
                return;
            }

            // Child audiences are tagged as under the age of consent in the request.
            ConsentRequestParameters paramsBuilder = new ConsentRequestParameters
                    .Builder()
                    .setTagForUnderAgeOfConsent(audienceInfo.isChildAudience())
                    .build();

            consentInformation = UserMessagingPlatform.getConsentInformation(appInfo.getActivity());
            consentInformation.requestConsentInfoUpdate(appInfo.getActivity(),
                    paramsBuilder,
                    () -> {
                        Log.d("e", "manageConsent::requestConsentInfoUpdate:onConsentInfoUpdateSuccess:consent=" + consentStatusName());
                        // A form is loaded whenever one is available; otherwise the flow finishes
                        // from stored data, and an OBTAINED or REQUIRED status with no form is
                        // recorded as an error.
                        if (consentInformation.isConsentFormAvailable()) {
                            loadConsentForm();
                        } else {
                            if (consentStatusName().equals("OBTAINED") || consentStatusName().equals("REQUIRED")) {
                                TTPErrorCenter.Companion.sharedInstance().recordErrorCode(TTPErrorCode.Privacy_UMP_Form_Not_Available);
                                TTPBreadCrumbs.reportNonFatalException(new Throwable("Consent form should be available but it isn't"));
                            }

                            updateConsentStateOnFailure();
                            finishConsentFlow();
                        }
                    },
                    (FormError formError) -> {
                        // A failed update still finishes the flow after deriving consent from
                        // stored data.
                        Log.d("e", "manageConsent::requestConsentInfoUpdate:onConsentInfoUpdateFailure:" + formError.getMessage());
                        Log.d("e", "manageConsent::requestConsentInfoUpdate:onConsentInfoUpdateFailure:consent=" + consentStatusName());
                        TTPErrorCenter.Companion.sharedInstance().recordErrorCode(TTPErrorCode.Privacy_UMP_Request_Error);
                        TTPBreadCrumbs.reportNonFatalException(new Throwable(formError.getMessage()));

                        updateConsentStateOnFailure();
                        finishConsentFlow();
                    }
            );
        }
    }

    public final void finishConsentFlow() {
        Log.d("e", "manageConsentPostProcess:mConsentDone=" + consentDone);
        // This guard keeps onConsentDone to one call, because the reload after dismissal and each
        // failure path also end here.
        if (consentDone) {
            return;
        }

        consentDone = true;

        consentDoneListener.onConsentDone();
    }

    public final void showConsentForm() {
        Log.d("e", "showConsentForm:consentUMP=" + this.consentStatusName());

        // Marks the UMP popup as shown; onConsentFormDismissed marks it closed.
        if (popupMgr != null) {
            popupMgr.requestActionAsShow(TTPsourceType.TTP_UMP);
        }

        appInfo.getActivity().runOnUiThread(() -> {
            // Needs a loaded consentForm; showUmpFromWebForm checks this before calling.
            this.consentForm.show(appInfo.getActivity(), this::onConsentFormDismissed);
        });
    }

    /**
     * Uses the same flag mapping as onConsentFormDismissed, but an adult with no stored string is
     * handled below instead of defaulting to NPA.
     */
    public final void updateConsentStateOnFailure() {
        Log.d("e", "updateConsentStateOnFailure::");
        int consent = this.readTcfConsentFlag();

        ConsentType consentType = ConsentType.UNKNOWN;
        if (consent == 2) {
            consentType = ConsentType.PA;
        } else if (consent == 4) {
            if (audienceInfo.isChildAudience()) {
                consentType = ConsentType.UA;

            }
        } else {
            consentType = ConsentType.NPA;
        }

        if (consentType == ConsentType.UNKNOWN) {
            // Explicit NPA is stored only under GDPR with a live status other than NOT_REQUIRED;
            // outside GDPR, an adult with no stored string leaves the stored consent untouched.
            if (consentManager.jurisdictionType == JurisdictionType.GDPR && !audienceInfo.isChildAudience()
                    && UserMessagingPlatform.getConsentInformation(appInfo.getActivity()).getConsentStatus() != ConsentInformation.ConsentStatus.NOT_REQUIRED) {
                consentManager.setUserExplicitConsent(ConsentType.NPA);
            }

            return;
        }

        // Stores the mapped type for the current jurisdiction, as the dismissal path does.
        consentManager.setConsentForJurisdiction(consentType, consentManager.jurisdictionType);
    }
}
