/*
 * Builds an AdMob ad request that carries a single privacy extra only when the consent data says
 * consent was not given.
 */
package com.caltavia.ttplugins.adsmanager

import android.os.Bundle
import android.util.Log
import com.caltavia.ttplugins.core.common.TTPConsentData
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdRequest

class TTPAdmobRequestHandler {

    fun createAdRequestWithExtras(consentData: TTPConsentData): AdRequest {
        val adRequestBuilder = AdRequest.Builder()
        var extras: Bundle? = null
        // CCPA users get the "rdp" key and all others get "npa"; the key is set to "1" only on the
        // no-consent path.
        var consentValue = if (consentData.isCcpaJurisdiction()) "rdp" else "npa"
        if (!consentData.gotConsent()) {
            extras = Bundle()
            Log.v(TAG, "addExtrasToRequest $consentValue - 1")
            extras.putString(consentValue, "1")
        }
        // When consent was given, extras stays null and the request is built without a network
        // extras bundle.
        if (extras != null) {
            adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
        }
        return adRequestBuilder.build()
    }

    companion object {
        private const val TAG = "TTPAdmobRequestHandler"
    }
}
