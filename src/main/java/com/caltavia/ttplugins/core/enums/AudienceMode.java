/*
 * Audience categories with hyphenated text labels; toString gives the label and fromString matches
 * it ignoring case.
 */
package com.caltavia.ttplugins.core.enums;

public enum AudienceMode {
    NON_CHILDREN("non-children"), CHILDREN("children"), MIXED_NON_CHILDREN("mixed-non-children"), MIXED_CHILDREN("mixed-children"), MIXED_UNKNOWN("mixed") ;

    private final String mText;

    private AudienceMode(final String text) {
        this.mText = text;
    }

    public static AudienceMode fromString(String text) {
        if (text != null) {
            for (AudienceMode b : AudienceMode.values()) {
                if (text.equalsIgnoreCase(b.mText)) {
                    return b;
                }
            }
        }
        // Null or unmatched text returns null, not a default; "Mixed" gives MIXED_UNKNOWN.
        return null;
    }

    @Override
    public String toString() {
        return mText;
    }
}
