package com.caltavia.ttplugins.privacysettings.consent;

import com.caltavia.ttplugins.core.TTPSessionMgr;
import com.caltavia.ttplugins.core.common.TTPAdvertisingIdClient;
import com.caltavia.ttplugins.core.interfaces.delegates.AppLifeCycleOptionalListener;

/**
 * On app start fetches the advertising id; on each new session resends CCPA data that failed
 * earlier.
 */
public final class CcpaResumeListener extends AppLifeCycleOptionalListener {
  public final CcpaConsent ccpaConsent;

  public CcpaResumeListener(CcpaConsent ccpaConsent) {
    this.ccpaConsent = ccpaConsent;
  }

  @Override
  public final void onResume(TTPSessionMgr.SessionState reason) {
    // Create the Id Delegate to hold CcpaConsent reference then get the Id
    // This Id will be updated as soon as we have it (aka async)
    if (reason == TTPSessionMgr.SessionState.APP_START) {
      // The delegate fills the id later if it is not ready now; a non-null result is used at once.
      TTPAdvertisingIdClient.AdInfo adInfo = TTPAdvertisingIdClient.getAdvertisingIdInfo(
          this.ccpaConsent.appInfo.getActivity(),
          new CcpaAdvertisingIdDelegate(this.ccpaConsent));
      if (adInfo != null) {
        this.ccpaConsent.advertisingId = adInfo.getId();
      }
    }
    // The failure flag persists across launches, so a failed send is retried every new session
    // until one succeeds.
    if (TTPSessionMgr.isNewSession(reason) && this.ccpaConsent.localStorage.getBoolean("failedServerDataCcpa", false)) {
      this.ccpaConsent.sendCcpaDataToServer();
    }

  }
}
