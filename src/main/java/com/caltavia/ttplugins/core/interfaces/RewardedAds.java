/*
 * Shows rewarded ads by name, reports readiness and visibility, and accepts an interstitial
 * service.
 */
package com.caltavia.ttplugins.core.interfaces;

public interface RewardedAds {

	public boolean show(String name);

	public boolean isReady();

	public boolean isViewVisible();

	public void setInterstitialService(Interstitials interstitials);
}
