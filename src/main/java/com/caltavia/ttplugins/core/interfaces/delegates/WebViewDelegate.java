/*
 * Callbacks that ask the host to play a named sound and report that the start animation ended.
 */
package com.caltavia.ttplugins.core.interfaces.delegates;

public interface WebViewDelegate {
  void onPlaySound(String soundName);

  void onStartAnimationEnded();
}
