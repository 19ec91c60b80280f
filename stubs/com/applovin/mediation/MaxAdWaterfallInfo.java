// Stand-in for AppLovin MAX SDK com.applovin.mediation.MaxAdWaterfallInfo (called members only).
package com.applovin.mediation;

import java.util.List;

public interface MaxAdWaterfallInfo {
    List<MaxNetworkResponseInfo> getNetworkResponses();
}
