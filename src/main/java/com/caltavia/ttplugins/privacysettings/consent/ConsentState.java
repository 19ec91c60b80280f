package com.caltavia.ttplugins.privacysettings.consent;

import android.util.Log;

import com.caltavia.ttplugins.core.common.TTPBreadCrumbs;
import com.caltavia.ttplugins.core.enums.ConsentType;
import com.caltavia.ttplugins.core.enums.JurisdictionType;

/**
 * Current consent type and jurisdiction, mirrored to breadcrumbs on every change.
 */
public class ConsentState {
    public ConsentType consentType;
    public JurisdictionType jurisdictionType;

    public ConsentState() {
        // Default state is UNKNOWN consent under GDPR.
        consentType = ConsentType.UNKNOWN;
        jurisdictionType = JurisdictionType.GDPR;

        TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.JURISDICTION, jurisdictionType.toString());
    }

    /**
     * Set consent chosen explicitly by the user; only NPA and PA are accepted
     */
    public final void setUserExplicitConsent(ConsentType state) {
        Log.d("TTPConsentState", "setUserExplicitConsent:: ");

        // Other types such as NE or UNKNOWN are silently dropped here.
        if (state == ConsentType.NPA || state == ConsentType.PA) {
            setConsentForJurisdiction(state, jurisdictionType);
        }
    }

    /**
     * Set consent for the given jurisdiction with user action as origin
     */
    public final void setConsentForJurisdiction(ConsentType state, JurisdictionType type) {
        Log.d("TTPConsentState", "setConsent:: mode+jurisdictionType");

        setConsent(state, type, ConsentSource.UserAction);
    }

    /**
     * function for mode and jurisdictionType
     */
    public void setConsent(ConsentType state, JurisdictionType type, ConsentSource source) {
        Log.d("TTPConsentState", "setConsent:: mode+jurisdictionType+origin");

        this.consentType = state;
        // NE always forces jurisdiction NONE whatever type is passed, so the type argument is
        // ignored for NE.
        if (state == ConsentType.NE) {
            jurisdictionType = JurisdictionType.NONE;
        } else {
            jurisdictionType = type;
        }

        // Both keys are refreshed on every call so breadcrumbs match the latest state.
        TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.JURISDICTION, jurisdictionType.toString());
        TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.CONSENT_STATE, consentType.toString());
    }
}
