/*
 * Stateless helpers for analytics events. They map ad types and precision codes to label strings,
 * build mediation metadata parameters, and cap revenue values at 0.5.
 */
package com.caltavia.ttplugins.adproviders

import android.util.Log
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAd
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType
import org.json.JSONException
import org.json.JSONObject

object TTPAdProviderUtils {
    const val TAG = "TTPAdProvidersUtils"

    /**
     * The labels do not always match the enum names: INTERSTITIALS becomes "INTERSTITIAL",
     * REWARDED_ADS becomes "REWARDED_VIDEO", and any other type becomes "NA".
     */
    fun adShowAdType(adType: TTPAdType): String {
        return when (adType) {
            TTPAdType.BANNERS -> "BANNERS"
            TTPAdType.INTERSTITIALS -> "INTERSTITIAL"
            TTPAdType.REWARDED_ADS -> "REWARDED_VIDEO"
            TTPAdType.APP_OPEN -> "APP_OPEN"
            else -> "NA"
        }
    }

    /**
     * Only codes 1 to 3 have names; zero, negative values and anything above 3 give "UNKNOWN".
     */
    fun convertPrecisionType(precisionType: Int): String {
        return when (precisionType) {
            1 -> "ESTIMATED"
            2 -> "PUBLISHER_PROVIDED"
            3 -> "PRECISE"
            else -> "UNKNOWN"
        }
    }

    /**
     * A null ad, or a null field on it, writes "NA" for that key. If a JSONException occurs, the
     * error is logged and the object is returned with only the keys added before the failure.
     */
    fun createParamsForEvent(ad: TTPAd?): JSONObject {
        val params = JSONObject()
        try {
            params.put(
                "mediation_instance_id",
                ad?.adSourceInstanceId ?: "NA"
            )
            params.put(
                "mediation_group_name",
                ad?.mediationGroupName ?: "NA"
            )
            params.put("mediation_ab_test", ad?.mediationAbTestName ?: "NA")
            params.put("mediation_ab_variant", ad?.abTestVariantName ?: "NA")
        } catch (ex: JSONException) {
            Log.e(
                TAG,
                "failed to create createParamsForEventFromResponse. exception -$ex"
            )
            ex.printStackTrace()
        }

        return params
    }

    fun getNormalizedRevenueValue(rawRevenue: Float): Float {
        // For example, 0.7 becomes 0.5 while 0.3 is unchanged; negative values and NaN pass
        // through as they are, because the comparison is false for them.
        return if (rawRevenue > 0.5f) 0.5f else rawRevenue
    }

    fun getNormalizedRevenueValueFromMicros(micros: Long): Float {
        // Divides by one million before capping, so 250000 micros gives 0.25 and 2000000 micros
        // gives 2.0, which is capped to 0.5.
        val value = micros / 1000000f
        return getNormalizedRevenueValue(value)
    }
}
