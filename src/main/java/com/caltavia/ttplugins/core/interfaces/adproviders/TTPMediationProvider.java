package com.caltavia.ttplugins.core.interfaces.adproviders;

import java.util.List;

public interface TTPMediationProvider {

    /**
     * Initializes the mediation SDK. The listener is called when initialization is complete.
     *
     * @param listener Callback invoked when mediation initialization is complete
     */
    void initializeMediation(TTPMediationProviderListener listener);

    /**
     * debugAdUnitIds lists the ad units used in test or debug mode.
     */
    void setMobileAsConfig(boolean isTestMode, boolean enableLogs, List<String> debugAdUnitIds);

    /**
     * Does nothing by default.
     */
    default void setDisableB2BAdUnits(List<String> adUnitIds) {
    }

    /**
     * onInit tells whether initialization succeeded, so callers can carry on after a failure.
     */
    interface TTPMediationProviderListener {
        void onInit(boolean isSuccess);
    }
}
