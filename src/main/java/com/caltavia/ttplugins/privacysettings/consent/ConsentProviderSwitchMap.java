/*
 * An empty abstract type with no members or behaviour of its own.
 */
package com.caltavia.ttplugins.privacysettings.consent;

public abstract class ConsentProviderSwitchMap {
}
