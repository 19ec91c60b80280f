/*
 * Fetches the dynamic-mode configuration for one ad unit through the provider and stores it in the
 * provider's rewarded or interstitial slot, chosen by ad type. It then passes the configuration to
 * the callback.
 */
package com.caltavia.ttplugins.adproviders

import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdProvider
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType

class AdUnitConfigFetcher(
    private val adProvider: TTPAdProviderImpl,
    private val adUnitId: String,
    private val adType: TTPAdType,
    private val dynamicAdUnitsCallback: TTPAdProvider.DynamicAdUnitsCallback
) {
    suspend fun fetch() {
        val config = adProvider.fetchAdUnitConfig(adUnitId)
        // Any type other than REWARDED_ADS, banners included, is stored in the interstitial slot.
        if (adType == TTPAdType.REWARDED_ADS) {
            adProvider.rvAdUnitConfig = config
        } else {
            adProvider.interAdUnitConfig = config
        }
        dynamicAdUnitsCallback.onResult(config)
    }
}
