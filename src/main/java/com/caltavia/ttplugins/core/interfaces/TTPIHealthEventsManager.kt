/*
 * Declares only setters that feed a health events manager with session state: a mid-session config
 * flag, inter and RV waterfalls, per-format ad keys, a pop-up manager config and clok timeout
 * status.
 */
package com.caltavia.ttplugins.core.interfaces

import org.json.JSONObject

interface TTPIHealthEventsManager {
    fun setHasMidSessionConfig(hasMidSessionConfig: Boolean)
    fun setInterWaterfall(waterfall: List<String>)
    fun setRVWaterfall(waterfall: List<String>)
    fun setInterKey(key: String)
    fun setRvKey(key: String)
    fun setBannersKey(key: String)
    fun setAppOpenKey(key: String)
    fun setPopUpMgrConfig(config: JSONObject)
    fun setClokTimeoutReached(clokTimeoutReached: Boolean)
    fun setClokRemoteConfigReceived(clokRemoteConfigReceived: String?)
}
