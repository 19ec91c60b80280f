/*
 * Implements the plug-in's key-value storage over SharedPreferences. By default it uses one file
 * named TTPluginsLocalStorage, and getUnityPlayerPrefs reaches Unity's own PlayerPrefs file. Every
 * setter commits at once and returns whether the write succeeded. The getters return the given
 * default, or null for strings and string sets, when a key is missing.
 */
package com.caltavia.ttplugins.core.common;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.caltavia.ttplugins.core.interfaces.TTPILocalStorage;

import java.util.Set;

/**
 * Key-value storage of the plug-in, one SharedPreferences file shared by every instance.
 */
public class TTPLocalStorage implements TTPILocalStorage {
    private static final String PREFS_NAME = "TTPluginsLocalStorage";
    // Unity keeps its PlayerPrefs in this file, named after the package.
    private static final String UNITY_PLAYER_PREFS_SUFFIX = ".v2.playerprefs";

    private final SharedPreferences mPrefs;

    public TTPLocalStorage(Activity activity) {
        this(activity, PREFS_NAME);
    }

    private TTPLocalStorage(Context context, String name) {
        // Uses the application context so the storage does not depend on the activity's lifetime.
        // Instances opened with the same file name see the same data.
        mPrefs = context.getApplicationContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Storage over Unity's PlayerPrefs, so values the game reads or writes are shared.
     */
    public static TTPLocalStorage getUnityPlayerPrefs(Activity activity) {
        // For a package com.example.game, the file is "com.example.game.v2.playerprefs".
        return new TTPLocalStorage(activity, activity.getPackageName() + UNITY_PLAYER_PREFS_SUFFIX);
    }

    @Override
    public boolean setInt(String key, int value) {
        // commit writes synchronously and blocks the calling thread until the write is done. The
        // result is false if the write failed.
        return mPrefs.edit().putInt(key, value).commit();
    }

    @Override
    public int getInt(String key, int defaultValue) {
        return mPrefs.getInt(key, defaultValue);
    }

    @Override
    public boolean setLong(String key, long value) {
        return mPrefs.edit().putLong(key, value).commit();
    }

    @Override
    public long getLong(String key, long defaultValue) {
        return mPrefs.getLong(key, defaultValue);
    }

    @Override
    public boolean setBoolean(String key, boolean value) {
        return mPrefs.edit().putBoolean(key, value).commit();
    }

    @Override
    public boolean getBoolean(String key, boolean defaultValue) {
        return mPrefs.getBoolean(key, defaultValue);
    }

    @Override
    public boolean setFloat(String key, float value) {
        return mPrefs.edit().putFloat(key, value).commit();
    }

    @Override
    public float getFloat(String key, float defaultValue) {
        return mPrefs.getFloat(key, defaultValue);
    }

    @Override
    public boolean setStringSet(String key, Set<String> value) {
        return mPrefs.edit().putStringSet(key, value).commit();
    }

    @Override
    public Set<String> getStringSet(String key) {
        // Returns null when the key is missing, and callers must handle that.
        return mPrefs.getStringSet(key, null);
    }

    @Override
    public String getString(String key) {
        // Returns null when the key is missing.
        return mPrefs.getString(key, null);
    }

    @Override
    public boolean setString(String key, String value) {
        return mPrefs.edit().putString(key, value).commit();
    }

    @Override
    public boolean delete(String key) {
        // Removing a key that does not exist still commits.
        return mPrefs.edit().remove(key).commit();
    }

    @Override
    public boolean hasKey(String key) {
        // Returns true for a key of any stored type, not only the type a later getter expects.
        return mPrefs.contains(key);
    }
}
