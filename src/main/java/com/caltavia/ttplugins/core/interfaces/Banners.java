package com.caltavia.ttplugins.core.interfaces;

import com.caltavia.ttplugins.core.interfaces.internal.TTPService;

public interface Banners extends TTPService {

    /**
     *  Request action for banner
     * @param bannerAction - action to perform on the banner
     * @param placement - string that describes in which location we request action on the banner.
     *                     e.g. "PAUSE_MENU" or "JEWELS_SHOP"
     *
     */
    void requestBannerAction(Action bannerAction, String placement);

    /**
     * Only pause and resume are defined; showing and hiding go through BannersUnityBridge.
     */
    enum Action {
        PAUSE,
        RESUME
    }
}
