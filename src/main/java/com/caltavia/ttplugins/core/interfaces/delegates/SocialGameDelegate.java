/*
 * Callbacks for a social service: connection, the connect dialog, leaderboard and achievements
 * screens opening and closing, and a connection failure with its message.
 */
package com.caltavia.ttplugins.core.interfaces.delegates;

public interface SocialGameDelegate {
  void socialServiceConnected();

  void connectDialogWillShow();

  void connectDialogDidClose();

  void leaderboardWillShow();

  void leaderboardDidClose(boolean success);

  void achievementsWillShow();

  void achievementsDidClose(boolean success);

  void connectionFailed(String msg);
}
