/*
 * Bridges the real banner source to the controller: load results go to the source state machine
 * tagged as REAL, and ILRD data is passed on to the secondary banner.
 */
package com.caltavia.ttplugins.banners.control;

import android.util.Log;

import com.caltavia.ttplugins.banners.control.interfaces.BannerSource;

import org.json.JSONObject;

public final class RealBannersSource {
    public final BannersController controller;

    public RealBannersSource(BannersController controller) {
        this.controller = controller;
    }

    public final void onRealIlrd(JSONObject ilrdData) {
        Log.d("BannersController", "realBannersSource.onILRD:: ilrdData = " + ilrdData);
        // With no secondary banner, the ILRD data is only logged and then dropped.
        if (this.controller.secondaryBanner != null) {
            this.controller.secondaryBanner.onIlrd(ilrdData);
        }
    }

    public final void onRealBannersLoaded(boolean loaded) {
        Log.d("BannersController", "realBannersSource.onLoad:: success = " + loaded);
        this.controller.sourceStateMachine.onReadyChanged(loaded, BannerSource.REAL);
    }
}
