/*
 * Stores typed values by string key, with delete and key checks. Each setter returns a boolean
 * result; the number and boolean getters take a default value, but the string and string set
 * getters do not.
 */
package com.caltavia.ttplugins.core.interfaces;

import java.util.Set;

@SuppressWarnings("unused")
public interface TTPILocalStorage {

    public abstract boolean setInt(String key, int value);
    public abstract int getInt(String key, int defaultValue);

    public abstract boolean setLong(String key, long value);
    public abstract long getLong(String key, long defaultValue);

    public abstract boolean setBoolean(String key, boolean value);
    public abstract boolean getBoolean(String key, boolean defaultValue);

    public abstract boolean setFloat(String key, float value);
    public abstract float getFloat(String key, float defaultValue);

    public abstract boolean setStringSet(String key, Set<String> value);
    public abstract Set<String> getStringSet(String key);

    public abstract String getString(String key);
    public abstract boolean setString(String key, String value);

    boolean delete(String key);
    boolean hasKey(String key);
}
