/*
 * Logs an instance ID request failure under the FirebaseAgent tag and takes no other action.
 */
package com.caltavia.ttplugins.analyticsagents.firebase;

import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;

public final class InstanceIdFailureListener implements OnFailureListener {
    @Override
    public final void onFailure(Exception e) {
        Log.d("FirebaseAgent", "getInstanceId failed - " + e);
    }
}
