// Stand-in for AppLovin MAX SDK com.applovin.mediation.MaxNetworkResponseInfo (called members only).
package com.applovin.mediation;

public interface MaxNetworkResponseInfo {
    MaxMediatedNetworkInfo getMediatedNetwork();

    long getLatencyMillis();
}
