/*
 * Timer tick that retries the user id fetch while none is stored, and stops the timer once an id
 * exists or the attempt count reaches 10.
 */
package com.caltavia.ttplugins.privacysettings.consent;

import android.util.Log;

import java.util.TimerTask;

public final class UserIdRetryTask extends TimerTask {
   public final TTPConsent consent;

   public UserIdRetryTask(TTPConsent consent) {
      this.consent = consent;
   }

   @Override
   public final void run() {
      // The counter only advances while the id is empty; starting from 0, this allows nine
      // requests.
      if (this.consent.userIdIsEmpty() && ++this.consent.mGetUserIDAttempts < 10) {
         Log.d(TTPConsent.TAG, "createGetUserIDTimer:: run");
         this.consent.getUserIdFromServer();
      } else {
         Log.d(TTPConsent.TAG, "createGetUserIDTimer:: will stop");
         this.consent.stopGetUserIDTimer();
      }
   }
}
