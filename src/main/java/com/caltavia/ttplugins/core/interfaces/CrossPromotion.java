/*
 * Checks readiness and shows a cross-promotion for a placement, returning a boolean.
 */
package com.caltavia.ttplugins.core.interfaces;

public interface CrossPromotion {
    boolean isReady();
    boolean show(String placement);
}
