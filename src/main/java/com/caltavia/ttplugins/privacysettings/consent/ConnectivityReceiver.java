/*
 * Broadcast receiver that refreshes TTPConsent's connectivity flag each time it fires and, when
 * the network is available, asks TTPConsent to fetch the user id from the server; a disconnect
 * only updates the flag.
 */
package com.caltavia.ttplugins.privacysettings.consent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.caltavia.ttplugins.core.common.TTPUtils;

public final class ConnectivityReceiver extends BroadcastReceiver {
   public final TTPConsent consent;

   public ConnectivityReceiver(TTPConsent consent) {
      this.consent = consent;
   }

   @Override
   public final void onReceive(Context context, Intent intent) {
      this.consent.mConnected = TTPUtils.isNetworkAvailable(this.consent.mAppInfo.getActivity());
      Log.d(TTPConsent.TAG, "onConnectivityChanged:: connected - " + this.consent.mConnected);
      if (this.consent.mConnected) {
         this.consent.getUserIdFromServer();
      }

   }
}
