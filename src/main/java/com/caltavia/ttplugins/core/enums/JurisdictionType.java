/*
 * Jurisdictions keyed by upper-case labels; fromString matches ignoring case and toString returns
 * the label.
 */
package com.caltavia.ttplugins.core.enums;

public enum JurisdictionType {
    GDPR("GDPR"), CCPA("CCPA"), NONE("NONE");

    private String mText;

    private JurisdictionType(final String text) {
        this.mText = text;
    }

    public static JurisdictionType fromString(String text) {
        if (text != null) {
            for (JurisdictionType b : JurisdictionType.values()) {
                if (text.equalsIgnoreCase(b.mText)) {
                    return b;
                }
            }
        }
        // Null or unmatched text defaults to GDPR, not NONE, so "ccpa" gives CCPA and "xyz" gives
        // GDPR.
        return GDPR;
    }

    @Override
    public String toString() {
        return mText;
    }
}
