package com.caltavia.ttplugins.core.interfaces.internal;

public interface TTPService {
  /*
    Description:
      used by the internal framework for classes which implement this
      method to provide a version string.
    Return:
      string - version of class implementation
   */
  String getServiceVersion();
}
