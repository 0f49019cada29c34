/*
 * Opens one editor when built. Chained putLong calls stage values on that editor, and save()
 * applies them together, with the disk write done in the background.
 */
package com.galtevio.utils;

import android.content.SharedPreferences;

/**
 * Collects preference changes and writes them with one save.
 */
public class PreferencesEditWrapper {

    private final SharedPreferences.Editor editor;

    public PreferencesEditWrapper(SharedPreferences prefs) {
        editor = prefs.edit();
    }

    public PreferencesEditWrapper putLong(String key, long value) {
        editor.putLong(key, value);
        return this;
    }

    public void save() {
        editor.apply();
    }
}
