package com.caltavia.ttplugins.core.interfaces.internal;

/**
 * Outbound channel to Unity, either by function name or through the event system.
 */
public interface TTPUnityMessenger {
  /**
   * Description:
   * <ul>
   * <li>Send message to unity</li>
   * </ul>
   * Params:
   * <ul>
   * <li>unitySendMessage(String fName, String fData)</li>
   * <li>fName -> message func name</li>
   * <li>fData -> message func data</li>
   * </ul>
   */
  void unitySendMessage(String fName, String fData);

  /**
   * Description:
   * <ul>
   * <li>Send message to unity event system</li>
   * </ul>
   * Params:
   * <ul>
   * <li>unitySendMessagePsdkEventSystem(String evtData)</li>
   * <li>evtData -> event data message</li>
   * </ul>
   */
  void unitySendMessagePsdkEventSystem(String evtData);
}
