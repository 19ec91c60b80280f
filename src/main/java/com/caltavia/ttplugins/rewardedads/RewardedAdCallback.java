/*
 * Callbacks through which a rewarded ad source reports readiness, display, failure, revenue and
 * the JSON close result.
 */
package com.caltavia.ttplugins.rewardedads;

import org.json.JSONObject;

public interface RewardedAdCallback {
    void adShown(String placement, String name);

    void onRevenueReceived(double amount);

    void onShowFailed();

    void adIsReady();

    void adIsNotReady();

    void onClosedWithResult(JSONObject json);
}
