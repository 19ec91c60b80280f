package com.caltavia.ttplugins.privacysettings.consent;

/**
 * Interface with no methods; declares none of its own.
 */
public interface ConsentMarker {
}
