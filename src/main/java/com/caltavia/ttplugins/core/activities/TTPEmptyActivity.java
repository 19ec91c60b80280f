/*
 * Trampoline activity that launches a sign-in intent for a result and hands that result to the
 * lifecycle manager before finishing. openActivityForGoogleSignIn stores the intent, request code
 * and manager in static fields, because the system creates the activity instance, and then starts
 * the activity; onCreate reads those fields to launch the intent.
 */
package com.caltavia.ttplugins.core.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.caltavia.ttplugins.core.TTPAppLifeCycleMgr;

public class TTPEmptyActivity extends Activity {

    private static final String TAG = "TTPEmptyActivity";

    private enum StartType {
        GOOGLE_SIGN_IN
    }

    /**
     * Static fields hold one pending request at a time; a second call to
     * openActivityForGoogleSignIn before onCreate runs overwrites the first.
     */
    private static StartType mStartType;
    private static Intent mSignInIntent;
    private static int mRequestCode;
    private static TTPAppLifeCycleMgr mAppLifeCycleMgr;

    public static void openActivityForGoogleSignIn(Activity activity, Intent signInIntent, int requestCode, TTPAppLifeCycleMgr appLifeCycleMgr) {
        Log.d(TAG, "openActivityForGoogleSignIn::");

        TTPEmptyActivity.mStartType = StartType.GOOGLE_SIGN_IN;
        TTPEmptyActivity.mSignInIntent = signInIntent;
        TTPEmptyActivity.mRequestCode = requestCode;
        TTPEmptyActivity.mAppLifeCycleMgr = appLifeCycleMgr;
        activity.startActivity(new Intent(activity, TTPEmptyActivity.class));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult::");
        if (mAppLifeCycleMgr != null) {
            mAppLifeCycleMgr.onActivityResult(requestCode, resultCode, data);
        } else {
            Log.e(TAG, "onActivityResult: mAppLifeCycleMgr is null");
        }
        // The activity finishes after forwarding, whatever the result code, and also when no
        // manager was stored.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity keeps waiting for the pending result. Any other start without
        // openActivityForGoogleSignIn having set a start type finishes right away.
        if (savedInstanceState != null) {
            return;
        }
        if (mStartType == StartType.GOOGLE_SIGN_IN) {
            // Clearing the start type first makes the stored intent launch once; a later plain
            // start of this activity just finishes.
            mStartType = null;
            startActivityForResult(mSignInIntent, mRequestCode);
            return;
        }

        finish();
    }
}
