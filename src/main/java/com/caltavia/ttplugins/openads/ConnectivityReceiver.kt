/*
 * Refreshes the ad module's connectivity flag on each broadcast by querying the network through
 * the app's activity, not the intent; only a connected result retries ad caching.
 */
package com.caltavia.ttplugins.openads

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.caltavia.ttplugins.core.common.TTPUtils

internal class ConnectivityReceiver(private val adsImpl: TTPOpenAdsImpl): BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        adsImpl.mConnected = TTPUtils.isNetworkAvailable(adsImpl.mAppInfo.activity)
        Log.d("TTPOpenAdsImpl", "onConnectivityChanged:: connected - ${adsImpl.mConnected}")

        if (adsImpl.mConnected) {
            adsImpl.handleCaching("onConnectivityChanged")
        }
    }

}
