/*
 * Background job that posts the user's CCPA consent record to the privacy server and records
 * whether it succeeded. It builds a JSON body from CcpaConsent's ids, store and consent mode, and
 * falls back to the cached mode in storage when the live type is UNKNOWN. On a non-200 result it
 * sets "failedServerDataCcpa" so that a later new session retries. In either case it marks the
 * send finished.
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

public final class CcpaServerSender implements Runnable {
   public final CcpaConsent ccpaConsent;

   public CcpaServerSender(CcpaConsent ccpaConsent) {
      this.ccpaConsent = ccpaConsent;
   }

   @Override
   public final void run() {
      try {
         final JSONObject params = new JSONObject();
         final HttpConnector connector = this.ccpaConsent.connectorFactory.createHttpConnector();
         // userId is left out of the body entirely when the TTID is null.
         if (this.ccpaConsent.ttConsent.getTTID() != null) {
            params.put("userId", this.ccpaConsent.ttConsent.getTTID());
         }

         params.put("ttClientId", TTPUtils.getTTClientId(this.ccpaConsent.localStorage));
         params.put("idfa", this.ccpaConsent.advertisingId);
         params.put("bundleId", this.ccpaConsent.appInfo.getAppId());
         params.put("store", this.ccpaConsent.storeName);
         if (this.ccpaConsent.consentState.consentType != ConsentType.UNKNOWN) {
            params.put("mode", this.ccpaConsent.consentState.consentType.toString());
         } else {
            ConsentType consentType = ConsentType.UNKNOWN;
            // The jurisdiction breadcrumb is first set to GDPR and is then overwritten below with
            // the cached jurisdiction.
            JurisdictionType jurisdictionType = JurisdictionType.GDPR;
            TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.JURISDICTION, jurisdictionType.toString());
            consentType = ConsentType.fromString(this.ccpaConsent.consentState.storage.getString("psdkLocalConsentMode"));
            JurisdictionType jType = JurisdictionType.fromString(this.ccpaConsent.consentState.storage.getString("cachedJurisdiction"));
            Log.d("TTPConsentState", "setConsent:: mode+jurisdictionType");
            Log.d("TTPConsentState", "setConsent:: mode+jurisdictionType+origin");
            // A cached NE consent forces the jurisdiction breadcrumb to NONE, whatever
            // jurisdiction was cached.
            if (consentType == ConsentType.NE) {
               jType = JurisdictionType.NONE;
            }
            TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.JURISDICTION, jType.toString());
            TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.CONSENT_STATE, consentType.toString());
            params.put("mode", consentType.toString());
         }
         // Synchronous post with a 4000 ms timeout, so it blocks this thread until it answers or
         // times out; it must stay off the main thread.
         Pair<Integer, String> answerFromServer = connector.postData(this.ccpaConsent.baseUrl + "/privacy/rest/ccpa/user/set", params.toString(), 4000, true);

         // A null answer counts as a failure, just like any non-200 code.
         if (answerFromServer != null && answerFromServer.first == HttpURLConnection.HTTP_OK) {
            Log.d("TTPConsent", "SetConsent was sent to server successfully");
            Log.d("TTPConsent", "SetConsent params: " + params.toString());
            this.ccpaConsent.localStorage.setBoolean("failedServerDataCcpa", false);
         } else {
            Log.d("TTPConsent", "Failed sending log to the server. Retrying in the next session");
            this.ccpaConsent.localStorage.setBoolean("failedServerDataCcpa", true);
         }

         // Set after success and failure alike; a JSONException skips both this flag and the
         // finish callback.
         this.ccpaConsent.sentToServer = true;
         this.ccpaConsent.consent.onServerActionFinished();
      } catch (JSONException e) {
         Log.e("TTPConsent", "json exception while parsing server response - " + e.getMessage());
      }

   }
}
