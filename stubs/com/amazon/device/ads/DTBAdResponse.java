// Stand-in for Amazon APS SDK com.amazon.device.ads.DTBAdResponse (called members only).
package com.amazon.device.ads;

public class DTBAdResponse {
    DTBAdResponse() {
    }
}
