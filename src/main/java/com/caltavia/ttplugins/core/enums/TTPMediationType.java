/*
 * Two mediation choices, ADMOB and MAX, as label-less constants.
 */
package com.caltavia.ttplugins.core.enums;

public enum TTPMediationType {
    ADMOB, MAX
}
