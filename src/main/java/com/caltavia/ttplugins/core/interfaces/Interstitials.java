/*
 * Shows interstitials, either normally or as a rewarded-video backfill in a given
 * TTPInterstitialRvMode.
 */
package com.caltavia.ttplugins.core.interfaces;

public interface Interstitials {

	public boolean isReady();

	public boolean isViewVisible();

	public boolean isReadyAsRVBackfill();

	public boolean show(String placement);

	public  boolean showAsRVBackfill(String placement, TTPInterstitialRvMode mode);

}
