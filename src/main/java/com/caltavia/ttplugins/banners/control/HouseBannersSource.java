/*
 * Logs the house banner load result, then passes it to the controller's source state machine
 * tagged as the HOUSE source.
 */
package com.caltavia.ttplugins.banners.control;

import android.util.Log;

import com.caltavia.ttplugins.banners.control.interfaces.BannerSource;

public final class HouseBannersSource {
    public final BannersController controller;

    public HouseBannersSource(BannersController controller) {
        this.controller = controller;
    }

    public final void onHouseBannersLoaded(boolean loaded) {
        Log.d("BannersController", "houseBannersSource.onLoad:: success = " + loaded);
        this.controller.sourceStateMachine.onReadyChanged(loaded, BannerSource.HOUSE);
    }
}
