/*
 * Builds and sends one Amazon ad bid request sized for a MAX banner-type format. It attaches a US
 * privacy string derived from consent first. The request is created fresh on every call and is not
 * kept, so results arrive only through the supplied callback.
 */
package com.privotec.adsmanager.adtypeimpls.amazonAds

import android.util.Log

import com.amazon.device.ads.DTBAdCallback
import com.amazon.device.ads.DTBAdRequest
import com.amazon.device.ads.DTBAdSize
import com.applovin.mediation.MaxAdFormat
import com.privotec.ttplugins.ttpcore.common.TTPConsentData

class TTPAmazonBannerLoaderImpl {
    fun loadAd(slotId : String, adFormat: MaxAdFormat, consentData: TTPConsentData?, callback : DTBAdCallback) {
        Log.d(TAG, "loadAmazonAd slotId = $slotId")
        // Width and height come straight from the MAX format's size, and the slot id is tied into
        // the same size object.
        val amazonAdSize = DTBAdSize(adFormat.getSize().getWidth(), adFormat.getSize().getHeight(), slotId)
        val adLoader = DTBAdRequest()
        adLoader.setSizes(amazonAdSize)
        // Privacy string: CCPA opt-out flag depends on consent, otherwise "1--"
        consentData?.let {
            var TCF_3 = ""
            if(it.isCcpaJurisdiction) {
                TCF_3 = if(it.gotConsent())  "1YN"
                else  "1YY"
            }
            else {
                TCF_3 = "1--"
            }

            // The CCPA flag also decides the name paired with the string: "us_privacy" inside the
            // jurisdiction, "aps_privacy" outside it.
            adLoader.putCustomTarget(TCF_3, if(consentData.isCcpaJurisdiction) "us_privacy" else "aps_privacy")
            Log.d(TAG, "getAPSPrivacy : $TCF_3")
        }

        // Targeting is added before this call; with null consent data no privacy entry is attached
        // at all.
        adLoader.loadAd(callback)
    }

    companion object {
        const val TAG = "TTPAmazonBannerLoaderImpl"
    }
}
