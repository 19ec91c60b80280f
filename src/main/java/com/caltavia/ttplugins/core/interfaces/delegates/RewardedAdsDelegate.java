/*
 * Callbacks that report rewarded ad readiness, showing and closing, and whether to grant the
 * reward.
 */
package com.caltavia.ttplugins.core.interfaces.delegates;

public interface RewardedAdsDelegate {
  void adIsReady();

  void adIsNotReady();

  void adWillShow();

  void adDidClose();

  void adShouldReward();

  void adShouldNotReward();
}
