/*
 * Web form provider fixed to the non-TCF bundled page, adding an autoShow setting fixed at
 * construction and a mutable formShown flag.
 */
package com.caltavia.ttplugins.privacysettings.providers;

import com.caltavia.ttplugins.core.common.TTPAppInfo;
import com.caltavia.ttplugins.privacysettings.consent.CachedConsentState;

public final class NonTcfWebFormProvider extends BaseWebFormProvider {
    public boolean formShown = false;
    public final boolean autoShow;

    public NonTcfWebFormProvider(TTPAppInfo appInfo, CachedConsentState consentManager, String store, boolean autoShow) {
        super(appInfo, consentManager, store, false);

        this.autoShow = autoShow;
    }
}
