/*
 * Single callback that reports a no-ads purchase, with a flag the caller supplies.
 */
package com.caltavia.ttplugins.core.interfaces.internal;

public interface TTPNoAdsItemPurchased {
  void noAdsPurchased(boolean isWasNoAdSubsAlreadyPurchased);
}
