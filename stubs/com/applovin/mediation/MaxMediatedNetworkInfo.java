// Stand-in for AppLovin MAX SDK com.applovin.mediation.MaxMediatedNetworkInfo (called members only).
package com.applovin.mediation;

public interface MaxMediatedNetworkInfo {
    String getAdapterClassName();
}
