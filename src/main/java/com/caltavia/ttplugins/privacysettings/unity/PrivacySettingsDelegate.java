/*
 * Forwards the remote consent-mode readiness event to Unity: it logs the form type, wraps the form
 * type's value in a one-field JSON object and sends that object through the messenger under the
 * OnRemoteConsentModeReady method name.
 */
package com.caltavia.ttplugins.privacysettings.unity;

import android.util.Log;

import com.caltavia.ttplugins.core.interfaces.internal.TTPUnityMessenger;
import com.caltavia.ttplugins.privacysettings.consent.ConsentFormType;
import com.caltavia.ttplugins.privacysettings.consent.ConsentMarker;

public final class PrivacySettingsDelegate implements ConsentMarker {
    public final TTPUnityMessenger messenger;

    public PrivacySettingsDelegate(TTPUnityMessenger messenger) {
        this.messenger = messenger;
    }

    @Override
    public void onRemoteConsentModeReady(ConsentFormType formType) {
        Log.e("TTPUnityPrivacySettingsDelegate", "onRemoteConsentModeReady: " + formType.value);
        String json = "{\"consentFormType\":\"" + formType.value + "\"}";
        messenger.unitySendMessage("OnRemoteConsentModeReady", json);
    }
}
