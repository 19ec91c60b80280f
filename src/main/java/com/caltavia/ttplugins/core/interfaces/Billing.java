package com.caltavia.ttplugins.core.interfaces;

import com.caltavia.ttplugins.core.interfaces.internal.TTPNoAdsItemPurchased;

public interface Billing {

    void registerNoAdsItemPurchasedListener(TTPNoAdsItemPurchased noAdsItemPurchasedListener);

    /**
     * Flags the no-ads item as purchased; the parameter says whether the purchase was made in
     * game.
     */
    public void setNoAdsItemPurchased(boolean isInGame);

    public boolean isNoAdsItemPurchased();

    /**
     *  Return a string that should be sent to the server for purchase validation.
     */
    public abstract String getPurchaseValidationParams();

    public boolean isSubscriptionActive();
}
