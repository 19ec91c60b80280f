/*
 * Receives the advertising id when it arrives asynchronously and stores it on CcpaConsent, whose
 * sendCcpaDataToServer will not send while that id is null.
 */
package com.caltavia.ttplugins.privacysettings.consent;

import com.caltavia.ttplugins.core.common.TTPAdvertisingIdClient;

public final class CcpaAdvertisingIdDelegate implements TTPAdvertisingIdClient.AdvertisingIdUpdateDelegate {
   public final CcpaConsent ccpaConsent;

   public CcpaAdvertisingIdDelegate(CcpaConsent ccpaConsent) {
      this.ccpaConsent = ccpaConsent;
   }

   @Override
   public final void updateAdvertisingId(TTPAdvertisingIdClient.AdInfo adInfo) {
      this.ccpaConsent.advertisingId = adInfo.getId();
   }
}
