// Stand-in for the AppsFlyer SDK (com.appsflyer:af-android-sdk, not served here): the conversion
// listener interface, with the callbacks the plug-in implements.
package com.appsflyer;

import java.util.Map;

public interface AppsFlyerConversionListener {
    void onConversionDataSuccess(Map<String, Object> conversionData);

    void onConversionDataFail(String errorMessage);

    void onAppOpenAttribution(Map<String, String> attributionData);

    void onAttributionFailure(String errorMessage);
}
