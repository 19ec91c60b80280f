package com.caltavia.ttplugins.privacysettings.consent;

/**
 * Base class holding the consent instance
 */
public abstract class BaseConsent {
    /**
     * Shared log tag for the consent classes.
     */
    static final String TAG = "TTPConsent";
    public final TTPConsent consent;

    public BaseConsent(final TTPConsent consent) {
        this.consent = consent;
    }
}
