/*
 * Stores a fetched geo code on the popups manager and in local storage under ttpPopupMgrGeoCode,
 * then has the manager reload its parameters from local config.
 */
package com.caltavia.ttplugins.popupmgr;

import android.util.Log;

import com.caltavia.ttplugins.core.interfaces.delegates.TTPGeoServiceDelegate;

public final class GeoFetchListener implements TTPGeoServiceDelegate {
    public final TTPPopupsMgrImpl popupsMgr;

    public GeoFetchListener(TTPPopupsMgrImpl popupsMgr) {
        this.popupsMgr = popupsMgr;
    }

    @Override
    public final void onGeoFetched(String geo) {
        Log.d(TTPPopupsMgrImpl.TAG, "onGeoFetched::geo=" + geo);
        if (geo != null) {
            popupsMgr.mGeoCode = geo;
            popupsMgr.mLocalStorage.setString("ttpPopupMgrGeoCode", geo);
        }
        // This runs even when geo is null, so the parameters are reloaded with whatever code the
        // manager already held.
        popupsMgr.readAndUpdateParamsFromLocalConfig(true);
    }
}
