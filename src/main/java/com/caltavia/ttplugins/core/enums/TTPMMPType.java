/*
 * Two MMP choices, AppsFlyer and Adjust, as label-less constants.
 */
package com.caltavia.ttplugins.core.enums;

public enum TTPMMPType {
    TTP_MMP_APPSFLYER , TTP_MMP_ADJUST
}
