/*
 * Consent form kinds whose string value, also returned by toString, is sent in GDPR consent posts.
 */
package com.caltavia.ttplugins.privacysettings.consent;

public enum ConsentFormType {
  NONE("NONE"),
  ANY("ANY"),
  NO_PURCHASE("NO_PURCHASE"),;

  public final String value;

  ConsentFormType(String value) {
    this.value = value;
  }

  @Override
  public final String toString() {
    return value;
  }
}
