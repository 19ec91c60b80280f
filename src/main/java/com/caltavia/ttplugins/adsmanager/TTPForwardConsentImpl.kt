/*
 * Passes the user's consent choice on to the ad SDKs. setConsent picks at most one path. CCPA
 * users go to AppLovin's do-not-sell flag and to Facebook's data processing options. Other users
 * reach AppLovin's user-consent flag only when the consent data says provider consent should be
 * set; if neither condition holds, no SDK setting changes. The services are read from the service
 * map once, at construction.
 */
package com.caltavia.ttplugins.adsmanager

import android.content.Context
import android.util.Log
import com.applovin.sdk.AppLovinPrivacySettings
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.common.TTPAppInfo
import com.caltavia.ttplugins.core.common.TTPConsentData
import com.caltavia.ttplugins.core.interfaces.Analytics
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPForwardConsent
import com.facebook.ads.AdSettings

class TTPForwardConsentImpl(serviceMap: TTPServiceManager.ServiceMap) : TTPForwardConsent {
    private var mAnalytics: Analytics? = null
    private var mAppInfo: TTPAppInfo

    init {
        mAppInfo = serviceMap.getService(TTPAppInfo::class.java)
        mAnalytics = serviceMap.getService(Analytics::class.java)
    }


    override fun setConsent(context: Context, consentData: TTPConsentData) {
        Log.d(TAG, "setConsent::")
        // The CCPA check comes first, so a CCPA user never reaches the GDPR branch, even when
        // shouldSetProvidersConsent is true.
        if (consentData.isCcpaJurisdiction()) {
            setConsentCCPA(context, consentData.gotConsent())
        } else if (consentData.shouldSetProvidersConsent()) {
            setConsentGDPR(context, consentData.gotConsent(),
                consentData.isUA(),
                consentData.isInEU(), consentData.getVersion())
        }
    }

    private fun setConsentGDPR(
        context: Context,
        gotConsent: Boolean,
        isUA: Boolean,
        isInEU: Boolean,
        version: String?
    ) {
        Log.d(TAG, "setConsentGDPR:: ")
        setConsentApplovin(context, gotConsent, isUA, isInEU)

    }

    private fun setConsentApplovin(context: Context, gotConsent: Boolean, isUA: Boolean, isInEU: Boolean) {
        Log.d(TAG, "setConsentApplovin gotConsent " + (if(gotConsent) "YES" else "NO") + " isUA " + (if(isUA) "YES" else "NO"))
        // AppLovin's consent flag is set straight from gotConsent; isUA is used only in the log
        // line.
        AppLovinPrivacySettings.setHasUserConsent(gotConsent)
    }

    private fun setConsentCCPA(context: Context, gotConsent: Boolean) {
        Log.d(TAG, "setConsentCCPA:: ")
        setConsentApplovinCCPA(gotConsent)
        setConsentFacebookCCPA(gotConsent)
    }

    private fun setConsentApplovinCCPA(gotConsent: Boolean) {
        Log.d(TAG, "setConsentApplovinCCPA gotConsent " + if (gotConsent) "YES" else "NO")
        Log.d(TAG, "setConsentAppLovinCCPA:setDoNotSell " + if (gotConsent) "NO" else "YES")
        // The value is inverted: consent gives do-not-sell false, and refusal gives true.
        AppLovinPrivacySettings.setDoNotSell(!gotConsent)
    }

    private fun setConsentFacebookCCPA(gotConsent: Boolean) {
        Log.d(TAG, "setConsentFacebookCCPA gotConsent " + if (gotConsent) "YES" else "NO")
        Log.d(TAG, "setConsentFacebookCCPA setDataProcessingLDU " + if (gotConsent) "NO" else "YES")
        // With consent, an empty options array is set. Without consent, "LDU" is set with the two
        // numeric arguments as given.
        if(gotConsent) {
            AdSettings.setDataProcessingOptions(arrayOf<String>())
        } else {
            AdSettings.setDataProcessingOptions(arrayOf("LDU"), 1, 1000)
        }
    }

    companion object {
        private const val TAG: String = "TTPForwardConsent"
    }

}
