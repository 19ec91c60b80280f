/*
 * Declares what the Adjust service exposes: its identifier, attribution data as a string, and
 * reporting of one ad view with its impression data.
 */
package com.caltavia.ttplugins.core.interfaces;

import com.caltavia.ttplugins.core.enums.TTPMediationType;
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPILRDData;

/**
 * Interface for Adjust service
 *
 */
public interface Adjust {
    String getAdjustId();
    String getAdjustAttributionData();
    void reportAdView(TTPMediationType mediationType, String adUnit, String adSource, TTPILRDData ilrdData);
}
