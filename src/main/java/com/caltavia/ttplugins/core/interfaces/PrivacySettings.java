/*
 * Exposes the user's privacy state: age and age gate, consent type and strings, GDPR and CCPA
 * jurisdiction checks, audience mode and advertising id, plus showing the privacy settings screen.
 * Listeners hear of consent updates, a consent form about to show, and an age set in mixed mode.
 */
package com.caltavia.ttplugins.core.interfaces;

import com.caltavia.ttplugins.core.enums.AudienceMode;
import com.caltavia.ttplugins.core.enums.ConsentType;

import java.util.HashMap;

/**
 * Privacy Settings Interface
 */
public interface PrivacySettings {


    boolean isUnderAged();
    boolean shouldShowAgeGate();
    int getAge();
    void setAge(int age);
    public void setConsent(ConsentType consent);
    ConsentType getConsent();
    boolean canTrackUser();
    String getVersion();
    HashMap<String, Object> getPrivacyMap();
    String getConsentStr();
    /**
     * Overloaded: this form takes a consent Listener and another takes a TTPIageSetListener; both
     * have one no-argument method, so a lambda argument must be cast to pick one.
     */
    void addListener(Listener listener);
    public interface Listener {
        void onConsentUpdate();
    }
    String getConsentTCFStringFromSharedPreferences();
    boolean hasUserConsentedToPersonalizedAds();
    public boolean hasUserGrantedConsentToPersonalData();
    boolean gotConsent(ConsentType consentType);
    public String getAudienceModeStr();
    public AudienceMode getAudienceMode();
    void addConsentFormListener(ConsentFormListener consentFormListener);
    public interface ConsentFormListener {
        void onConsentFormWillBeShown();
    }
    public boolean isGdprJurisdiction();
    public boolean isCcpaJurisdiction();
    public boolean isCcpaDoNotSellMode();
    void addListener(TTPIageSetListener ageSetListener);

    /**
     * Return current user's GAID.
     * @return current user gaid
     */

    String getAdvertisingId();

    void forgetUser();

    /**
     * check if we should show privacy settings button
     */
    boolean shouldShowPrivacySettings();

    /**
     * showPrivacySettings in case shouldShowPrivacySettings is true
     */
    void showPrivacySettings();
}
