/*
 * Builds the JSON payloads for ad events and reports paid impressions to AppsFlyer, the revenue
 * tracker and analytics. The services are looked up once, when the handler is built. The mutable
 * fields location and interstitialRvMode are read into every adShow payload, so callers must set
 * them before an impression is reported. handlePaidEvent is the main path. It reports to
 * AppsFlyer, adds up revenue, builds the adShow params and copies them for DeltaDNA, logs both
 * copies, adds ad_impression only under MAX, and ends with custom_ad_impression.
 */
package com.caltavia.ttplugins.adproviders

import android.util.Log

import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.TTPSessionMgr
import com.caltavia.ttplugins.core.enums.TTPMediationType
import com.caltavia.ttplugins.core.interfaces.Analytics
import com.caltavia.ttplugins.core.interfaces.AppsFlyer
import com.caltavia.ttplugins.core.interfaces.RevenueTracker
import com.caltavia.ttplugins.core.interfaces.TTPInterstitialRvMode
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAd
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdsManager
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPILRDData

import org.json.JSONException
import org.json.JSONObject

/**
 * Handles ad impression and paid event logging for ads.
 */
class AdImpressionHandler(serviceMap: TTPServiceManager.ServiceMap, val adType: TTPAdType) {

    // --- Dependencies ---
    val sessionMgr = serviceMap.getService(TTPSessionMgr::class.java)
    /**
     * Calls on analytics, appsFlyer and revenueTracker use ?., so each report is skipped when that
     * service is null; sessionMgr and adsManager are called directly.
     */
    val analytics = serviceMap.getService(Analytics::class.java)
    val appsFlyer = serviceMap.getService(AppsFlyer::class.java)
    val adsManager = serviceMap.getService(TTPAdsManager::class.java)
    /**
     * Copied into every adShow payload as "location"; it stays "default" until a caller sets it.
     */
    var location: String = "default"
    val revenueTracker = serviceMap.getService(RevenueTracker::class.java)

    /**
     * Only the two backfill modes add a GameAdTypeMode key; null or any other mode adds nothing.
     */
    var interstitialRvMode: TTPInterstitialRvMode? = null

    /**
     * Build analytics parameters for adShow events.
     */
    fun buildAdShowParams(ad: TTPAd?): JSONObject {
        // If a put throws, the catch returns this same object, holding whichever keys were added
        // before the failure.
        val params = TTPAdProviderUtils.createParamsForEvent(ad)
        return try {
            params.put("adType", TTPAdProviderUtils.adShowAdType(adType))
            // A null ad gives an empty adProvider string rather than a missing key.
            val network = ad?.adNetwork ?: ""
            params.put("adProvider", network)
            params.put("inHouse", 0)
            params.put("location", location)
            params.put("sessionIndex", sessionMgr.getSessionNumber())
            // Mark interstitials shown as rewarded video backfill
            if (interstitialRvMode == TTPInterstitialRvMode.TTP_INTER_RV_BACKFILL) {
                params.put("GameAdTypeMode", "RV_backfill")
            } else if (interstitialRvMode == TTPInterstitialRvMode.TTP_INTER_RV_BACKFILL_MAX_VALUE) {
                params.put("GameAdTypeMode", "RV_max_value")
            }
            params
        } catch (e: JSONException) {
            Log.e("TTPImpressionHandler", "failed to create params for adShow event. exception - $e")
            params
        }
    }

    /**
     * Payload for custom_ad_impression; on a JSONException it returns the keys put so far instead
     * of failing.
     */
    fun buildFirebaseImpressionParams(ad: TTPAd?, data: TTPILRDData?): JSONObject {
        val params = JSONObject()
        try {
            // Revenue and currency - use "NA" when revenue data is not available
            params.put("value", data?.revenue ?: "NA")
            params.put("currency", data?.currency ?: "NA")

            // Ad format based on ad type
            val adFormat = when (adType) {
                TTPAdType.BANNERS -> "Banner"
                TTPAdType.INTERSTITIALS -> "Interstitial"
                TTPAdType.REWARDED_ADS -> "RewardedVideo"
                TTPAdType.APP_OPEN -> "appopen"
                else -> "none"
            }
            params.put("ad_format", adFormat)

            // Ad platform from the ads manager
            val platform = adsManager.getAdPlatform()
            params.put("ad_platform", platform)

            // Ad source/network - fall back to the default network if ad not available
            val network = ad?.adNetwork ?: adsManager.getDefaultNetworkName()
            params.put("ad_source", network)

            // Ad unit name
            val adUnitName = ad?.maxAdUnitId() ?: "NA"
            params.put("ad_unit_name", adUnitName)
        } catch (e: JSONException) {
            Log.e("TTPImpressionHandler", "createFirebaseAdImpressionEvent: can't create event params")
            e.printStackTrace()
        }
        return params
    }

    /**
     * Flat ILRD payload; a null network falls back to the ads manager's default network name.
     */
    fun buildIlrdParams(ttpilrdData: TTPILRDData, network: String?): JSONObject {
        val params = JSONObject()
        return try {
            params.put("network", network ?: adsManager.getDefaultNetworkName())
            params.put("revenue", ttpilrdData.getRevenue())
            params.put("currency", ttpilrdData.getCurrency())
            params.put("precision", ttpilrdData.getPrecision())
            params.put("adUnitID", ttpilrdData.getAdUnitId())
            params
        } catch (e: JSONException) {
            Log.e("TTPImpressionHandler", "failed to create ILRD params. exception - $e")
            e.printStackTrace()
            params
        }
    }

