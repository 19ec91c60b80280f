// Stand-in for Mintegral SDK com.mbridge.msdk.out.reveue.MBridgeRevenueManager (called members
// only): keeps what it is sent.
package com.mbridge.msdk.out.reveue;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MBridgeRevenueManager {
    public static final List<MBridgeRevenueParamsEntityForMax> tracked =
            Collections.synchronizedList(new ArrayList<>());

    public static void track(Context context, MBridgeRevenueParamsEntityForMax entity) {
        tracked.add(entity);
    }
}
