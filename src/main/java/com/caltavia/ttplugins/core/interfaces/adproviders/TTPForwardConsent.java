/*
 * Receives consent data together with an Android Context to apply it.
 */
package com.caltavia.ttplugins.core.interfaces.adproviders;

import android.content.Context;

import com.caltavia.ttplugins.core.common.TTPConsentData;

public interface TTPForwardConsent {
    void setConsent(Context context, TTPConsentData consentData);
}
