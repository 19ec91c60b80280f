// Stand-in for the AppsFlyer SDK (com.appsflyer:af-android-sdk, not served here): the result
// listener of a start or logEvent request.
package com.appsflyer.attribution;

public interface AppsFlyerRequestListener {
    void onSuccess();

    void onError(int code, String message);
}
