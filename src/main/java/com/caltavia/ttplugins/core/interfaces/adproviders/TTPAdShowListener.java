/*
 * Callbacks for a displayed ad instance: shown, clicked, closed, and ILRD data received.
 */
package com.caltavia.ttplugins.core.interfaces.adproviders;

public interface TTPAdShowListener {
    void onShown(TTPAd adInstance);
    void onClick(TTPAd adInstance);
    void onClosed(TTPAd adInstance);
    void onILRDDataReceived(TTPAd adInstance, TTPILRDData ilrdData);
}
