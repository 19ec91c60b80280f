/*
 * Holds a banner events listener; its view getter returns null.
 */
package com.caltavia.ttplugins.core.interfaces.adproviders;

import android.view.View;

public class TTPAdview {

    private TTPBannersEventsListener mListener;

    public View getView() {
        return null;
    }


}
