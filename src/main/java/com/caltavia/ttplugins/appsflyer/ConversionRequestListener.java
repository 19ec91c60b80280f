/*
 * Handles the result of starting AppsFlyer tracking. Success logs, marks tracking as started,
 * registers the implementation as conversion listener for the app's activity and records a
 * successful run; failure records an error code and logs the message.
 */
package com.caltavia.ttplugins.appsflyer;

import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.appsflyer.attribution.AppsFlyerRequestListener;
import com.caltavia.ttplugins.core.common.TTPErrorCenter;
import com.caltavia.ttplugins.core.common.TTPErrorCode;

public final class ConversionRequestListener implements AppsFlyerRequestListener {
    public final TTPAppsFlyerImpl impl;

    public ConversionRequestListener(TTPAppsFlyerImpl impl) {
        this.impl = impl;
    }

    @Override
    public final void onSuccess() {
        Log.d(TTPAppsFlyerImpl.TAG, "startTracking::onSuccess");
        impl.mTrackingStarted = true;
        AppsFlyerLib appsFlyerLib = AppsFlyerLib.getInstance();
        appsFlyerLib.registerConversionListener(impl.mAppInfo.getActivity(), impl);
        impl.setSuccessfulRun();
    }

    @Override
    public final void onError(int code, String message) {
        TTPErrorCenter.Companion.sharedInstance().recordErrorCode(TTPErrorCode.MMP_Session_Tracking_Failed);
        Log.d(TTPAppsFlyerImpl.TAG, "startTracking::onError:" + message);
        // The flag is set on failure too, so tracking counts as started whether or not the start
        // succeeded.
        impl.mTrackingStarted = true;
    }
}
