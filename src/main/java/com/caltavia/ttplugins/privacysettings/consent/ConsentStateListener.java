/*
 * Callback that CachedConsentState.setConsent invokes with the source of each notified change.
 */
package com.caltavia.ttplugins.privacysettings.consent;

public interface ConsentStateListener {
   void onConsentStateChanged(ConsentSource source);
}
