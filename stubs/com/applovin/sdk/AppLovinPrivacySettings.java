// Stand-in for AppLovin SDK com.applovin.sdk.AppLovinPrivacySettings (called members only): keeps
// the consent and do-not-sell values it is given.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinPrivacySettings {
    private static Boolean hasUserConsent;
    private static Boolean doNotSell;

    public static void setHasUserConsent(boolean value) {
        hasUserConsent = value;
    }

    public static boolean hasUserConsent(Context context) {
        return Boolean.TRUE.equals(hasUserConsent);
    }

    public static void setDoNotSell(boolean value) {
        doNotSell = value;
    }

    public static boolean isDoNotSell(Context context) {
        return Boolean.TRUE.equals(doNotSell);
    }

    /**
     * Drops the flag; the SDK keeps it.
     */
    public static void setIsAgeRestrictedUser(boolean value, Context context) {
    }
}
