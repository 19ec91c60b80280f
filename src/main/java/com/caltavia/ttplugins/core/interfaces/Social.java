/*
 * Gives the game leaderboards, scores, achievements with a double progress value, and sign-in
 * handling, including whether to show a sign-in button.
 */
package com.caltavia.ttplugins.core.interfaces;

public interface Social {
    public void showLeaderboard    (String leaderboardId);
    public void setPlayerScore     (long score, String leaderboardId);
    public void signIn             (boolean fullSignIn);
    public void signOut            ();
    public void showAchievements   ();
    public void reportProgress     (String achievementId, double progress);
    public boolean shouldShowSignInButton();
    public boolean isSignedIn      ();
}
