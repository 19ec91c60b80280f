/*
 * Notified when an age was set while in mixed mode.
 */
package com.caltavia.ttplugins.core.interfaces;

public interface TTPIageSetListener {
    void ageWasSetInMixedMode ();
}
