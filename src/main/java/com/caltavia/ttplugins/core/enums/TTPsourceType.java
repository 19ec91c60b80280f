/*
 * Names each kind of full-screen display and maps it to and from a text form, which toString emits
 * and fromString parses back.
 */
package com.caltavia.ttplugins.core.enums;

/**
 * Source type to show full screen ads - RV, Inter, Rateus screen, OpenAds, Social Bar..
 */
public enum TTPsourceType {
    TTP_NONE                            ("none"),
    TTP_INTERSTITIAL                    ("interstitial"),
    TTP_STAND                           ("stand"),
    TTP_RV                              ("rewardedVideo"),
    TTP_RATEUS                          ("rateus"),
    /**
     * Its text is "social", so fromString("social") yields this constant.
     */
    TTP_GPG_SIGNIN                      ("social"),
    TTP_OPENADS                         ("openAds"),
    TTP_LOADING_SCREEN                  ("loadingScreen"),
    TTP_REWARDED_INTERSTITIAL           ("rewardedInterstitial"),
    TTP_REWARDED_INTERSTITIAL_POPUP     ("rewardedInterstitialPopup"),
    TTP_NATIVE_CAMPAIGN                 ("nativeCampaignPopup"),
    TTP_UMP                             ("umpConsentForm");

    /**
     * Compares text with each constant's text ignoring case, so "RewardedVideo" gives TTP_RV; null
     * or unknown text gives TTP_NONE rather than an exception.
     */
    public static TTPsourceType fromString(String text) {
        if (text != null) {
            for (TTPsourceType b : TTPsourceType.values()) {
                if (text.equalsIgnoreCase(b.mText)) {
                    return b;
                }
            }
        }
        return TTP_NONE;
    }
    @Override public String toString() {
        return this.mText;
    }

    private final String mText;
    TTPsourceType(String text) {
        this.mText = text;
    }
}
