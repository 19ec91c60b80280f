/*
 * Revenue, currency, precision and creative identifier are set once in the constructor and cannot
 * change. The ad unit id is the only field that can change. setAdditionalILRDData takes its
 * arguments without storing them.
 */
package com.caltavia.ttplugins.core.interfaces.adproviders;

/**
 * Impression-level revenue data of one shown ad.
 */
public class TTPILRDData {
    private final float mRevenue;
    private final String mCurrency;
    private final String mPrecision;
    private final String mCreativeIdentifier;
    /**
     * The constructor does not take it, so it stays null until setAdUnitId is called.
     */
    private String mAdUnitId;

    public TTPILRDData(float revenue, String currency, String precision, String creativeIdentifier) {
        mRevenue = revenue;
        mCurrency = currency;
        mPrecision = precision;
        mCreativeIdentifier = creativeIdentifier;
    }

    public float getRevenue() {
        return mRevenue;
    }

    public String getCurrency() {
        return mCurrency;
    }

    public String getPrecision() {
        return mPrecision;
    }

    public String getCreativeIdentifier() {
        return mCreativeIdentifier;
    }

    public String getAdUnitId() {
        return mAdUnitId;
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    /** Nothing reads the network placement or the placement yet. */
    public void setAdditionalILRDData(String networkPlacement, String placement) {
    }
}
