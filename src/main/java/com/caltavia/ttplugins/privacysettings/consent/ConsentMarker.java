package com.caltavia.ttplugins.privacysettings.consent;

/**
 * Told once the consent mode from the privacy server (or its fallback) is known.
 */
public interface ConsentMarker {
    void onRemoteConsentModeReady(ConsentFormType formType);
}
