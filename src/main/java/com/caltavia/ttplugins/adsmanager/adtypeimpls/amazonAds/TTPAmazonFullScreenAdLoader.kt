/*
 * Prepares one Amazon video request for a full-screen slot. Construction picks the size from the
 * orientation setting in the global config and attaches a privacy target, and loadAd only sends
 * the request. Size and consent are therefore fixed when the instance is created.
 */
package com.caltavia.ttplugins.adsmanager.adtypeimpls.amazonAds

import android.content.Context
import android.util.Log

import com.amazon.aps.ads.model.ApsAdNetwork
import com.amazon.device.ads.DTBAdCallback
import com.amazon.device.ads.DTBAdNetworkInfo
import com.amazon.device.ads.DTBAdRequest
import com.amazon.device.ads.DTBAdSize
import com.caltavia.ttplugins.core.common.TTPConsentData

import org.json.JSONObject

class TTPAmazonFullScreenAdLoader(
    context: Context,
    amazonSlotId: String,
    private val mGlobalConfig: JSONObject?,
    consentData: TTPConsentData?,
) {

    companion object {
        const val TAG = "TTPAmazonFullScreenAdLoader"
    }

    /**
     * Declared above the init block so it already exists when init calls setConsent and setSizes.
     * Moving it below init would leave it uninitialized there.
     */
    private val adLoader = DTBAdRequest(
        context,
        DTBAdNetworkInfo(ApsAdNetwork.MAX)
    )

    init {
        val orientation = getOrientation()
        setConsent(consentData)
        adLoader.setSizes(DTBAdSize.DTBVideo(orientation.first, orientation.second, amazonSlotId))
    }

    /**
     * Only an orientation value of exactly "landscape" gives 480 by 320. A null config, a missing
     * key or any other value gives 320 by 480.
     */
    private fun getOrientation() =
        if (mGlobalConfig?.optString("orientation", "") == "landscape") 480 to 320 else 320 to 480

    /**
     * Uses the same mapping as the banner loader. There is no target when consent is null;
     * otherwise the CCPA flag picks both the value and the key.
     */
    private fun setConsent(consentData: TTPConsentData?) {
        consentData?.let { consent ->
            val apsPrivacy = if (consent.isCcpaJurisdiction()) {
                if (consent.gotConsent()) "1YN" else "1YY"
            } else {
                "1--"
            }
            val privacyKey = if (consent.isCcpaJurisdiction()) "us_privacy" else "aps_privacy"
            Log.d(TAG, "getAPSPrivacy:$apsPrivacy")
            adLoader.putCustomTarget(privacyKey, apsPrivacy)
        }
    }

    /**
     * Adds nothing to the request, so the size and privacy target are those set at construction.
     */
    fun loadAd(callback: DTBAdCallback) {
        adLoader.loadAd(callback)
    }
}
