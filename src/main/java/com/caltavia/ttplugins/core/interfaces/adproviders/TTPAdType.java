/*
 * Four ad formats: banners, interstitials, rewarded ads and app-open ads.
 */
package com.caltavia.ttplugins.core.interfaces.adproviders;

public enum TTPAdType {
    BANNERS,
    INTERSTITIALS,
    REWARDED_ADS,
    APP_OPEN
}
