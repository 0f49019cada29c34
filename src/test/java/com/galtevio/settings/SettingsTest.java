package com.galtevio.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import com.galtevio.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void readsTheDefaultThenTheWrittenValueUnderItsKey() {
        assertFalse(Settings.vibrate.getValue(context));
        assertNull(Settings.soundNotification.getValue(context));
        assertEquals("auto", Settings.nightMode.getValue(context));

        Settings.vibrate.setValue(context, true);
        Settings.soundNotification.setValue(context, "content://media/internal/audio/media/7");

        assertTrue(Settings.vibrate.getValue(context));
        assertEquals("content://media/internal/audio/media/7", Settings.soundNotification.getValue(context));
        // Stored where the notification code reads it directly.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(context.getString(R.string.pref_vibrate_key), false));
    }
}
