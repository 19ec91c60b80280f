// Stand-in for Mintegral SDK com.mbridge.msdk.out.reveue.MBridgeRevenueParamsEntityForMax (called
// members only).
package com.mbridge.msdk.out.reveue;

public class MBridgeRevenueParamsEntityForMax {
    private final String attributionPlatformName;
    private final String attributionPlatformUserId;
    private String maxAdInfo;
    private String maxWaterfallInfo;
    private String precision;
    private double revenue;

    public MBridgeRevenueParamsEntityForMax(String attributionPlatformName, String attributionPlatformUserId) {
        this.attributionPlatformName = attributionPlatformName;
        this.attributionPlatformUserId = attributionPlatformUserId;
    }

    public void setMaxAdInfo(String adInfo, String waterfallInfo) {
        maxAdInfo = adInfo;
        maxWaterfallInfo = waterfallInfo;
    }

    public void setMaxRevenueInfo(String precision, double revenue) {
        this.precision = precision;
        this.revenue = revenue;
    }
}
