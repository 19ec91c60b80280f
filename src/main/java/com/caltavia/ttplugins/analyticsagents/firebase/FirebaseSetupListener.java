/*
 * Once setup completes, wires the Firebase agent to the AppsFlyer and privacy-settings services
 * and decides when consent is applied: at once if no privacy settings service exists, otherwise on
 * each later consent update.
 */
package com.caltavia.ttplugins.analyticsagents.firebase;

import android.content.SharedPreferences;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.interfaces.AppsFlyer;
import com.caltavia.ttplugins.core.interfaces.PrivacySettings;
import com.caltavia.ttplugins.core.interfaces.internal.TTPSetupListener;

public final class FirebaseSetupListener implements TTPSetupListener {
    public final FirebaseAgent agent;

    public FirebaseSetupListener(FirebaseAgent agent) {
        this.agent = agent;
    }

    @Override
    public final void onSetupComplete(TTPServiceManager.ServiceMap services) {
        // consentPending is set before either consent path runs, including the immediate one
        // below.
        this.agent.consentPending = true;
        this.agent.appsFlyer = services.getService(AppsFlyer.class);
        this.agent.privacySettings = services.getService(PrivacySettings.class);
        Log.v("FirebaseAgent", "onSetupComplete");
        if (this.agent.privacySettings == null) {
            FirebaseAgent.applyConsent(this.agent);
            return;
        }
        // The flag is written through apply(), which updates the in-memory preferences at once and
        // persists them asynchronously; consent is then applied only through the registered
        // listener.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(FirebaseAgent.getAppInfo(this.agent).getActivity()).edit();
        editor.putInt("IABTCF_EnableAdvertiserConsentMode", 1);
        editor.apply();
        this.agent.privacySettings.addListener(new FirebaseConsentListener(this));
    }
}
