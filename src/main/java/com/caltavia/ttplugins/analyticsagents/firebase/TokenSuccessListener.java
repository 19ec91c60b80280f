/*
 * Stores a successful token result on the agent as firebaseInstanceId, logging it first.
 */
package com.caltavia.ttplugins.analyticsagents.firebase;

import android.util.Log;

import com.google.android.gms.tasks.OnSuccessListener;

public final class TokenSuccessListener implements OnSuccessListener {
    public final FirebaseAgent agent;

    public TokenSuccessListener(FirebaseAgent firebaseAgent) {
        this.agent = firebaseAgent;
    }

    @Override
    public final void onSuccess(Object result) {
        // The result is cast to String, and a null result is stored as null.
        String instanceId = (String) result;
        Log.d("IID_TOKEN", instanceId != null ? instanceId : "");
        this.agent.firebaseInstanceId = instanceId;
    }
}
