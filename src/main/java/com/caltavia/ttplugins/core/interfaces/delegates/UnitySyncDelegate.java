/*
 * Sends a named message with string data, in one form returning a string reply and in the other
 * returning nothing.
 */
package com.caltavia.ttplugins.core.interfaces.delegates;

public interface UnitySyncDelegate {
  String sendSyncMessageWithReturn(String funcName, String data);

  void sendSyncMessage(String funcName, String data);
}
