/*
 * Reads and writes one text preference, turning the key's string resource id into the preference
 * name on every call, so both methods always use the same name.
 */
package com.galtevio.settings;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * A text setting stored in the default shared preferences under its key's string.
 */
public class SettingString extends Setting {

    private final String defaultValue;

    SettingString(int key, String defaultValue) {
        super(key);
        this.defaultValue = defaultValue;
    }

    /**
     * Returns defaultValue when nothing is stored; a null default, as soundNotification has, gives
     * null.
     */
    public String getValue(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(context.getString(getKey()), defaultValue);
    }

    /**
     * apply changes memory at once and disk later, so an immediate getValue sees the new text.
     */
    public void setValue(Context context, String value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(context.getString(getKey()), value).apply();
    }
}
