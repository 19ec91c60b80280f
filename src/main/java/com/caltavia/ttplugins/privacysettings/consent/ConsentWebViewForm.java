package com.caltavia.ttplugins.privacysettings.consent;

import android.app.Activity;
import android.content.res.AssetManager;
import android.util.Log;

import com.caltavia.ttplugins.core.common.TTPAppInfo;
import com.caltavia.ttplugins.core.common.TTPFileUtils;
import com.caltavia.ttplugins.core.common.TTPFormWebView;
import com.caltavia.ttplugins.core.common.TTPUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * WebView form for consent, with a bundled local form used as fallback
 * when the remote form fails to load
 */
public final class ConsentWebViewForm {
    private static final String TAG = "TTPGDPRExplicitConsentWebViewForm";
    public final TTPFormWebView webView;
    public final ConsentFormUrl localForm;
    public final ConsentFormUrl remoteForm;
    public final TTPAppInfo appInfo;

    public ConsentWebViewForm
            (
                    TTPAppInfo                  context,
                    String                      remoteUrl,
                    TTPFormWebView      webView
            ) {
        appInfo = context;

        AssetManager assetManager = TTPFileUtils.getAssetManager(context.getActivity());

        // The local form skips the lang parameter, so both of its setUrl calls store the path
        // unchanged; the remote form adds the parameter.
        localForm = new ConsentFormUrl(true);
        remoteForm = new ConsentFormUrl(false);

        localForm.remoteUrl = remoteUrl;
        localForm.setUrl("consentForm/index.html");

        // check if local html file exists
        if (!TTPUtils.fileExistsInAssets(localForm.url, assetManager)) {
            // A null local url marks that no fallback exists, and both onWebViewError and showForm
            // test for it.
            localForm.url = null;
            Log.e(TAG, "Missing from assets consentPopup.html file.");
        } else {
            localForm.setUrl("file:///android_asset/" + localForm.url);
        }

        this.webView = webView;
        this.webView.setOnReceiveWebViewErrorListener(this::onWebViewError);
    }

    public final void onWebViewError(int errorCode, String description, String failingUrl) {

        Log.e(TAG, "Error loading privacy settings: " + description + " (" + errorCode + ") - will try to load local consent form.");

        if (localForm.url != null) {
            webView.closeWebView(null);

            webView.start(localForm.url, appInfo.getActivity());
        } else {
            // This branch is only reached when there is no local fallback. A JSON error is logged,
            // and the view still closes with whatever params were built.
            JSONObject errorParams = new JSONObject();
            try {
                errorParams.put("type", "showWebViewFailed");
            } catch (JSONException ex) {
                Log.e(TAG, "Error creating showWebViewFailed action params: " + ex.getMessage());
            }

            webView.closeWebView(errorParams);
        }
    }

    /**
     * Returns false only when neither form has a URL; the remote form is used when forced and
     * non-empty, or when there is no local form.
     */
    public final boolean showForm(boolean forceRemote, Activity activity) {
        // With a local url present, forceRemote true and an empty remote url, the local form
        // starts. With no local url, the remote form starts whatever forceRemote says.
        if (remoteForm.url != null || localForm.url != null) {
            if (localForm.url == null || (forceRemote && remoteForm.url != null && !remoteForm.url.isEmpty()))
                webView.start(remoteForm.url, activity);
            else
                webView.start(localForm.url, activity);
            return true;
        }

        return false;
    }
}
