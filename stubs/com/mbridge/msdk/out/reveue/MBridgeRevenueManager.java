// Stand-in for Mintegral SDK com.mbridge.msdk.out.reveue.MBridgeRevenueManager (called members
// only): the SDK sends the revenue postback to Mintegral's servers; here nothing receives it.
package com.mbridge.msdk.out.reveue;

import android.content.Context;

public class MBridgeRevenueManager {
    public static void track(Context context, MBridgeRevenueParamsEntityForMax entity) {
    }
}
