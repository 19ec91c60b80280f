/*
 * Suspending wrapper that fetches the dynamic-mode configuration for its stored ad unit id;
 * FetchBothConfigsCoroutine uses it with the rewarded id.
 */
package com.caltavia.ttplugins.adproviders

import com.caltavia.ttplugins.core.floorAdjusted.TTPDynamicModeAdUnitConfiguration

class FetchRvConfigCoroutine(private val adProvider: TTPAdProviderImpl, private val adUnitIdForUsage: String) {
    suspend fun fetch(): TTPDynamicModeAdUnitConfiguration? = adProvider.fetchAdUnitConfig(adUnitIdForUsage)
}
