/*
 * Builds the JSON request parameters for the floor-adjusted ad logic. At construction it looks up
 * the session, connectivity, app-info and game-time services, plus an optional geo service, from
 * the service map. It also sets up the country-to-tier tables and initializes a JS execution
 * manager with the configuration's algorithm path. Each call to buildRequestParams then combines
 * the current state of those services with the request history the caller passes in. The class is
 * abstract, so it is only used through a subclass.
 */
package com.caltavia.ttplugins.adproviders

import android.app.Activity
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.TTPSessionMgr
import com.caltavia.ttplugins.core.common.TTPAppInfo
import com.caltavia.ttplugins.core.common.TTPConnectivityManager
import com.caltavia.ttplugins.core.common.TTPGameTimeManager
import com.caltavia.ttplugins.core.common.TTPJsExecutionManager
import com.caltavia.ttplugins.core.common.TTPLocalStorage
import com.caltavia.ttplugins.core.floorAdjusted.TTPAdHistoryCollector
import com.caltavia.ttplugins.core.floorAdjusted.TTPFloorAdjustedConfiguration
import com.caltavia.ttplugins.core.interfaces.GeoService
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType
import org.json.JSONObject

abstract class BaseAdRequestBuilder(
    serviceMap: TTPServiceManager.ServiceMap,
    configuration: TTPFloorAdjustedConfiguration,
    val adsCollector: TTPAdHistoryCollector,
    val activity: Activity,
    initFlag: Int
) {

    val adType: TTPAdType = configuration.adType
    /**
     * Nullable, unlike the other services; without it the request carries an empty geo and tier
     * T4.
     */
    val geoService: GeoService? = serviceMap.getService(GeoService::class.java)
    val sessionMgr: TTPSessionMgr = serviceMap.getService(TTPSessionMgr::class.java)
    val connectivityManager: TTPConnectivityManager = serviceMap.getService(TTPConnectivityManager::class.java)
    val appInfo: TTPAppInfo = serviceMap.getService(TTPAppInfo::class.java)
    val gameTimeManager: TTPGameTimeManager = serviceMap.getService(TTPGameTimeManager::class.java)
    /**
     * Declared as var so the map can be replaced after construction; each build puts in whatever
     * map is current at that moment.
     */
    var adUnitEcpmMap: JSONObject = configuration.adUnitsEcpmMap
    val jsExecutionManager = TTPJsExecutionManager()
    val localStorage: TTPLocalStorage = TTPLocalStorage(activity)

    /**
     * The interstitial and rewarded tables hold the same lists at present, so a change to one tier
     * table alone makes the two ad types tier the same country differently.
     */
    val interTierGeoMap: Map<String, List<String>>
    val rewardedTierGeoMap: Map<String, List<String>>

    init {
        interTierGeoMap = mapOf(
            "T1" to listOf("US"),
            "T2" to listOf("AU", "TW", "KR", "MC", "CH", "CA", "GB", "BL", "JP", "MO", "SG", "HK", "NZ", "FO"),
            "T3" to listOf(
                "AT", "DK", "NO", "AE", "DE", "IS", "LU", "KW", "SE", "IE", "BE", "NL", "SJ", "CK",
                "QA", "FR", "GG", "SA", "IL", "JE", "GU", "FI", "VI", "EE", "PR"
            )
        )

        rewardedTierGeoMap = mapOf(
            "T1" to listOf("US"),
            "T2" to listOf("AU", "TW", "KR", "MC", "CH", "CA", "GB", "BL", "JP", "MO", "SG", "HK", "NZ", "FO"),
            "T3" to listOf(
                "AT", "DK", "NO", "AE", "DE", "IS", "LU", "KW", "SE", "IE", "BE", "NL", "SJ", "CK",
                "QA", "FR", "GG", "SA", "IL", "JE", "GU", "FI", "VI", "EE", "PR"
            )
        )

        // Runs once for each builder, after both tier maps are assigned.
        jsExecutionManager.initialize(activity, configuration.algorithmPath, initFlag)
    }

    fun buildRequestParams(requestHistory: JSONObject): JSONObject {
        // An empty string matches no tier list, so a missing geo service or a null geo resolves to
        // T4.
        val geoFromService = geoService?.getGeo() ?: ""

        // Geos not listed in any tier fall back to T4
        val tierMap = if (adType == TTPAdType.INTERSTITIALS) interTierGeoMap else rewardedTierGeoMap
        // Takes the first tier whose list contains the exact code. For example, "CA" gives T2,
        // "FR" gives T3, and "BR" or a lowercase "us" gives T4. The lists share no codes, so the
        // order in which entries are searched cannot change the result.
        val tierForGeo = tierMap.entries.find { it.value.contains(geoFromService) }?.key ?: "T4"

        return JSONObject().apply {
            put("isConnected", connectivityManager.isConnectedToTheInternet())
            put("sessionNumber", sessionMgr.sessionNumber)
            put("timestamp", System.currentTimeMillis())
            put("sessionElapsedTime", gameTimeManager.getTotalSessionTime())
            // A null version is sent as "N/A", so the key is always present.
            put("appVersion", appInfo.getAppVer() ?: "N/A")
            put("userGeo", geoFromService)
            put("userTierForGeo", tierForGeo)
            put("adUnitEcpmMap", adUnitEcpmMap)
            put("requestHistory", requestHistory)
            val time = localStorage.getLong("ttpLastStoredPurchaseDate_long", 0L)
            // A stored value of 0, which is also what a missing key returns, leaves
            // userLastPurchaseTimestamp out of the request entirely.
            if (time != 0L) {
                put("userLastPurchaseTimestamp", time)
            }
        }
    }
}
