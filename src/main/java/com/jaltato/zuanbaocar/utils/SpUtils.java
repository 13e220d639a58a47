/*
 * Wraps one private SharedPreferences file named zuanbaocar. Its typed getters return the given
 * default when a key is missing, and each setter commits a single value.
 */
package com.jaltato.zuanbaocar.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's preferences store.
 */
public class SpUtils {
    private final SharedPreferences sp;

    public SpUtils(Context context) {
        sp = context.getSharedPreferences("zuanbaocar", Context.MODE_PRIVATE);
    }

    public int getInt(String key, int def) {
        return sp.getInt(key, def);
    }

    public void putInt(String key, int value) {
        // apply() writes to disk in the background, while getters see the new value at once.
        sp.edit().putInt(key, value).apply();
    }

    public String getString(String key, String def) {
        return sp.getString(key, def);
    }

    public void putString(String key, String value) {
        sp.edit().putString(key, value).apply();
    }

    public boolean getBoolean(String key, boolean def) {
        return sp.getBoolean(key, def);
    }

    public void putBoolean(String key, boolean value) {
        sp.edit().putBoolean(key, value).apply();
    }
}
