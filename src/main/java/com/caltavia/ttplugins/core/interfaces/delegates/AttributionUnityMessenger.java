/*
 * Callback that receives an installation's media source, campaign id and attribution flag, all as
 * strings.
 */
package com.caltavia.ttplugins.core.interfaces.delegates;

public interface AttributionUnityMessenger {
  void onInstallationChanged(String mediaSource, String campaignId, String isAttributed);
}
