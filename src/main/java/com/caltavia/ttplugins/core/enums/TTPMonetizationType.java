/*
 * Ad formats with camelCase labels; fromString matches a label ignoring case and toString returns
 * it.
 */
package com.caltavia.ttplugins.core.enums;

public enum TTPMonetizationType {
    TTP_NONE("none"), TTP_INTERSTITIAL("interstitial"), TTP_RV("rewardedVideo"), TTP_BANNERS("banners"), TTP_OPEN_ADS("openAds");

    private final String mText;

    private TTPMonetizationType(final String text) {
        this.mText = text;
    }

    public static TTPMonetizationType fromString(String text) {
        if (text != null) {
            for (TTPMonetizationType b : TTPMonetizationType.values()) {
                if (text.equalsIgnoreCase(b.mText)) {
                    return b;
                }
            }
        }
        // Null or unmatched text gives TTP_NONE; "REWARDEDVIDEO" gives TTP_RV since case is
        // ignored, but "rv" gives TTP_NONE.
        return TTP_NONE;
    }

    @Override
    public String toString() {
        return mText;
    }
}
