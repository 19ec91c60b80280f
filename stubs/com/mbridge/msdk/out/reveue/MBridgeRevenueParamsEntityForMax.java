// Stand-in for Mintegral SDK com.mbridge.msdk.out.reveue.MBridgeRevenueParamsEntityForMax (called
// members only).
package com.mbridge.msdk.out.reveue;

/**
 * Constructor and both setters discard their arguments here.
 */
public class MBridgeRevenueParamsEntityForMax {
    public MBridgeRevenueParamsEntityForMax(String attributionPlatformName, String attributionPlatformUserId) {
    }

    public void setMaxAdInfo(String adInfo, String waterfallInfo) {
    }

    public void setMaxRevenueInfo(String precision, double revenue) {
    }
}
