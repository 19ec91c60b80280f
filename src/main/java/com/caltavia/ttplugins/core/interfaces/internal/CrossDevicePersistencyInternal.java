/*
 * Reports a Google Play Services sign-in and passes the account as an untyped Object.
 */
package com.caltavia.ttplugins.core.interfaces.internal;

public interface CrossDevicePersistencyInternal {
  void onSignedInToGooglePlayServices(Object account);
}
