/*
 * Callback told when the consent flow has finished.
 */
package com.caltavia.ttplugins.privacysettings.providers;

public interface ConsentDoneListener {
    public void onConsentDone();
}
