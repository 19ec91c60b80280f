// Stand-in for AppLovin SDK com.applovin.sdk.AppLovinSdkConfiguration (no member is called).
package com.applovin.sdk;

public interface AppLovinSdkConfiguration {
}
