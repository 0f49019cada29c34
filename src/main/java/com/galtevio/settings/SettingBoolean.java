/*
 * Reads and writes one on/off preference, turning the key's string resource id into the preference
 * name on every call, so both methods always use the same stored name.
 */
package com.galtevio.settings;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * An on/off setting stored in the default shared preferences under its key's string.
 */
public class SettingBoolean extends Setting {

    private final boolean defaultValue;

    SettingBoolean(int key, boolean defaultValue) {
        super(key);
        this.defaultValue = defaultValue;
    }

    /**
     * Returns defaultValue until a value has been stored under this key.
     */
    public boolean getValue(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(context.getString(getKey()), defaultValue);
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk in the background, so a
     * getValue right after already sees the new value.
     */
    public void setValue(Context context, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(context.getString(getKey()), value).apply();
    }
}
