/*
 * Builds and sends one Amazon bid request for a banner-type slot and reports the result to the
 * caller's DTBAdCallback. The request is sized from the given MAX ad format and carries a privacy
 * target when consent data is supplied. Each call creates a fresh request, and nothing is kept
 * between calls.
 */
package com.caltavia.ttplugins.adsmanager.adtypeimpls.amazonAds

import android.content.Context
import android.util.Log

import com.amazon.aps.ads.model.ApsAdNetwork
import com.amazon.device.ads.DTBAdCallback
import com.amazon.device.ads.DTBAdNetworkInfo
import com.amazon.device.ads.DTBAdRequest
import com.amazon.device.ads.DTBAdSize
import com.applovin.mediation.MaxAdFormat
import com.applovin.sdk.AppLovinSdkUtils
import com.caltavia.ttplugins.core.common.TTPConsentData

class TTPAmazonBannerLoaderImpl {
    companion object {
        const val TAG = "TTPAmazonBannerLoaderImpl"
    }

    fun loadAd(
        context: Context,
        slotId: String,
        adFormat: MaxAdFormat,
        consentData: TTPConsentData?,
        callback: DTBAdCallback
    ) {
        Log.d(TAG, "loadAmazonAd slotId = $slotId")
        // The request dimensions come from the MAX format, so BANNER and LEADER give different
        // sizes for the same slot ID.
        val size: AppLovinSdkUtils.Size = adFormat.getSize()
        val dtbAdSize = DTBAdSize(size.width, size.height, slotId)
        val adLoader = DTBAdRequest(
            context,
            DTBAdNetworkInfo(ApsAdNetwork.MAX)
        )
        adLoader.setSizes(dtbAdSize)
        // With null consent data no privacy target is set. In a CCPA jurisdiction the value is
        // "1YN" with consent and "1YY" without, under the key us_privacy. Elsewhere it is "1--"
        // under aps_privacy.
        consentData?.let { consent ->
            val apsPrivacy = if (consent.isCcpaJurisdiction()) {
                if (consent.gotConsent()) "1YN" else "1YY"
            } else {
                "1--"
            }
            val privacyKey = if (consent.isCcpaJurisdiction()) "us_privacy" else "aps_privacy"
            adLoader.putCustomTarget(privacyKey, apsPrivacy)
            Log.d(TAG, "getAPSPrivacy : $apsPrivacy")
        }
        // The result arrives only through the callback; this method returns nothing.
        adLoader.loadAd(callback)
    }
}
