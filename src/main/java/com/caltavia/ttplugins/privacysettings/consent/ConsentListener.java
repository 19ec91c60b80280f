/*
 * Declares two no-argument callbacks for forget-me events.
 */
package com.caltavia.ttplugins.privacysettings.consent;

public interface ConsentListener {
    void onForgetMe();

    void onServerActionFinished();
}
