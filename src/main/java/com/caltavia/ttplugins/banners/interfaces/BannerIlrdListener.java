/*
 * Callback that receives banner ILRD data as a JSON object.
 */
package com.caltavia.ttplugins.banners.interfaces;

import org.json.JSONObject;

public interface BannerIlrdListener {
    void onIlrd(JSONObject ilrd);
}
