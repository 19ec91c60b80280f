/*
 * Holds the string keys under which analytics user properties are stored: per-format ad revenue
 * and show counts, purchase figures, install age, play time and the game's own level.
 */
package com.caltavia.ttplugins.core.enums;

/**
 * Analytics user properties names.
 */
public class TTPUserProperties {
    public static final String TTP_INTER_REV                    = "ttpInterRev";
    public static final String TTP_INTER_SHOWS                  = "ttpInterShows";
    public static final String TTP_RV_REV                       = "ttpRvRev";
    public static final String TTP_RV_SHOWS                     = "ttpRvShows";
    public static final String TTP_FIRST_PURCHASE_VALUE         = "ttpFirstPurchaseValue";
    public static final String TTP_IN_APP_PURCHASES             = "ttpInAppPurchases";
    public static final String TTP_DAYS_SINCE_INSTALL          = "ttpDaysSinceInstall";
    public static final String TTP_TOTAL_GAME_TIME              = "ttpTotalGameTime";
    public static final String TTP_IN_APP_REVENUE               = "ttpInAppRevenue";
    /**
     * Overall ad revenue, next to the per-format inter and rewarded-video revenue keys above.
     */
    public static final String TTP_AD_REV                       = "ttpAdRev";
    /**
     * Unlike the keys above, this value has no ttp prefix.
     */
    public static final String TTP_AD_ECPM                      = "adECPM";
    //application user properties
    public static final String TTP_USER_LEVEL              = "userLevel";
}
