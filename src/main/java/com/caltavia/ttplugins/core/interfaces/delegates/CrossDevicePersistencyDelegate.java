/*
 * Callbacks that carry string-array data: one for an update and one for a store change with a long
 * result.
 */
package com.caltavia.ttplugins.core.interfaces.delegates;

public interface CrossDevicePersistencyDelegate {
  void onUpdate(String[] data);

  void onStoreChangeReasonKey(String[] data, long result);
}
