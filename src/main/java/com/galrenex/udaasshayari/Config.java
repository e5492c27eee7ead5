/*
 * Wraps a private SharedPreferences file named "config" that holds string settings by key. Every
 * Config built on a context reads and writes the same file.
 */
package com.galrenex.udaasshayari;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, kept in SharedPreferences. getLocal gives null for a key never set.
 */
public class Config {

    public static final boolean CLEAR_CACHE = true;

    private final SharedPreferences prefs;

    public Config(Context context) {
        prefs = context.getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    public String getLocal(String key) {
        return prefs.getString(key, null);
    }

    public void setLocal(String key, String value) {
        // commit() writes before it returns, so a Config created right afterwards reads the new
        // value.
        prefs.edit().putString(key, value).commit();
    }
}
