/*
 * Background job that posts the user's GDPR consent record to the privacy server and records the
 * outcome. The body carries ConsentManager's ids and store, the consent mode, the consent form
 * version and the form type. The mode is the live one, or the cached mode from storage when the
 * live type is UNKNOWN. A non-200 or null answer sets "failedServerData", which GdprResumeListener
 * checks to retry on the next new session. Either way, serverActionFinished is set and the consent
 * is told the server action is done.
 */
package com.caltavia.ttplugins.privacysettings.consent;

import android.util.Log;
import android.util.Pair;

import com.caltavia.ttplugins.core.common.TTPBreadCrumbs;
import com.caltavia.ttplugins.core.common.TTPUtils;
import com.caltavia.ttplugins.core.common.httpconnector.HttpConnector;
import com.caltavia.ttplugins.core.enums.ConsentType;
import com.caltavia.ttplugins.core.enums.JurisdictionType;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public final class GdprServerSender implements Runnable {
   public final ConsentManager gdprConsent;

   public GdprServerSender(ConsentManager gdprConsent) {
      this.gdprConsent = gdprConsent;
   }

   @Override
   public final void run() {
      try {
         JSONObject params = new JSONObject();
         HttpConnector connector = this.gdprConsent.httpConnectorFactory.createHttpConnector();
         // userId is left out of the body when no TTID is known yet.
         if (this.gdprConsent.consentData.getTTID() != null) {
            params.put("userId", this.gdprConsent.consentData.getTTID());
         }

         params.put("ttClientId", TTPUtils.getTTClientId(this.gdprConsent.localStorage));
         params.put("idfa", this.gdprConsent.advertisingId);
         params.put("bundleId", this.gdprConsent.appInfo.getAppId());
         params.put("store", this.gdprConsent.store);
         if (this.gdprConsent.consentController.consentType != ConsentType.UNKNOWN) {
            params.put("consentMode", this.gdprConsent.consentController.consentType.toString());
         } else {
            ConsentType consentType = ConsentType.UNKNOWN;
            JurisdictionType jurisdictionType = JurisdictionType.GDPR;
            TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.JURISDICTION, jurisdictionType.toString());
            consentType = ConsentType.fromString(this.gdprConsent.consentController.storage.getString("psdkLocalConsentMode"));
            JurisdictionType jType = JurisdictionType.fromString(this.gdprConsent.consentController.storage.getString("cachedJurisdiction"));
            Log.d("TTPConsentState", "setConsent:: mode+jurisdictionType");
            Log.d("TTPConsentState", "setConsent:: mode+jurisdictionType+origin");
            // A cached NE consent reports jurisdiction NONE in the breadcrumbs, regardless of the
            // cached jurisdiction.
            if (consentType == ConsentType.NE) {
               jType = JurisdictionType.NONE;
            }

            TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.JURISDICTION, jType.toString());
            TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.CONSENT_STATE, consentType.toString());
            params.put("consentMode", consentType.toString());
         }

         // The version comes from the remote form when the network is available as this thread
         // runs, and from the local form otherwise.
         if (TTPUtils.isNetworkAvailable(this.gdprConsent.appInfo.getActivity())) {
            params.put("consentVersion", this.gdprConsent.webViewForm.remoteForm.version);
         } else {
            params.put("consentVersion", this.gdprConsent.webViewForm.localForm.version);
         }

         // enabledFlag true sends "NO_PURCHASE"; false sends "ANY".
         params.put("consentFormType", (this.gdprConsent.enabledFlag ? ConsentFormType.NO_PURCHASE : ConsentFormType.ANY).value);
         // Synchronous post with a 4000 ms timeout; it blocks this thread until it answers or
         // times out.
         Pair<Integer, String> answerFromServer = connector.postData(this.gdprConsent.baseUrl + "/privacy/rest/consent/user/set", params.toString(), 4000, true);

         if (answerFromServer != null && answerFromServer.first == HttpURLConnection.HTTP_OK) {
            Log.d("TTPConsent", "SetConsent was sent to server successfully");
            Log.d("TTPConsent", "SetConsent params: " + params.toString());
            this.gdprConsent.localStorage.setBoolean("failedServerData", false);
         } else {
            Log.d("TTPConsent", "Failed sending log to the server. Retrying in the next session");
            this.gdprConsent.localStorage.setBoolean("failedServerData", true);
         }

         // Reached on success and failure alike; a JSONException while building the body skips
         // both this flag and the finish callback.
         this.gdprConsent.serverActionFinished = true;
         this.gdprConsent.consent.onServerActionFinished();
      } catch (JSONException e) {
         Log.e("TTPConsent", "json exception while parsing server response - " + e.getMessage());
      }

   }
}
