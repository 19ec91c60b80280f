/*
 * Holds shared string keys grouped into nested classes: client id and global config keys at the
 * top, then provider names, ad type labels and analytics parameter names. Every member is a static
 * final String literal, so Java inlines each value into the classes that use it. Changing a value
 * therefore needs those callers recompiled as well.
 */
package com.caltavia.ttplugins.core.enums;

public class TTPConstants {
    public static final String DEFAULT_LOCATION = "default";
    /**
     * The two client id keys differ only by the word Analytics in their values; swapping them
     * reads or writes a different entry.
     */
    public static final String TTPSDK_CLIENT_ID = "ttAnalyticsClientId";
    public static final String TTP_CLIENT_ID = "ttClientId";
    public static final String TTP_CLIENT_ID_USER_PROPERTY_NAME = "progress_id";

    /**
     * Global configuration key names; the portrait and landscape constants below are candidate
     * values rather than keys.
     */
    public static final String TTP_GLOBAL_CONFIG_STORE = "store";
    public static final String TTP_GLOBAL_CONFIG_DISABLE_ADS = "disableAds";
    public static final String TTP_GLOBAL_CONFIG_ORIENTATION = "orientation";

    public static final String TTP_GLOBAL_CONFIG_ORIENTATION_PORTRAIT = "portrait";
    public static final String TTP_GLOBAL_CONFIG_ORIENTATION_LANDSCAPE = "landscape";

    /**
     * Lower-case provider identifiers; the admob- and max- groups prefix a network name with one
     * of the two mediation kinds, while the bare names carry no prefix.
     */
    public static class Providers
    {
        public static final String FACEBOOK = "facebook";

        public static final String ADMOB_MED_ADCOLONY = "admob-adcolony";
        public static final String ADMOB_MED_APPLOVIN = "admob-applovin";
        public static final String ADMOB_MED_BIGO_ADS = "admob-bigo";
        public static final String ADMOB_MED_CHARTBOOST = "admob-chartboost";
        public static final String ADMOB_MED_CUSTOM_ADAPTER = "admob-custom-adapter";
        public static final String ADMOB_MED_FACEBOOK = "admob-facebook";
        /**
         * The value is admob-dtexchange, so string comparisons see that word, not the one in the
         * field name.
         */
        public static final String ADMOB_MED_FYBER = "admob-dtexchange";
        /**
         * Differs from ADMOB_HOUSE_ADS only in the case of its first letter, so equals treats the
         * two as different strings while equalsIgnoreCase does not.
         */
        public static final String ADMOB_MED_HOUSE_ADS = "mediated house ads";
        public static final String ADMOB_MED_INMOBI = "admob-inmobi";
        public static final String ADMOB_MED_IRONSOURCE = "admob-ironsource";
        public static final String ADMOB_MED_LOCAL_CROSS_PROMO = "admob-localcrosspromo";
        public static final String ADMOB_MED_MINTEGRAL = "admob-mintegral";
        public static final String ADMOB_MED_MOLOCO = "admob-moloco";
        public static final String ADMOB_MED_MOPUB = "admob-mopub";
        public static final String ADMOB_MED_OGURY = "admob-ogury";
        public static final String ADMOB_MED_TIKTOK = "admob-tiktok";
        public static final String ADMOB_MED_UNITYADS = "admob-unityads";
        public static final String ADMOB_MED_VUNGLE = "admob-vungle";
        public static final String ADMOB_MED_YANDEX = "admob-yandex";

