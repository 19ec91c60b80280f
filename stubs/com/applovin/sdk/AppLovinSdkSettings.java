// Stand-in for AppLovin SDK com.applovin.sdk.AppLovinSdkSettings (called members only): takes the
// values it is given and keeps none.
package com.applovin.sdk;

import java.util.List;

public class AppLovinSdkSettings {
    public void setTestDeviceAdvertisingIds(List<String> ids) {
    }

    public void setExtraParameter(String key, String value) {
    }
}
