/*
 * Two consent provider choices as plain constants without text labels.
 */
package com.caltavia.ttplugins.core.enums;

public enum ConsentProviderType {
    UMP, TTP
}
