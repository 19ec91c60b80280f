/*
 * Receives the advertising id asynchronously and stores it on ConsentManager, where
 * GdprResumeListener needs it to be non-null before resending consent to the server.
 */
package com.caltavia.ttplugins.privacysettings.consent;

import com.caltavia.ttplugins.core.common.TTPAdvertisingIdClient;

public final class GdprAdvertisingIdDelegate implements TTPAdvertisingIdClient.AdvertisingIdUpdateDelegate {
   public final ConsentManager gdprConsent;

   public GdprAdvertisingIdDelegate(ConsentManager gdprConsent) {
      this.gdprConsent = gdprConsent;
   }

   @Override
   public final void updateAdvertisingId(TTPAdvertisingIdClient.AdInfo adInfo) {
      this.gdprConsent.advertisingId = adInfo.getId();
   }
}
