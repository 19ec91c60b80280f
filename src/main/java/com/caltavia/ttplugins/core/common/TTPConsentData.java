/*
 * Holds consent and jurisdiction flags read once from a key-value map. Each missing key takes a
 * default: false for every flag except gotConsent, which defaults to true, and an empty version
 * string.
 */
package com.caltavia.ttplugins.core.common;

import java.util.HashMap;

import javax.annotation.Nonnull;

public class TTPConsentData {
    boolean tagForChildDirectedTreatment;
    boolean isUA;
    boolean gotConsent;
    boolean isInEU;
    boolean isCcpaJurisdiction;
    String version;
    boolean shouldSetProvidersConsent;

    /**
     * Values that are present are cast directly, so each flag must be a Boolean and version a
     * String, or a ClassCastException is thrown. A flag key that is present but mapped to null
     * fails when it is unboxed.
     */
    public TTPConsentData(@Nonnull HashMap<String, Object> data) {
        this.tagForChildDirectedTreatment = data.containsKey("tagForChildDirectedTreatment") ? (boolean) data.get("tagForChildDirectedTreatment") : false;
        this.isUA = data.containsKey("isUA") ? (boolean) data.get("isUA") : false;
        this.gotConsent = data.containsKey("gotConsent") ? (boolean) data.get("gotConsent") : true;
        this.isInEU = data.containsKey("isInEU") ? (boolean) data.get("isInEU") : false;
        this.isCcpaJurisdiction = data.containsKey("isCcpaJurisdiction") ? (boolean) data.get("isCcpaJurisdiction") : false;
        this.version = data.containsKey("version") ? (String) data.get("version") : "";
        this.shouldSetProvidersConsent = data.containsKey("shouldSetProvidersConsent") ? (boolean) data.get("shouldSetProvidersConsent") : false;
    }

    public String getVersion() {
        return version;
    }

    public boolean gotConsent() {
        return gotConsent;
    }

    public boolean isCcpaJurisdiction() {
        return isCcpaJurisdiction;
    }

    public boolean isInEU() {
        return isInEU;
    }

    public boolean isUA() {
        return isUA;
    }

    public boolean shouldSetProvidersConsent() {
        return shouldSetProvidersConsent;
    }

    public boolean tagForChildDirectedTreatment() {
        return tagForChildDirectedTreatment;
    }
}
