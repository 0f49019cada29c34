/*
 * Checks that ThemeUtils applies the night or day theme according to the night mode setting and
 * the local hour. Each test first marks the welcome as dismissed at time 0. themeAt moves the
 * default time zone so the local clock shows the wanted hour, stores the mode, and applies the
 * theme to a new wrapper context. It then reads the theme_name attribute back. The original
 * default zone is restored after each test.
 */
package com.galtevio.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

import com.galtevio.R;
import com.galtevio.settings.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class ThemeUtilsTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Captured at construction so restoreTimeZone can put the default zone back.
     */
    private final TimeZone timeZone = TimeZone.getDefault();

    @Before
    public void welcomeDismissedLongAgo() {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("welcome_modal_dismissed", true)
                .putLong("welcome_modal_dismissed_time", 0).commit();
    }

    @After
    public void restoreTimeZone() {
        TimeZone.setDefault(timeZone);
    }

    @Test
    public void picksTheNightThemeByModeAndHour() {
        // In auto mode the hour decides: 23 gives night and 12 gives day; always and never ignore
        // the hour.
        assertEquals("nightTheme", themeAt(23, "auto"));
        assertEquals("dayTheme", themeAt(12, "auto"));
        assertEquals("nightTheme", themeAt(12, "always"));
        assertEquals("dayTheme", themeAt(23, "never"));
    }

    /** The theme ThemeUtils sets with the clock showing the given hour. */
    private String themeAt(int hour, String mode) {
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // The offset turns the current UTC hour into the wanted one: at UTC hour 20, a wanted 12
        // gives (12 - 20 + 24) % 24 = 16, so GMT+16:00 and local hour 12.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+" + ((hour - utcHour + 24) % 24) + ":00"));
        Settings.nightMode.setValue(app, mode);

        // A new wrapper with theme 0, so the resolved attribute comes only from what setTheme
        // applies.
        Context context = new ContextThemeWrapper(app, 0);
        ThemeUtils.setTheme(context);
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.theme_name, value, true);
        // The theme's name string, such as "nightTheme".
        return value.string.toString();
    }
}