    /**
     * Handles paid event/impression logic for ads.
     */
    fun handlePaidEvent(
        ad: TTPAd,
        ilrdData: TTPILRDData,
        adUnitId: String? = null,
        calculatedCpm: Double? = null,
        adUnitCpm: Double? = null
    ) {
        Log.d("TTPImpressionHandler", "request: paidEventHandler block called:adNetwork=" + ad.adNetwork + " mnAdType=" + adType)
        
        // Only an exact "max" platform string selects MAX; any other value, including another
        // casing, is treated as ADMOB, which decides ilrd_precision and ad_impression below.
        val mediatioinType = if (adsManager.getAdPlatform() == "max") TTPMediationType.MAX else TTPMediationType.ADMOB
        appsFlyer?.reportAdView(
            mediatioinType,
            when (adType) {
                TTPAdType.BANNERS -> "banners"
                TTPAdType.INTERSTITIALS -> "interstitial"
                TTPAdType.REWARDED_ADS -> "rv"
                TTPAdType.APP_OPEN -> "appopen"
                else -> "none"
            },
            ad.adNetwork,
            ilrdData
        )
        // Revenue is accumulated and tracked before any event is logged, so this still happens if
        // building params fails later.
        analytics?.accumulateRevenue(ilrdData.revenue)

        // Track ad revenue user properties
        revenueTracker?.trackAdUserProperties(adType, ilrdData.revenue)
        
        val params = buildAdShowParams(ad)
        // Round-tripping through toString makes an independent copy, taken before the ILRD fields
        // are added, so DeltaDNA receives the base adShow fields plus only the few puts made on
        // paidEventInfo below.
        val paidEventInfo = JSONObject(params.toString())

        // Add ILRD data to both events
        try {
            // Revenue goes under two keys, and currency is always "USD" whatever currency ilrdData
            // reports.
            params.put("ilrd_publisher_revenue", ilrdData.revenue)
            params.put("value", ilrdData.revenue)
            params.put("currency", "USD")
            params.put("creativeId", ilrdData.creativeIdentifier)
            // Firebase gets precision only under AdMob, while the DeltaDNA copy always gets it.
            if (mediatioinType == TTPMediationType.ADMOB) {
                params.put("ilrd_precision", ilrdData.precision)
            }
            params.put("adRequestId", ad.adRequestId ?: "NA")
            paidEventInfo.put("ilrd_precision", ilrdData.precision)
            paidEventInfo.put("value", ilrdData.revenue)
            paidEventInfo.put("currency", "USD")
            
            // Add ad unit and CPM fields if provided
            if (adUnitId != null && adUnitId.isNotEmpty()) {
                params.put("adUnitId", adUnitId)
                paidEventInfo.put("adUnitId", adUnitId)
            }
            // The CPM fields go only to the Firebase payload.
            if (calculatedCpm != null) {
                params.put("calculatedCPM", calculatedCpm.toDouble())
            }
            if (adUnitCpm != null) {
                params.put("adUnitCPM", adUnitCpm.toDouble())
            }
        } catch (e: JSONException) {
            Log.e("TTPImpressionHandler", "request: paidEventHandler: can't create paidEventInfo")
            e.printStackTrace()
        }
        // The same adShow name is logged twice with different targets, Firebase with the full
        // params and DeltaDNA with the slimmer copy.
        analytics?.logEvent(Analytics.ANALYTICS_TARGET_FIREBASE, "adShow", params, false)
        analytics?.logEvent(Analytics.ANALYTICS_TARGET_DELTA_DNA, "adShow", paidEventInfo, false)

        // Report the ad_impression event for MAX mediation
        if (mediatioinType == TTPMediationType.MAX ) {
            val eventParams = JSONObject()
            try {
                eventParams.put("value", ilrdData.revenue)
                eventParams.put("currency", "USD")
                eventParams.put("ad_platform", "AppLovin")
                eventParams.put("ad_source", ad.maxNetworkName() ?: "NA")
                eventParams.put("ad_unit_name", ad.maxAdUnitId() ?: "NA")
                eventParams.put("ad_format", ad.maxAdFormat() ?: "NA")
            } catch (e: JSONException) {
                Log.e("TTPImpressionHandler", "request: paidEventHandler: can't create paidEventInfo")
                e.printStackTrace()
            }
            analytics?.logEvent(Analytics.ANALYTICS_TARGET_FIREBASE, "ad_impression", eventParams, false)
        }

        // Log custom ad impression event
        analytics?.logEvent(
            Analytics.ANALYTICS_TARGET_FIREBASE,
            "custom_ad_impression",
            buildFirebaseImpressionParams(ad, ilrdData),
            false,
            true
        )
    }

    /**
     * Uses the adType argument, which shadows the handler's own adType property.
     */
    fun reportAdShowFailed(adType: TTPAdType, error: String?, adUnitId: String?) {
        try {
            val params = JSONObject()
            params.put("adType", TTPAdProviderUtils.adShowAdType(adType))
            // A null error is logged as "unknown error".
            val safeError = error ?: "unknown error"
            params.put("error", safeError)
            
            // Add optional fields if provided
            if (adUnitId != null && !adUnitId.isEmpty()) {
                params.put("adUnitId", adUnitId)
            }
            
            // Sits inside the try, so the event is not logged if building the params throws.
            analytics?.logEvent(Analytics.ANALYTICS_TARGET_FIREBASE, "adShowFailed", params, false, true)
        } catch (e: JSONException) {
            Log.e("TTPImpressionHandler", "failed to create adShowFailed. exception -$e")
            e.printStackTrace()
        }
    }
}
