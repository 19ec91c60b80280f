/*
 * A HashMap that starts holding one String entry given at construction.
 */
package com.caltavia.ttplugins.analyticsagents.firebase;

import java.util.HashMap;

public final class SingleEntryMap extends HashMap<String, Object> {
    public SingleEntryMap(String key, String value) {
        put(key, value);
    }
}
