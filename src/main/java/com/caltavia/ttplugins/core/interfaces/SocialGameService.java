/*
 * Connects to a social game service, submits scores and achievements, shows leaderboards and
 * achievements, and takes activity results back through onActivityResult.
 */
package com.caltavia.ttplugins.core.interfaces;

import android.content.Intent;

public interface SocialGameService {
	/**
	 * Three consecutive request codes, 1661 to 1663, which onActivityResult can tell apart by its
	 * requestCode argument.
	 */
	public static final int REQUEST_RESOLVE_ERROR           = 1661;
	public static final int GOOGLE_SERVICE_SHOW_LEADER      = 1662;
	public static final int GOOGLE_SERVICE_SHOW_ACHIEVEMENT = 1663;

	public void connect                     ();
	public void fullConnect                 ();
	public void disConnect                  ();
	public String getUserName               ();
	public boolean submitScore              (String leaderboardId, int score);
	public boolean unlockAchievement        (String achievementId);
	public boolean submitAchievements       (String achievementId, int numSteps);
	public boolean revealAchievement        (String achievementId);
	public boolean showLeaderboards         (String leaderboardId);
	public boolean showAchievements         ();
	public boolean isConnected              ();
	public void onActivityResult            (int requestCode, int resultCode, Intent data);

}
