package com.caltavia.ttplugins.core.interfaces.delegates;

public interface TTPGeoServiceDelegate {
  /*
    Description:
      invoked when the geo has been fetched
    Param:
      String geo - retrieved geo
   */
  void onGeoFetched(String geo);
}
