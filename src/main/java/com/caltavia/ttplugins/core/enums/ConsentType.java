/*
 * Consent states keyed by upper-case labels; fromString matches ignoring case and toString returns
 * the label.
 */
package com.caltavia.ttplugins.core.enums;

public enum ConsentType {
    UA("UA"), NPA("NPA"), PA("PA"), NE("NE"), UNKNOWN("UNKNOWN");

    private String mText;

    private ConsentType(final String text) {
        this.mText = text;
    }

    public static ConsentType fromString(String text) {
        if (text != null) {
            for (ConsentType b : ConsentType.values()) {
                if (text.equalsIgnoreCase(b.mText)) {
                    return b;
                }
            }
        }
        // Null or unmatched text falls back to UNKNOWN, so "npa" gives NPA and "xyz" gives
        // UNKNOWN.
        return UNKNOWN;
    }

    @Override
    public String toString() {
        return mText;
    }
}
