/*
 * Empty abstract base type with no fields or methods.
 */
package com.caltavia.ttplugins.privacysettings.providers;

public abstract class ConsentProviderBase {
}
