/*
 * Looks up an ad unit's floor asynchronously; the callback may receive null.
 */
package com.caltavia.ttplugins.core.floorAdjusted

interface TTPDynamicModeCoordinator {
    fun getFloorForAdUnit(adUnitKey: String, callback: (Double?) -> Unit)
}
