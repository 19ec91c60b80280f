/*
 * Where a consent change came from; DefaultImplicit changes skip the storage cache.
 */
package com.caltavia.ttplugins.privacysettings.consent;

public enum ConsentSource {
  UserAction,
  Cache,
  Server,
  DefaultImplicit,
}
