/*
 * Single callback that signals that mediation initialization has finished.
 */
package com.caltavia.ttplugins.core.interfaces.adproviders;

public interface TTPMediationListener {
    void onMediationInit();
}
