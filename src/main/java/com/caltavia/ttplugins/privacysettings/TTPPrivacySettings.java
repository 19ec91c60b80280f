/*
 * Exposes privacy and audience settings by delegating to two collaborators built once in the
 * constructor: a TTPConsent for consent, jurisdiction and tracking identity, and an
 * AudienceModeState for age and audience mode. Most methods forward to one of them directly.
 * privacyMap combines both, and setAge works directly on the audience state's fields. The consent
 * object is given the audience state when it is built. Consent listeners are registered with the
 * consent object, while age-set listeners go into the audience state's own list and are fired from
 * setAge.
 */
package com.caltavia.ttplugins.privacysettings;

import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.common.TTPConfiguration;
import com.caltavia.ttplugins.core.common.TTPUtils;
import com.caltavia.ttplugins.core.enums.AudienceMode;
import com.caltavia.ttplugins.core.enums.ConsentType;
import com.caltavia.ttplugins.core.interfaces.Analytics;
import com.caltavia.ttplugins.core.interfaces.PrivacySettings;
import com.caltavia.ttplugins.core.interfaces.TTIDProvider;
import com.caltavia.ttplugins.core.interfaces.TTPIageSetListener;
import com.caltavia.ttplugins.core.interfaces.internal.TTPService;
import com.caltavia.ttplugins.core.interfaces.internal.TTPUnityMessenger;
import com.caltavia.ttplugins.privacysettings.audience.AudienceModeState;
import com.caltavia.ttplugins.privacysettings.consent.TTPConsent;
import com.caltavia.ttplugins.privacysettings.unity.PrivacySettingsDelegate;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class TTPPrivacySettings implements PrivacySettings, TTIDProvider, TTPService
{
    /**
     * Holds the age, stored mode name, listeners, local storage and analytics that the age methods
     * below read and write.
     */
    public final AudienceModeState audienceState;
    public final TTPConsent consent;

    @SuppressWarnings("unused")
    public TTPPrivacySettings(TTPServiceManager.ServiceMap initialServices, JSONObject globalConfig)
    {
        TTPUnityMessenger unityMessenger = initialServices.getService(TTPUnityMessenger.class);

        // When no Unity messenger service is registered, the consent object receives a null
        // delegate.
        PrivacySettingsDelegate unityDelegate = (unityMessenger!=null)?new PrivacySettingsDelegate(unityMessenger):null;
        // The configuration is used without a null check, so the service map must contain a
        // TTPConfiguration.
        TTPConfiguration configuration = initialServices.getService(TTPConfiguration.class);

        // The consent config is read from the "privacySettings" section, while the audience state
        // uses the global config passed in.
        JSONObject consentConfig = configuration.getConfiguration("privacySettings");

        // Built before consent, because the TTPConsent constructor takes this audience state as an
        // argument.
        audienceState = new AudienceModeState(initialServices, globalConfig);
        consent = new TTPConsent(initialServices, audienceState, consentConfig, globalConfig, false, unityDelegate);
    }

    // --------------------------------------- PrivacySettings ----------------------------------------

    @SuppressWarnings("unused") @Override public void showPrivacySettings()           { consent.showPrivacySettings(); }
    /**
     * True only when the stored consent is NPA or PA; UA, NE or any other value gives false.
     */
    @SuppressWarnings("unused") @Override public boolean shouldShowPrivacySettings()  { return consent.getConsent()==ConsentType.NPA || consent.getConsent()==ConsentType.PA; }
    /**
     * Judges only the given type, not the stored consent: NE and PA return true, and any other
     * value returns false.
     */
    @SuppressWarnings("unused") @Override public boolean gotConsent(ConsentType type) { return type == ConsentType.NE || type == ConsentType.PA; }
    
    @SuppressWarnings("unused")
    @Override
    public boolean isCcpaDoNotSellMode()
    {
        // Needs both CCPA jurisdiction and a consent of NPA or UA; for example, PA in a CCPA
        // jurisdiction gives false.
        return isCcpaJurisdiction() && (consent.getConsent()== ConsentType.NPA || consent.getConsent()== ConsentType.UA);
    }
    
    @SuppressWarnings("unused") @Override public boolean hasUserGrantedConsentToPersonalData() { return consent.hasUserGrantedConsentToPersonalData(); }
    @SuppressWarnings("unused") @Override public HashMap<String, Object> getPrivacyMap()        { return privacyMap(); }
    
    // ---------------------------------------- TTIDProvider ----------------------------------------
    
    @SuppressWarnings("unused") @Override public boolean isGdprJurisdiction()   { return consent.isGdprJurisdiction(); }
    @SuppressWarnings("unused") @Override public boolean isCcpaJurisdiction()   { return consent.isCcpaJurisdiction(); }
    @SuppressWarnings("unused") @Override public boolean canTrackUser()         { return consent.canTrackUser(); }
    @SuppressWarnings("unused") @Override public void forgetUser()              { consent.forgetUser(); }
    @SuppressWarnings("unused") @Override public String getAdvertisingId()      { return consent.getAdvertisingId(); }
    @SuppressWarnings("unused") @Override public String getTTID()               { return consent.getTTID(); }
    @SuppressWarnings("unused") @Override public void registerToTTID(TTIDProvider.Listener listener) { consent.registerToTTID(listener); }
    
    // --------------------------------------- other ------------------------------------------
    
    @SuppressWarnings("unused") @Override public ConsentType getConsent()                          { return consent.getConsent(); }
    @SuppressWarnings("unused") @Override public String getConsentStr()                            { return consent.getConsent().toString(); }
    @SuppressWarnings("unused") @Override public void setConsent(ConsentType consent)              { this.consent.setConsent(consent); }
    /**
     * Parses the string with ConsentType.fromString, then stores it through the same path as the
     * enum overload.
     */
    @SuppressWarnings("unused") public void setConsent(String consentString)             { this.consent.setConsent(ConsentType.fromString(consentString)); }
    @SuppressWarnings("unused") @Override public void addListener(PrivacySettings.Listener listener)           { consent.registerToConsent(listener); }
    /**
     * Age-set listeners are kept in the audience state's list, which setAge reads; they are not
     * passed to the consent object.
     */
    @SuppressWarnings("unused") @Override public void addListener(TTPIageSetListener listener)     { audienceState.listeners.add(listener); }
    @SuppressWarnings("unused") @Override public void addConsentFormListener(ConsentFormListener listener) { consent.addConsentFormListener(listener); }
    /**
     * Due only while the resolved mode is MIXED_UNKNOWN, the same condition setAge checks before
     * notifying age listeners.
     */
    @SuppressWarnings("unused") @Override public boolean shouldShowAgeGate()                       { return audienceState.resolveMode()== AudienceMode.MIXED_UNKNOWN; }

    @SuppressWarnings("unused")
    @Override
    public void setAge(int age)
    {
        AudienceModeState state = audienceState;
        // listeners are notified only when the age was still unknown in mixed mode
        boolean wasMixedUnknown = state.resolveMode() == AudienceMode.MIXED_UNKNOWN;
        // resolveMode was sampled on the line above, before this assignment, so the check reflects
        // the state before the new age.
        state.age = age;
        // The age is also written to local storage as a long under the ttpAge key.
        state.localStorage.setLong("ttpAge", age);
        if (wasMixedUnknown) {
            ArrayList<?> listeners = state.listeners;
            int size = listeners.size();
            // Each entry is cast to TTPIageSetListener, the type that addListener puts into this
            // list.
            for (int i = 0; i < size; i++)
                ((TTPIageSetListener) listeners.get(i)).ageWasSetInMixedMode();
        }
        // The ageGate event is logged on every call, whether or not listeners were notified; it is
        // skipped only when no analytics service is set.
        Analytics analytics = state.analytics;
        if (analytics != null)
            analytics.logEvent(Analytics.ANALYTICS_TARGET_DELTA_DNA | Analytics.ANALYTICS_TARGET_FIREBASE, "ageGate", null, false, true);
    }

    @SuppressWarnings("unused") @Override public int getAge()                                      { return audienceState.age; }
    @SuppressWarnings("unused") @Override public AudienceMode getAudienceMode()                    { return audienceState.resolveMode(); }
    /**
     * Returns the stored modeName field as it is, rather than calling resolveMode as
     * getAudienceMode does.
     */
    @SuppressWarnings("unused") @Override public String getAudienceModeStr()                       { return audienceState.modeName; }
    @SuppressWarnings("unused") @Override public boolean hasUserConsentedToPersonalizedAds()       { return consent.hasUserConsentedToPersonalizedAds(); }
    @SuppressWarnings("unused") @Override public boolean isUnderAged()                             { return audienceState.isChildAudience(); }
    @SuppressWarnings("unused") @Override public String getVersion()                               { return consent.getVersion(); }
    @SuppressWarnings("unused") @Override public String getConsentTCFStringFromSharedPreferences() { return consent.getConsentTCFStringFromSharedPreferences(); }
    
    // --------------------------------------- Implementation Details -----------------------------------
    
    private HashMap<String, Object> privacyMap()
    {
        HashMap<String, Object> map = new HashMap<>();
        // True for CHILDREN or MIXED_CHILDREN; each of the two getAudienceMode calls resolves the
        // mode again.
        map.put("tagForChildDirectedTreatment",      getAudienceMode() == AudienceMode.CHILDREN || getAudienceMode() == AudienceMode.MIXED_CHILDREN);
        map.put("isUA",                              getConsent() == ConsentType.UA);
        // Example: a stored PA gives gotConsent true, isUA false and isInEU true; a stored NE
        // gives gotConsent true and isInEU false.
        map.put("gotConsent",                        gotConsent(getConsent()));
        map.put("version",                           getVersion());
        // Derived from consent alone: every value except NE yields true.
        map.put("isInEU",                            getConsent() != ConsentType.NE);
        map.put("isCcpaJurisdiction",                isCcpaJurisdiction());
        map.put("shouldSetProvidersConsent",         consent.getShouldSetProvidersConsent());
        
        return map;
    }

    // ---------------------------------------- TTPService ---------------------------------------

    @Override public String getServiceVersion() { return TTPUtils.parseServiceVersion("6.3.0.0.1"); }
}
