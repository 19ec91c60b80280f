/*
 * Defines what an ad provider gives the rest of the plugin: a provider for each ad format, the ad
 * history collector, and the dynamic-mode unit configurations for interstitial and rewarded ads.
 * It also sets the caching policy and takes a mediation listener. It builds floor-adjusted and
 * dynamic coordinators from one TTPFloorAdjustedConfiguration, looks up dynamic units through a
 * callback, and takes remote config parameters.
 */
package com.caltavia.ttplugins.core.interfaces.adproviders;

import com.caltavia.ttplugins.core.floorAdjusted.TTPAdHistoryCollector;
import com.caltavia.ttplugins.core.floorAdjusted.TTPDynamicModeAdUnitConfiguration;
import com.caltavia.ttplugins.core.floorAdjusted.TTPDynamicModeCoordinator;
import com.caltavia.ttplugins.core.floorAdjusted.TTPFloorAdjustedConfiguration;
import com.caltavia.ttplugins.core.floorAdjusted.TTPFloorAdjustedCoordinator;

import org.json.JSONObject;

public interface TTPAdProvider {

    /**
     * Gets the answer of fetchDynamicAdUnits. The tests expect a configuration with an empty unit
     * list and no no-floor unit, not null, when the algorithm script cannot run.
     */
    interface DynamicAdUnitsCallback {
        void onResult(TTPDynamicModeAdUnitConfiguration configuration);
    }

    TTPInterstitialsProvider getInterstitialAdsProvider();

    TTPRewardedAdsProvider getRewardedAdsProvider();

    TTPAppOpenProvider getAppOpenProvider();

    TTPBannersAdProvider getBannersAdProvider();

    TTPAdHistoryCollector getCollector();

    TTPDynamicModeAdUnitConfiguration getInterAdUnitConfig();

    TTPDynamicModeAdUnitConfiguration getRvAdUnitConfig();

    boolean shouldCacheOnShow();

    boolean canCacheWithoutInternet();

    void register(TTPMediationListener mediationListener);

    TTPDynamicModeCoordinator makeDynamicCoordinator(TTPFloorAdjustedConfiguration configuration);

    TTPFloorAdjustedCoordinator makeIterator(TTPFloorAdjustedConfiguration configuration);

    void fetchDynamicAdUnits(TTPAdType adType, String algorithmPath, DynamicAdUnitsCallback callback);

    void onRemoteConfigReady(JSONObject parameters);

    boolean isMediationInitiated();
}
