/*
 * Reports a reward the user earned, with its amount, type and placement.
 */
package com.caltavia.ttplugins.core.interfaces.adproviders;

public interface TTPEarnedRewardListener {
    void onUserEarnedReward(int rewardAmount, String rewardType, String placement);
}
