/*
 * Shows a privacy form in a TTPFormWebView. The constructor resolves a bundled asset page, TCF or
 * non-TCF, into formUrl. showPrivacyFormWebView picks that page or a remote one, wires the close
 * delegate and the formController and formPresenter bindings, and starts it. formOpen keeps one
 * form open at a time; onPrivacyFormClosed clears it and onBackPressed reads it.
 */
package com.caltavia.ttplugins.privacysettings.providers;

import android.util.Log;

import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.common.TTPAppInfo;
import com.caltavia.ttplugins.core.common.TTPFileUtils;
import com.caltavia.ttplugins.core.common.TTPFormWebView;
import com.caltavia.ttplugins.core.common.TTPUtils;
import com.caltavia.ttplugins.core.interfaces.Analytics;
import com.caltavia.ttplugins.core.interfaces.PopupMgr;
import com.caltavia.ttplugins.core.interfaces.delegates.AppLifeCycleOptionalListener;
import com.caltavia.ttplugins.privacysettings.audience.AudienceModeState;
import com.caltavia.ttplugins.privacysettings.consent.CachedConsentState;
import com.caltavia.ttplugins.privacysettings.consent.CcpaConsent;
import com.caltavia.ttplugins.privacysettings.consent.ConsentManager;
import com.caltavia.ttplugins.privacysettings.consent.ConsentMarker;
import com.caltavia.ttplugins.privacysettings.unity.PrivacySettingsDelegate;

import org.json.JSONObject;

public abstract class BaseWebFormProvider extends AppLifeCycleOptionalListener {
    public final TTPAppInfo appInfo;
    /**
     * Not set by the constructor; formPresenter and formController must be assigned before
     * showPrivacyFormWebView runs, since both are dereferenced there.
     */
    public ConsentManager formPresenter;
    public CcpaConsent formController;
    public final CachedConsentState consentManager;
    public PopupMgr popupMgr;
    public AudienceModeState audienceInfo;
    public Analytics analytics;
    public final String store;
    public String formUrl;
    public TTPFormWebView formWebView;

    /**
     * True from the start of a form web view until its delegate reports a close; it blocks a
     * second form and drives back-press handling.
     */
    public boolean formOpen = false;

    public BaseWebFormProvider(TTPAppInfo appInfo, CachedConsentState consentManager, String store, boolean isTcf) {
        this.appInfo = appInfo;
        this.consentManager = consentManager;
        this.store = store;

        String fileName;
        if (isTcf) {
            fileName = "privacyFormTCF/index.html";
        } else {
            fileName = "privacyForm/index.html";
        }

        boolean fileExists = TTPUtils.fileExistsInAssets(fileName, TTPFileUtils.getAssetManager(appInfo.getActivity()));
        // A missing asset leaves formUrl null, so only a remote URL passed to
        // showPrivacyFormWebView can then open a form.
        if (!fileExists) {
            this.formUrl = null;
            Log.e("ConsentProviderTTPWebForm", "Missing from assets privacySettings.html file.");
            return;
        }
        fileName = "file:///android_asset/" + fileName;
        this.formUrl = fileName;
    }

    public final void onPrivacyFormClosed(ConsentMarker consentMarker, JSONObject action) {
        // Clearing the flag lets the next show request open a form; the Unity message is sent only
        // when a marker was given, which is cast to PrivacySettingsDelegate.
        formOpen = false;
        if (consentMarker != null) {
            ((PrivacySettingsDelegate) consentMarker).messenger.unitySendMessage("OnPrivacySettingsPopUpClosed", "");
        }
    }

    public final void showPrivacyFormWebView(String formUrl, ConsentMarker consentMarker, TTPFormWebView.TTPFormAction extraAction) {
        Log.d("ConsentProviderTTPWebForm", "showPrivacyFormWebView::");
        String url = this.formUrl;
        // The caller's URL wins only when the device is online and the URL is non-empty; otherwise
        // the asset URL is used, and if that is null nothing is shown.
        if (TTPUtils.isNetworkAvailable(appInfo.getActivity()) && formUrl != null && !formUrl.isEmpty()) {
            url = formUrl;
        }

        if (url != null && !formOpen) {
            formOpen = true;
            formWebView = new TTPFormWebView(store);
            formWebView.setDelegate(action -> onPrivacyFormClosed(consentMarker, action));

            formController.bindFormActions(formWebView);
            formPresenter.mapWebViewActions(formWebView);

            if (extraAction != null) {
                formWebView.mapAction(extraAction.actionName, extraAction.action);
            }

            url = url + "?consentType=" + consentManager.consentType.toString() + "&store=" + store + "&ttPluginsVersion=" + TTPServiceManager.getTTPVersion();
            formWebView.start(url, appInfo.getActivity());
        }
    }

    @Override
    public final boolean onBackPressed() {
        // Returns true only while a form is open, after asking the web view to close with no
        // action.
        if (formOpen) {
            formWebView.closeWebView(null);
            return true;
        }
        return false;
    }
}
