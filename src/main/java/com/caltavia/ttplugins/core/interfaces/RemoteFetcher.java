/*
 * Fetches remote data as JSON, by a normal or internal path, and registers readiness listeners.
 */
package com.caltavia.ttplugins.core.interfaces;

import org.json.JSONObject;

public interface RemoteFetcher {
    JSONObject fetch();

    JSONObject fetchInternal();

    void registerToFetcher(Analytics.RemoteValueReadyListener listener);
}
