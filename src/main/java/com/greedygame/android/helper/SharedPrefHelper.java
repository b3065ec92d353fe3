/*
 * Reads and writes the SDK's settings as strings and booleans through one lazily made instance.
 * Every call opens the preferences through GreedyGameAgent.getAppContext, so each call needs the
 * agent's init to have set the context first.
 */
package com.greedygame.android.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.greedygame.android.agent.GreedyGameAgent;
import com.greedygame.android.constants.PreferenceConstants;

/**
 * The SDK's settings, kept in the game's shared preferences under {@link PreferenceConstants#PREFS_NAME}.
 */
public class SharedPrefHelper {
    private static SharedPrefHelper mInstance;

    public static synchronized SharedPrefHelper getSharedPrefHelper() {
        if (mInstance == null) {
            mInstance = new SharedPrefHelper();
        }
        return mInstance;
    }

    /**
     * The preferences are looked up on each call rather than kept, so nothing is held before the
     * context exists.
     */
    private SharedPreferences prefs() {
        return GreedyGameAgent.getAppContext().getSharedPreferences(PreferenceConstants.PREFS_NAME, Context.MODE_PRIVATE);
    }

    public String getPrefs(String key, String defaultValue) {
        return prefs().getString(key, defaultValue);
    }

    public boolean getPrefs(String key, boolean defaultValue) {
        return prefs().getBoolean(key, defaultValue);
    }

    /**
     * commit() writes synchronously and blocks until the value is stored, so a read right after
     * sees it.
     */
    public void add(String key, String value) {
        prefs().edit().putString(key, value).commit();
    }

    public void add(String key, boolean value) {
        prefs().edit().putBoolean(key, value).commit();
    }
}
