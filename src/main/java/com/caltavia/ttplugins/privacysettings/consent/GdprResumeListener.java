/*
 * Lifecycle hook that fetches the advertising id for ConsentManager on app start and retries two
 * earlier server failures on each new session. A failed consent send is retried on a fresh
 * GdprServerSender thread once an id is known. A failed forget request is retried through
 * requestForget. The two flags are checked independently.
 */
package com.caltavia.ttplugins.privacysettings.consent;

import android.util.Log;

import com.caltavia.ttplugins.core.TTPSessionMgr;
import com.caltavia.ttplugins.core.common.TTPAdvertisingIdClient;
import com.caltavia.ttplugins.core.interfaces.delegates.AppLifeCycleOptionalListener;

public final class GdprResumeListener extends AppLifeCycleOptionalListener {
   public final ConsentManager gdprConsent;

   public GdprResumeListener(ConsentManager gdprConsent) {
      this.gdprConsent = gdprConsent;
   }

   @Override
   public final void onResume(TTPSessionMgr.SessionState reason) {
      // Create the Id Delegate to hold ConsentManager reference then get the Id
      // This Id will be updated as soon as we have it (aka async)
      if (reason == TTPSessionMgr.SessionState.APP_START) {
         // The fetch runs before the retry checks, so an id returned immediately is already usable
         // below; an id delivered later through the delegate only helps a later session.
         TTPAdvertisingIdClient.AdInfo adInfo = TTPAdvertisingIdClient.getAdvertisingIdInfo(this.gdprConsent.appInfo.getActivity(), new GdprAdvertisingIdDelegate(this.gdprConsent));
         if (adInfo != null) {
            this.gdprConsent.advertisingId = adInfo.getId();
         }
      }

      if (TTPSessionMgr.isNewSession(reason)) {
         if (this.gdprConsent.localStorage.getBoolean("failedServerData", false)) {
            if (this.gdprConsent.advertisingId == null) {
               Log.d("TTPConsent", "Server Failure - Cannot send Set Consent to server - missing IDFA");
               // Without an id the flag stays set, which defers the resend to the next new
               // session.
               this.gdprConsent.localStorage.setBoolean("failedServerData", true);
            } else {
               GdprServerSender gdprServerSender = new GdprServerSender(this.gdprConsent);
               (new Thread(gdprServerSender)).start();
            }
         }

         if (this.gdprConsent.localStorage.getBoolean("failedServerForgetRequestSend", false)) {
            this.gdprConsent.requestForget(false);
         }
      }

   }
}
