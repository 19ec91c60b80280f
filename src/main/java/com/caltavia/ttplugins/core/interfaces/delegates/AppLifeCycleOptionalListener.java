/*
 * Gives empty defaults for the app life-cycle listener callbacks, with both boolean callbacks
 * returning false, so a subclass overrides only the events it needs.
 */
package com.caltavia.ttplugins.core.interfaces.delegates;

import android.content.Intent;
import android.os.Bundle;

import com.caltavia.ttplugins.core.TTPAppLifeCycleMgr;
import com.caltavia.ttplugins.core.TTPSessionMgr;

public abstract class AppLifeCycleOptionalListener implements TTPAppLifeCycleMgr.Listener {
  public void onStart(Bundle savedInstanceState) {
  }

  public void onStop() {
  }

  public void onPaused() {
  }

  public void onDestroy() {
  }

  public void onResume(TTPSessionMgr.SessionState state) {
  }

  /**
   * Returns false unless a subclass overrides it, as does onBackPressed below.
   */
  public boolean onActivityResult(final int requestCode, final int resultCode, Intent intent) {
    return false;
  }

  @Override
  public boolean onBackPressed() {
    return false;
  }
}
