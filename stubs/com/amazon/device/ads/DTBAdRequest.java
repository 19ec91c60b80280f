// Stand-in for Amazon APS SDK com.amazon.device.ads.DTBAdRequest (called members only): a bid
// answers on the main looper with a response, or with an AdError for a slot a test made fail
// (failSlot); every request is kept in `requests`.
package com.amazon.device.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DTBAdRequest {
    /** Stand-in only: every request that was loaded. */
    public static final List<DTBAdRequest> requests = Collections.synchronizedList(new ArrayList<>());
    private static final Map<String, String> failures = new HashMap<>();

    public final List<DTBAdSize> sizes = new ArrayList<>();
    public final Map<String, String> customTargets = new LinkedHashMap<>();

    public DTBAdRequest(Context context, DTBAdNetworkInfo networkInfo) {
    }

    /** Stand-in only: makes bids for the slot fail with the message (null clears it). */
    public static synchronized void failSlot(String slotUUID, String message) {
        if (message == null) {
            failures.remove(slotUUID);
        } else {
            failures.put(slotUUID, message);
        }
    }

    /** Stand-in only. */
    public static synchronized void reset() {
        failures.clear();
        requests.clear();
    }

    public void setSizes(DTBAdSize... adSizes) {
        sizes.clear();
        sizes.addAll(Arrays.asList(adSizes));
    }

    public void putCustomTarget(String key, String value) {
        customTargets.put(key, value);
    }

    /**
     * Answers from the failSlot table instead of bidding, and looks up only the first size's slot.
     */
    public void loadAd(DTBAdCallback callback) {
        requests.add(this);
        final String slot = sizes.isEmpty() ? null : sizes.get(0).getSlotUUID();
        final String failure;
        synchronized (DTBAdRequest.class) {
            failure = failures.get(slot);
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            if (failure != null) {
                callback.onFailure(new AdError(failure));
            } else {
                callback.onSuccess(new DTBAdResponse());
            }
        });
    }
}
