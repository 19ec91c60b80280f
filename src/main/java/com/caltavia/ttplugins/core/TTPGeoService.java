/*
 * Resolves the user's country code from a geo server and shares it with registered modules. setup
 * reads the server base from the "additionalConfig" configuration and builds the request URL.
 * connectToGEOServer downloads and parses the code, persists it on success, and otherwise falls
 * back to local storage. It then pushes the result to the analytics module first and then to every
 * other registered module. getGeo returns the in-memory code, loading it from storage when it is
 * still null or empty.
 */
package com.caltavia.ttplugins.core;

import android.util.Log;

import com.caltavia.ttplugins.core.common.TTPConfiguration;
import com.caltavia.ttplugins.core.common.TTPLocalStorage;
import com.caltavia.ttplugins.core.common.httpconnector.TTPHttpConnectorFactory;
import com.caltavia.ttplugins.core.interfaces.GeoService;
import com.caltavia.ttplugins.core.interfaces.delegates.TTPGeoServiceDelegate;
import com.caltavia.ttplugins.core.interfaces.internal.TTPService;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This Service gets the user's geo code (country code).
 *
 * All modules that need to be aware of the geo code must implement
 * {@link TTPGeoServiceDelegate} and register with this service.
 *
 * Modules can then use the {@link #getGeo()} method or wait on the
 * onGeoFetched delegate.
 */
public class TTPGeoService implements TTPService, GeoService {
    public static final String TAG = "TTPGeoService";
    /**
     * The storage key and the server's JSON field share the same name, "geoCode".
     */
    public static final String GEO_PERSISTECY_KEY = "geoCode";
    public static final String GEO_SERVER_KEY = "geoCode";

    public static final String GEO_LOCATION_SERVER_SUBPATH = "geolocation";
    protected static final String CONFIG_KEY_GEO_URL = "geoLocationServer";
    private static final String DEFAULT_GEO_SERVER_URL = "geo-server.example";
    /**
     * For example, a configured base of "host" gives "host/geolocation".
     */
    private String mGeoProviderUrl;

    /**
     * CopyOnWriteArraySet ignores duplicate registrations. It iterates over a snapshot, so a
     * module registered during a notify loop does not disturb that loop.
     */
    protected Set<TTPGeoServiceDelegate> mModules;
    private TTPGeoServiceDelegate mAnalyticsModule;

    protected TTPLocalStorage mLocalStorage;

    protected TTPHttpConnectorFactory mHttpConnectorFactory;

    private String mGeoCode;

    public TTPGeoService(TTPServiceManager.ServiceMap serviceMap) {
        setup(serviceMap);
    }

    private String extractGeoCode(String configString) throws JSONException {
        JSONObject configJson = new JSONObject(configString);
        // optString returns an empty string when the field is missing, and connectToGEOServer
        // treats that the same as a failed request.
        return configJson.optString(GEO_SERVER_KEY);
    }

    @Override
    public void clearAlwaysReturnedLocation() {
    }

    @Override
    public void connectToGEOServer() {
        // The second argument, 5000, is passed as-is to startDownload. A null response skips
        // parsing and goes to the cache fallback.
        String configString = mHttpConnectorFactory.createHttpConnector().startDownload(mGeoProviderUrl,5000);
        String geoCode = null;
        if (configString != null) {
            try {
                geoCode = extractGeoCode(configString);
            } catch (JSONException e) {
                Log.e(TAG, "Could not parse geo code from server");
            }
        }
        if (geoCode == null || geoCode.isEmpty()) {
            // try cache
            String cachedGeoCode = mLocalStorage.getString(GEO_PERSISTECY_KEY);
            Log.v(TAG, "Could not retrieve geo data from server. Cached geo:" + cachedGeoCode);
            // When both the server and the cache are empty, mGeoCode keeps its earlier value,
            // possibly null. Delegates are still notified with that value.
            if (cachedGeoCode != null && !cachedGeoCode.isEmpty()) {
                mGeoCode = cachedGeoCode;
            }
        } else {
            mGeoCode = geoCode;
            mLocalStorage.setString(GEO_PERSISTECY_KEY, mGeoCode);
        }

        // The analytics module is notified before all other modules.
        if (mAnalyticsModule != null) {
            mAnalyticsModule.onGeoFetched(mGeoCode);
        }
        for (TTPGeoServiceDelegate module : mModules) {
            module.onGeoFetched(mGeoCode);
        }
    }

    @Override
    public String getGeo() {
        // The stored code is read only when memory has nothing usable, and it is kept in mGeoCode
        // for later calls.
        if (mGeoCode == null || mGeoCode.isEmpty()) {
            // Check if value is null or empty and check cache
            String cachedGeoCode = mLocalStorage.getString(GEO_PERSISTECY_KEY);
            Log.v(TAG, "getGeo: Using cached geo code " + cachedGeoCode);
            if (cachedGeoCode != null && !cachedGeoCode.isEmpty()) {
                mGeoCode = cachedGeoCode;
            }
        }

        return mGeoCode;
    }

    @Override
    public String getServiceVersion() {
        return null;
    }

    @Override
    public void registerAnalyticsModule(TTPGeoServiceDelegate module) {
        // There is a single analytics slot, so a new registration replaces the previous one.
        mAnalyticsModule = module;
    }

    @Override
    public void registerModule(TTPGeoServiceDelegate module) {
        mModules.add(module);
    }

    @Override
    public void setAlwaysReturnedLocation(String countryThreeLetterCode) {
    }

    protected void setup(TTPServiceManager.ServiceMap serviceMap) {
        mModules = new CopyOnWriteArraySet<>();
        mLocalStorage = serviceMap.getService(TTPLocalStorage.class);
        mHttpConnectorFactory = serviceMap.getService(TTPHttpConnectorFactory.class);
        TTPConfiguration configuration = serviceMap.getService(TTPConfiguration.class);
        JSONObject additionalConfig = configuration.getConfiguration("additionalConfig");

        // Get geo server
        String geoServerUrl = additionalConfig.optString(CONFIG_KEY_GEO_URL, DEFAULT_GEO_SERVER_URL);
        mGeoProviderUrl = geoServerUrl + "/" + GEO_LOCATION_SERVER_SUBPATH;
    }
}
