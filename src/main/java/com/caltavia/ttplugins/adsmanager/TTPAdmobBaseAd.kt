/*
 * Wraps an AppLovin MAX ad result into the plugin's ad interface so that subclasses can report
 * revenue, network and waterfall data. The privacy, attribution and app-info services are read
 * from the service map once, at construction. A subclass loads a MaxAd and then calls into this
 * class. createILRDData builds the capped revenue record, extractAdNetwork gives the network name,
 * sendAdLoadedBreadcrumb writes a log line, and mintegralROASDataPostback reports revenue to
 * Mintegral. maxWaterfall, mAdNetwork and the request id stay at their defaults until a subclass
 * or caller assigns them.
 */
package com.caltavia.ttplugins.adsmanager

import android.content.Context
import android.util.Log
import android.util.Pair
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdWaterfallInfo
import com.caltavia.ttplugins.adsmanager.TTPAdsManagerImpl.Companion.DEFAULT_NETWORK
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.common.TTPAppInfo
import com.caltavia.ttplugins.core.common.TTPBreadCrumbs
import com.caltavia.ttplugins.core.common.TTPConsentData
import com.caltavia.ttplugins.core.common.TTPUtils
import com.caltavia.ttplugins.core.interfaces.AppsFlyer
import com.caltavia.ttplugins.core.interfaces.PrivacySettings
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAd
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPILRDData
import com.mbridge.msdk.out.reveue.MBridgeRevenueManager
import com.mbridge.msdk.out.reveue.MBridgeRevenueParamsEntityForMax

abstract class TTPAdmobBaseAd(serviceMap: TTPServiceManager.ServiceMap) : TTPAd {
    /**
     * Stays null until a subclass assigns it, and while it is null getAdapterResponseInfo returns
     * an empty list.
     */
    protected var maxWaterfall: MaxAdWaterfallInfo? = null
    /**
     * Null until setAdRequestId is called, so getAdRequestId can return null before that.
     */
    private var adRequestId: String? = null
    /**
     * Optional service: when it is absent, getConsentData builds its consent data from an empty
     * map.
     */
    private val mPrivacySettings: PrivacySettings? =
        serviceMap.getService(PrivacySettings::class.java)
    /**
     * Optional service: when it is absent, the Mintegral postback uses the "AppsFlyer" label with
     * a null id.
     */
    private val mAppsFlyer: AppsFlyer? =
        serviceMap.getService(AppsFlyer::class.java)
    /**
     * Declared non-null, because mintegralROASDataPostback takes its Context from this service's
     * activity.
     */
    protected val mAppInfo: TTPAppInfo =
        serviceMap.getService(TTPAppInfo::class.java)
    /**
     * Starts at DEFAULT_NETWORK ("max-unknown") and is returned unchanged by getAdNetwork until
     * something assigns it.
     */
    var mAdNetwork: String = DEFAULT_NETWORK
        set(value) {
            field = value
        }
        get() = field
    // Caps the reported revenue at 15
    private fun getNormalizedRevenueValue(rawRevenue: Float): Float {
        // For example, 22.5 becomes 15.0 and 3.2 stays 3.2; every value at or below 15, negatives
        // included, passes through.
        return if (rawRevenue > 15.0f) 15.0f else rawRevenue
    }

    /**
     * Open so that a subclass can log under its own tag; the logging in mintegralROASDataPostback
     * uses this getter.
     */
    open val tag: String get() {
        return TAG
    }
    /**
     * Converts the Double revenue to Float and caps it, fixes the currency to "USD" and replaces a
     * missing precision or creative id with "NA". It then attaches the network placement and the
     * placement.
     */
    fun createILRDData(ad: MaxAd): TTPILRDData {
        val revenue = getNormalizedRevenueValue(ad.getRevenue().toFloat())
        val precision = ad.getRevenuePrecision()?: "NA"
        val creativeId = ad.getCreativeId()?: "NA"
        val ilrdData = TTPILRDData(revenue,
            "USD", precision, creativeId)
        ilrdData.setAdditionalILRDData(ad.getNetworkPlacement(), ad.getPlacement())
        return ilrdData
    }