        public static final String ADMOB = "admob";
        /**
         * A fully qualified class name rather than a short key like its neighbours.
         */
        public static final String ADMOB_MEDIATION_CLASSNAME_IRONSOURCE = "com.google.ads.mediation.ironsource.IronSourceAdapter";
        public static final String ADMOB_RV = "admob-rv";
        public static final String ADMOB_HOUSE_ADS = "Mediated house ads";
        public static final String APPLOVIN = "applovin";
        public static final String APPLOVIN_RV = "applovin-rv";
        public static final String MOPUB = "mopub";
        public static final String MOPUB_RV = "mopub-rv";
        public static final String UNITY = "unity";
        public static final String UNITYADS = "unity-ads";
        public static final String IRON_SOURCE = "ironsource";
        public static final String AMAZON = "amazon";
        public static final String ADCOLONY = "adcolony";
        public static final String VUNGLE = "vungle";
        /**
         * VUNGLE2 and the MINTEGRAL variants each hold a different string, so matching every
         * spelling means checking every variant.
         */
        public static final String VUNGLE2 = "liftoff";
        public static final String INMOBI = "inmobi";
        public static final String MOLOCO = "moloco";
        public static final String MINTEGRAL = "mtgtoadmob";
        public static final String MINTEGRAL2 = "mintegral";
        public static final String MINTEGRAL3 = "mbrg.adapter.custom";
        public static final String FYBER = "fyber";
        public static final String BIGO_ADS = "bigo";
        public static final String PANGLE = "pangle";
        public static final String PUBMATIC = "pubmatic";
        public static final String OGURY = "ogury";
        public static final String GOOGLE = "google";
        public static final String TIKTOK = "tiktok";
        public static final String YANDEX = "yandex";
        public static final String CHARTBOOST = "chartboost";
        public static final String YSO = "yso";
        /**
         * DTEXCHANGE has a space and DTEXCHANGE_2 does not; machine, exchange and manager below
         * are single words, so a substring test on them matches any name containing that word.
         */
        public static final String DTEXCHANGE = "dt exchange";
        public static final String DTEXCHANGE_2 = "dtexchange";
        public static final String BID_MACHINE = "machine";
        public static final String DT_EXCHANGE = "exchange";
        public static final String GOOGLE_AD_MANAGER = "manager";

        public static final String MAX_MED_ADMOB = "max-admob";
        public static final String MAX_MED_AMAZON = "max-amazon";
        public static final String MAX_MED_APPLOVIN = "max-applovin";
        public static final String MAX_MED_BIDMACHINE = "max-bidmachine";
        public static final String MAX_MED_BIGO = "max-bigo";
        public static final String MAX_MED_DTEXCHANGE = "max-dtexchange";
        public static final String MAX_MED_FACEBOOK = "max-facebook";
        public static final String MAX_MED_GOOGLE_AD_MANAGER = "max-googleadmanager";
        public static final String MAX_MED_MOLOCO = "max-moloco";
        public static final String MAX_MED_MINTEGRAL = "max-mintegral";
        public static final String MAX_MED_INMOBI = "max-inmobi";
        public static final String MAX_MED_IRONSOURCE = "max-ironsource";
        public static final String MAX_MED_TIKTOK = "max-tiktok";
        public static final String MAX_MED_UNITY = "max-unity";
        public static final String MAX_MED_VUNGLE = "max-vungle";
        public static final String MAX_MED_YANDEX = "max-yandex";
        public static final String MAX_MED_YSO = "max-yso";
        public static final String MAX_MED_UNKNOWN = "max-unknown";

        public static final String MAX_MED_PUBMATIC = "max-pubmatic";
    }

    /**
     * Ad type labels that differ from the TTPMonetizationType labels, rv here versus rewardedVideo
     * there, so the two sets are not interchangeable.
     */
    public static class AppsflyerConstant
    {
        public static final String AD_TYPE_RV = "rv";
        public static final String AD_TYPE_INTERSTITIAL = "interstitial";
        public static final String AD_TYPE_BANNERS = "banners";
    }

    /**
     * Analytics parameter names, all snake_case except SESSION_INDEX, whose value is camelCase
     * sessionIndex.
     */
    public static class FirebaseConstants
    {
        public static final String SESSION_INDEX = "sessionIndex" ;
        public static final String AD_SOURCE = "ad_source";
        public static final String AD_UNIT_NAME = "ad_unit_name" ;
        public static final String AD_PLATFORM = "ad_platform" ;
        public static final String VALUE = "value" ;
        public static final String CURRENCY = "currency" ;
        public static final String AD_FORMAT = "ad_format" ;
    }


}
