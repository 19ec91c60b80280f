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
     * testDevices lists the devices that get test ads.
     */
    void setMobileAsConfig(boolean childDirected, boolean isUA, List<String> testDevices);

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
