/*
 * Receives in-app and ad revenue totals, per-ad-type revenue and show counts, and tracks ad user
 * properties by ad type; the IAP total is a double, the ad figures are floats.
 */
package com.caltavia.ttplugins.core.interfaces;

import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType;

public interface RevenueTracker {
    public void reportTotalIapRevenue(double iapRevenueTotal);
    public void iapPurchased();
    public void updateLocalAdRevenue(TTPAdType adType, float revenue);
    public void updateTotalAdRevenue(float totalAdsRevenue);
    public void updateLocalAdShows(TTPAdType adType, int numberOfShows);
    public void trackAdUserProperties(TTPAdType adType, float totalInterRewardedRevenue);
}
