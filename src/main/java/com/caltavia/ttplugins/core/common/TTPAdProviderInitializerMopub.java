/*
 * Runs a one-time initialization through a single shared instance and notifies waiting listeners
 * when it ends. Only the first caller of performOnce gets initCallback. Listeners that arrive
 * before onPerformEndCallback are queued, and later ones get endCallback at once. The instance's
 * monitor guards the flags and the queue.
 */
package com.caltavia.ttplugins.core.common;

import java.util.ArrayList;
import java.util.List;

public class TTPAdProviderInitializerMopub
{

    public interface Listener
    {
        void initCallback();
        void endCallback();
    }

    private static final TTPAdProviderInitializerMopub ourInstance = new TTPAdProviderInitializerMopub();

    private boolean didPerformOnce = false;
    private boolean didEnd = false;
    private List<Listener> performEndCallbacks = new ArrayList<>();

    public static TTPAdProviderInitializerMopub getInstance()
    {
        return ourInstance;
    }

    public boolean didFinishPerformOnce()
    {
        return didEnd;
    }

    public synchronized void onPerformEndCallback()
    {
        didEnd = true;
        // Each queued listener is notified once and then dropped. From then on didEnd sends
        // performOnce down the direct-call branch instead of queueing.
        for (Listener listener : performEndCallbacks) {
            listener.endCallback();
        }
        performEndCallbacks.clear();
    }

    public void performOnce(Listener listener)
    {
        synchronized (this) {
            if (!didEnd) {
                performEndCallbacks.add(listener);
            } else {
                listener.endCallback();
            }
            if (!didPerformOnce) {
                listener.initCallback();
                didPerformOnce = true;
            }
        }
    }

    private TTPAdProviderInitializerMopub() {
    }
}
