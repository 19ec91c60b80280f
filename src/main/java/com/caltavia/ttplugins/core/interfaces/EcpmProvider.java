/*
 * Supplies one eCPM figure as a float, with no type argument.
 */
package com.caltavia.ttplugins.core.interfaces;

public interface EcpmProvider {
    float getEcpm();
}
