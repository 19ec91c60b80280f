/*
 * Connects to a geo server, returns the geo code and notifies registered delegates; a fixed
 * location code can be set and later cleared.
 */
package com.caltavia.ttplugins.core.interfaces;

import com.caltavia.ttplugins.core.interfaces.delegates.TTPGeoServiceDelegate;

public interface GeoService {
    public void connectToGEOServer();

    void registerModule(TTPGeoServiceDelegate delegate);
    void registerAnalyticsModule(TTPGeoServiceDelegate delegate);
    public String getGeo();
    public void setAlwaysReturnedLocation(String geoCode);
    public void clearAlwaysReturnedLocation();
}
