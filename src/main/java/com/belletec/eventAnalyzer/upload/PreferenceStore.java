/*
 * Reads and writes long and string values in one private SharedPreferences file shared by every
 * instance, returning the caller's default when a key is absent. Each put uses its own editor and
 * apply, which updates memory at once and writes to disk asynchronously.
 */
package com.belletec.eventAnalyzer.upload;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Key — value store. Stores in preferences.
 */

public final class PreferenceStore {
    private SharedPreferences prefs = null;

    public PreferenceStore(final Context context) {
        this.prefs = context.getSharedPreferences("com.belletec.eventAnalyzer.main.info", Context.MODE_PRIVATE);
    }

    public long getLong(String key, long defValue) {
        return prefs.getLong(key, defValue);
    }

    public String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    /**
     * Each put commits on its own, so writing several values costs one apply per value.
     */
    public void putLong(String name, long value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(name, value);
        editor.apply();
    }

    public void putString(String key, String value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.apply();
    }

}
