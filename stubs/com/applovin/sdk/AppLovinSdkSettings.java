// Stand-in for AppLovin SDK com.applovin.sdk.AppLovinSdkSettings (called members only): keeps the
// values it is given.
package com.applovin.sdk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppLovinSdkSettings {
    private List<String> testDeviceAdvertisingIds = new ArrayList<>();
    private final Map<String, String> extraParameters = new HashMap<>();

    public void setTestDeviceAdvertisingIds(List<String> ids) {
        testDeviceAdvertisingIds = new ArrayList<>(ids);
    }

    public void setExtraParameter(String key, String value) {
        extraParameters.put(key, value);
    }
}
