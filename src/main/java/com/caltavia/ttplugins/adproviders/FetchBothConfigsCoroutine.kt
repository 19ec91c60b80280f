/*
 * Fetches the interstitial and rewarded configurations concurrently in the caller's scope and
 * stores both on the provider. It then reports the floor ad units of both configurations as one
 * list.
 */
package com.caltavia.ttplugins.adproviders

import com.caltavia.ttplugins.core.floorAdjusted.TTPDynamicModeAdUnitConfiguration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

class FetchBothConfigsCoroutine(
    private val adProvider: TTPAdProviderImpl,
    private val interAdUnitIdForUsage: String,
    private val rvAdUnitIdForUsage: String,
    private val dynamicAdUnitsCallback: (List<Any?>) -> Unit,
) {
    suspend fun fetch(scope: CoroutineScope) {
        // Both async blocks are started before either is awaited, so the two fetches overlap
        // instead of running one after the other.
        val interDeferred: Deferred<TTPDynamicModeAdUnitConfiguration?> = scope.async { FetchInterConfigCoroutine(adProvider, interAdUnitIdForUsage).fetch() }
        val rvDeferred: Deferred<TTPDynamicModeAdUnitConfiguration?> = scope.async { FetchRvConfigCoroutine(adProvider, rvAdUnitIdForUsage).fetch() }
        // Wait for both to complete
        adProvider.interAdUnitConfig = interDeferred.await()
        // The interstitial slot is written as soon as its fetch completes; the rewarded slot is
        // written only after its own fetch also finishes.
        adProvider.rvAdUnitConfig = rvDeferred.await()
        // A null configuration adds nothing to the list, and interstitial units come first. For
        // example, two interstitial units and three rewarded units give five entries in that
        // order.
        val combinedList = (adProvider.interAdUnitConfig?.floorAdUnits ?: emptyList())
            .plus(adProvider.rvAdUnitConfig?.floorAdUnits ?: emptyList())
        dynamicAdUnitsCallback(combinedList)
    }
}