    protected fun extractAdNetwork(ad: MaxAd): String {
        // A null network name falls back to DEFAULT_NETWORK before TTPUtils converts it.
        var network = ad.getNetworkName()?: DEFAULT_NETWORK
        return TTPUtils.convertMaxMedName(network)
    }

    override fun getAbTestVariantName(): String {
        return "NA"
    }

    override fun getAdNetwork(): String {
        return mAdNetwork
    }

    override fun getAdRequestId(): String? {
        return adRequestId
    }

    override fun getAdSourceInstanceId(): String {
        return "NA"
    }

    /**
     * Reads the waterfall's network responses in order, one pair per response, and treats a null
     * response list as empty.
     */
    override fun getAdapterResponseInfo(): MutableList<Pair<String, Long>> {
        // Pairs of (adapter class name, latency)
        val adapters: MutableList<Pair<String, Long>> = mutableListOf()
        maxWaterfall?.let {
            for (item in it.getNetworkResponses() ?: emptyList()) {
                adapters.add(Pair(item.getMediatedNetwork().getAdapterClassName(), item.getLatencyMillis()))
            }
        }
        return adapters
    }

    fun getConsentData(): TTPConsentData {
        // When no PrivacySettings service exists, TTPConsentData receives an empty map.
        var map: HashMap<String, Any> = mPrivacySettings?.getPrivacyMap() ?: HashMap()
        return TTPConsentData(map)
    }

    override fun getMediationAbTestName(): String {
        return "NA"
    }

    override fun getMediationGroupName(): String {
        return "NA"
    }

    protected fun mintegralROASDataPostback(ad: MaxAd) {
        Log.d(tag,"mintegralROASDataPostback:")

        // The label is "Adjust" only when the attribution service reports Adjust as included;
        // otherwise it is "AppsFlyer", including when the service is missing.
        val attributionPlatformString =
            if (mAppsFlyer?.isAdjustIncluded() == true) "Adjust" else "AppsFlyer"
        val attributionPlatformId: String? = mAppsFlyer?.getAppsflyerId()

        Log.d(
            tag, "mintegralROASDataPostback: adUnitId=" + ad.getAdUnitId() +
                    " attributionPlatformString=" + attributionPlatformString +
                    ", attributionPlatformId=" + attributionPlatformId
        )

        val entity = MBridgeRevenueParamsEntityForMax(
            attributionPlatformString,
            attributionPlatformId
        )
        // The ad and its waterfall are passed as their toString text.
        entity.setMaxAdInfo(ad.toString(), ad.getWaterfall().toString())
        entity.setMaxRevenueInfo(ad.getRevenuePrecision(), ad.getRevenue())
        Log.d(
            tag, "mintegralROASDataPostback: precisionType=" + ad.getRevenuePrecision() +
                    ", revenue=" + ad.getRevenue() + ", waterfall=" + ad.getWaterfall()
        )
        // The activity from the app info service is the Context handed to the tracking call.
        MBridgeRevenueManager.track(mAppInfo.getActivity() as Context, entity)
    }


    /**
     * Null ad fields appear as the text "null" in the breadcrumb, because the string templates
     * render them that way.
     */
    protected fun sendAdLoadedBreadcrumb(ad: MaxAd, adType: String) {
        TTPBreadCrumbs.writeBreadCrumb("Ad Loaded: adType=$adType, adUnitId=${ad.getAdUnitId()}, " +
                "network=${ad.getNetworkName()}, networkPlacement=${ad.getNetworkPlacement()}, " +
                "creativeId=${ad.getCreativeId()}, revenue=${ad.getRevenue()}, " +
                "precision=${ad.getRevenuePrecision()}")
    }

    override fun setAdRequestId(adRequestId: String) {
        this.adRequestId = adRequestId
    }

    companion object {
        private const val TAG = "TTPAdmobBaseAd"
    }
}
