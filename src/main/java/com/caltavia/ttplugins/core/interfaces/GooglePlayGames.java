/*
 * Signs the player in or out of Google Play Games and reports sign-in state; TTPSignInListener
 * gets the signed-in player as a Parcelable, or a failure or sign-out notice.
 */
package com.caltavia.ttplugins.core.interfaces;

import android.os.Parcelable;

public interface GooglePlayGames {
    public boolean isSignedIn();
    public boolean signInWasCanceled();
    public boolean enabled();

    void signIn(boolean fullLogin);
    void signOut();

    public interface TTPSignInListener {
        public void onSignInSuccess(Parcelable player);
        public void onSignInFail();
        public void onSignOut();
    }
    void addGoogleSignInListener(TTPSignInListener gms, boolean isPopup);
}
