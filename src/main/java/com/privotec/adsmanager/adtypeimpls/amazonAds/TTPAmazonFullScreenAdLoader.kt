/*
 * Prepares one Amazon video bid request for a full-screen slot when it is constructed. Orientation
 * comes from the global config, and consent is applied to the request at that point. After that,
 * loadAd only sends the already configured request. The init block has to assign the request and
 * config before it reads them: setConsent and getOrientation both use those fields.
 */
package com.privotec.adsmanager.adtypeimpls.amazonAds

import android.util.Log

import com.amazon.device.ads.DTBAdCallback
import com.amazon.device.ads.DTBAdRequest
import com.amazon.device.ads.DTBAdSize
import com.privotec.ttplugins.ttpcore.common.TTPConsentData

import org.json.JSONObject

class TTPAmazonFullScreenAdLoader constructor(private val amazonSlotId: String, globalConfig: JSONObject?, consentData : TTPConsentData?) {
    /**
     * Assigned once in init and reused by every loadAd call, so consent and size are fixed at
     * construction.
     */
    val adLoader : DTBAdRequest

    fun loadAd(callback : DTBAdCallback){
        adLoader.loadAd(callback)
    }

    // Privacy string: CCPA opt-out flag depends on consent, otherwise "1--"
    private fun setConsent(consentData : TTPConsentData?) {
        consentData?.let {
            var TCF_3 = ""
            if(consentData.isCcpaJurisdiction) {
                TCF_3 = if(consentData.gotConsent())  "1YN"
                else  "1YY"
            }
            else {
                TCF_3 = "1--"
            }
            val ccpaPrivacyStr = if(consentData.isCcpaJurisdiction) "us_privacy" else "aps_privacy"
            Log.d(TAG, "getAPSPrivacy :$TCF_3")
            adLoader.putCustomTarget(TCF_3, ccpaPrivacyStr);

        }
    }
    

    /**
     * Declared without an initializer; init must set it before getOrientation reads it.
     */
    private val mGlobalConfig : JSONObject?
    
    init {
        adLoader = DTBAdRequest()
        mGlobalConfig = globalConfig

        val orientation = getOrientation()
        // Needs adLoader from the line above; both targeting and sizes are set before any loadAd.
        setConsent(consentData)
        adLoader.setSizes(DTBAdSize.DTBVideo(orientation.first, orientation.second, amazonSlotId))
    }

    /**
     * Example: orientation "landscape" gives 480x320. "Landscape", a missing key or a null config
     * gives 320x480, because the comparison is case-sensitive and a null string never equals it.
     */
    private fun getOrientation() : Pair<Int,Int> {
        if (mGlobalConfig?.optString("orientation", "")
                .equals("landscape", ignoreCase = false)
        )
        {
            return Pair(480,320)
        }
        return Pair(320,480)
    }

    companion object {
        const val TAG = "TTPAmazonFullScreenAdLoader"
    }
}
