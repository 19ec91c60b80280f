package com.caltavia.ttplugins.analyticsagents.firebase;

import com.caltavia.ttplugins.analytics.TTPAnalytics;
import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.interfaces.GeoService;

/**
 * Decides from the lists in FirebaseFilters which events reach Firebase: none while Firebase or
 * analytics is off; debug events only when debug events are on; standard events only in the
 * allowed countries, and ad events not in the restricted ones. Until the country is known, the
 * country rules let every event through.
 */
public abstract class ClikFirebaseEventsFiltering extends FirebaseFilters {
    private static volatile String countryCode;

    public static void initialize(TTPServiceManager.ServiceMap serviceMap) {
        setCountryCode(serviceMap.getService(GeoService.class).getGeo());
    }

    public static void setCountryCode(String geo) {
        // Stored upper-case, so the country lists are compared against upper-case codes. A null
        // geo makes the country unknown again.
        countryCode = geo == null ? null : geo.toUpperCase();
    }

    public static void setAnalytics(TTPAnalytics ttpAnalytics) {
        analytics = ttpAnalytics;
    }

    public static boolean eventCompliesWithRules(String eventName) {
        if (!firebaseEnabled || !analyticsEnabled) {
            return false;
        }
        if (debugEventNames.contains(eventName)) {
            return analytics != null && analytics.isDebugEvents();
        }
        // Read once, so every check below uses the same code even if setCountryCode runs
        // meanwhile.
        String country = countryCode;
        // Events outside standardEventNames skip the country rules entirely, wherever the user is.
        if (country == null || !standardEventNames.contains(eventName)) {
            return true;
        }
        if (!allowedCountries.contains(country)) {
            return false;
        }
        // An ad event in a country that is both allowed and restricted is blocked.
        return !(adEventNames.contains(eventName) && restrictedCountries.contains(country));
    }
}
