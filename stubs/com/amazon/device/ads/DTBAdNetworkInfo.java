// Stand-in for Amazon APS SDK com.amazon.device.ads.DTBAdNetworkInfo (called members only).
package com.amazon.device.ads;

import com.amazon.aps.ads.model.ApsAdNetwork;

public class DTBAdNetworkInfo {
    public DTBAdNetworkInfo(ApsAdNetwork adNetwork) {
    }
}
