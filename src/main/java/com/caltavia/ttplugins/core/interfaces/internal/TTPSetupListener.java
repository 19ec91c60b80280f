package com.caltavia.ttplugins.core.interfaces.internal;

import com.caltavia.ttplugins.core.TTPServiceManager;

/**
 * Lets a service re-fetch its dependencies once the whole framework is set up.
 */
public interface TTPSetupListener {
  /**
   * Description:
   * <ul>
   * <li>Main framework's initialisation complete</li>
   * </ul>
   * Params:
   * <ul>
   * <li>onSetupComplete(TTPServiceManager.ServiceMap ttpServiceMap)</li><br>
   * <li>ttpServiceMap -> pointers to services used by the framework</li>
   * </ul>
   */
  void onSetupComplete(TTPServiceManager.ServiceMap ttpServiceMap);
}
