/*
 * Handles the CCPA side of consent. It listens to the shared CachedConsentState, mirrors CCPA
 * decisions into the stored "gad_rdp" flag, maps the "setDoNotSell" form action to explicit
 * consent, and sends the user's CCPA record to the server on a background thread. The constructor
 * registers both the consent listener and a CcpaResumeListener, which fills advertisingId and
 * retries failed sends on new sessions. The consent passed to super and ttConsent are separate
 * references; ttConsent supplies the user id for sends.
 */
package com.caltavia.ttplugins.privacysettings.consent;

import android.util.Log;

import com.caltavia.ttplugins.core.TTPAppLifeCycleMgr;
import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.common.TTPAppInfo;
import com.caltavia.ttplugins.core.common.TTPFormWebView;
import com.caltavia.ttplugins.core.common.TTPLocalStorage;
import com.caltavia.ttplugins.core.common.httpconnector.TTPHttpConnectorFactory;
import com.caltavia.ttplugins.core.enums.ConsentType;
import com.caltavia.ttplugins.core.enums.JurisdictionType;

public final class CcpaConsent extends BaseConsent implements ConsentStateListener {
   public final CachedConsentState consentState;
   public final TTPConsent ttConsent;
   public final TTPLocalStorage localStorage;
   public final TTPAppInfo appInfo;
   public String advertisingId;
   public boolean sentToServer = false;
   public final String storeName;
   public final TTPHttpConnectorFactory connectorFactory;
   public final String baseUrl;

   public CcpaConsent(TTPServiceManager.ServiceMap services, TTPConsent consent, String store, String baseUrl, CachedConsentState consentState, TTPConsent ttConsent) {
      super(consent);
      this.storeName = store;
      this.baseUrl = baseUrl;
      this.ttConsent = ttConsent;
      TTPAppInfo appInfo = services.getService(TTPAppInfo.class);
      TTPAppLifeCycleMgr appLifeCycleMgr = services.getService(TTPAppLifeCycleMgr.class);
      this.localStorage = services.getService(TTPLocalStorage.class);
      this.connectorFactory = services.getService(TTPHttpConnectorFactory.class);
      this.consentState = consentState;
      consentState.listeners.add(this);
      this.appInfo = appInfo;
      appLifeCycleMgr.register(new CcpaResumeListener(this));
   }

   public final void sendCcpaDataToServer() {
      Log.d("TTPConsent", "sendServerCcpaData: ");
      // Without an advertising id the send is only recorded as failed, so the resume listener
      // retries it in a later new session.
      if (this.advertisingId == null) {
         Log.d("TTPConsent", "Server Failure - Cannot send CCPA data to server - missing IDFA");
         this.localStorage.setBoolean("failedServerDataCcpa", true);
      } else {
         // The HTTP post runs off the calling thread; CcpaServerSender writes the outcome back
         // onto this object.
         CcpaServerSender ccpaServerSender = new CcpaServerSender(this);
         (new Thread(ccpaServerSender)).start();
      }
   }

   public final void bindFormActions(TTPFormWebView formWebView) {
    formWebView.mapAction("setDoNotSell", (json) -> {
     Log.d("TTPConsent", "mSetCcpaFormAction: " + json);
     String strConsentType = json.optString("consentType", "");
     // Empty or unrecognised consent types leave the state untouched.
     if (!strConsentType.isEmpty()) {
      ConsentType consentType = ConsentType.fromString(strConsentType);
      if (consentType != ConsentType.UNKNOWN) {
       this.consentState.setUserExplicitConsent(consentType);
      }
     }
    });
   }

   @Override
   public final void onConsentStateChanged(ConsentSource source) {
      if (this.consentState.jurisdictionType == JurisdictionType.CCPA) {
         int rdp;
         // Restricted processing (1) applies only to an explicit, non-default NPA or UA choice;
         // for example, NPA from UserAction gives 1, while the same NPA from DefaultImplicit gives
         // 0.
         if (source != ConsentSource.DefaultImplicit && (this.consentState.consentType == ConsentType.NPA || this.consentState.consentType == ConsentType.UA)) {
            rdp = 1;
         } else {
            rdp = 0;
         }

         Log.d("TTPConsent", "onConsentStateChanged : setConsentAdMobCCPA gotConsent ".concat(rdp != 0 ? "NO" : "YES"));
         this.localStorage.setInt("gad_rdp", rdp);
      }

   }
}
