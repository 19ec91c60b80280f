/*
 * Reapplies consent to the Firebase agent each time privacy settings report a consent update,
 * reaching the agent through the setup listener that created this listener.
 */
package com.caltavia.ttplugins.analyticsagents.firebase;

import android.util.Log;

import com.caltavia.ttplugins.core.interfaces.PrivacySettings;

public final class FirebaseConsentListener implements PrivacySettings.Listener {
    public final FirebaseSetupListener setupListener;

    public FirebaseConsentListener(FirebaseSetupListener setupListener) {
        this.setupListener = setupListener;
    }

    @Override
    public final void onConsentUpdate() {
        Log.v("FirebaseAgent", "onConsentUpdate");
        FirebaseAgent.applyConsent(this.setupListener.agent);
    }
}
