/*
 * Returns the eCPM as a double for a given monetization type.
 */
package com.caltavia.ttplugins.core.interfaces;

import com.caltavia.ttplugins.core.enums.TTPMonetizationType;

public interface ECPMService {
    double getECPM(TTPMonetizationType type);
}
