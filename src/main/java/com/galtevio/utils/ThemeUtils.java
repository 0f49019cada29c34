/*
 * Chooses a day or a night theme for an activity from the saved night-mode setting ("auto",
 * "always" or "never"), the local hour and the state of the welcome modal. Night applies only
 * after the welcome modal is dismissed. "always" forces it, while "auto" applies it from 18:00
 * through 06:59 unless the night theme is timeboxed, meaning the modal was dismissed under three
 * hours ago and the night-mode toast has not yet shown. setTheme must run before the activity
 * inflates its views and shows a one-time toast the first time night applies. hasThemeChanged and
 * shouldRestartActivity compare the wanted theme with the theme_name attribute of the current
 * theme.
 */
package com.galtevio.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.widget.Toast;

import com.galtevio.R;
import com.galtevio.settings.Settings;
import com.galtevio.tabs.Welcome;

import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * ThemeUtils Set of methods to make theme life easier
 *
 */
public class ThemeUtils {

	public static final String DEFAULT_MODE = "auto";
	private static final String MODE_AUTO = "auto";
	private static final String MODE_ALWAYS = "always";
	private static final String MODE_NEVER = "never";

	private static final int HOUR_START = 18; // 24h format
	private static final int HOUR_END = 7; // 24h format

	private static final String PREF_NIGHTMODE_TOASTED = "nightmode_toasted";
	/**
	 * 3 * 60 * 60 * 1000 = 10,800,000 ms, or three hours; the int product fits before it is
	 * widened to long.
	 */
	private static final long HIDE_NIGHT_THEME_TIMEBOX = 3 * 60 * 60 * 1000; // how long to wait before starting nightmode
	
	/**
	 * Insertion order is kept (auto, always, never), and getModesMap hands out a copy, so callers
	 * cannot alter this map.
	 */
	private static final Map<String, Integer> modes = new LinkedHashMap<>();
	static {
		modes.put(MODE_AUTO, R.string.pref_nightmode_night);
		modes.put(MODE_ALWAYS, R.string.pref_nightmode_always);
		modes.put(MODE_NEVER, R.string.pref_nightmode_never);
	}

	public static LinkedHashMap<String, Integer> getModesMap() {
		return new LinkedHashMap<>(modes);
	}

	public static void setTheme(Context context) {
		int idStyle = R.style.dayTheme;

		if (shouldShowNightTheme(context)) {
			idStyle = R.style.nightTheme;

			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

			// The toast shows once per install, and setting this flag also ends the timebox in
			// isNightThemeTimeboxed.
			if (!sharedPreferences.getBoolean(PREF_NIGHTMODE_TOASTED, false)) {
				Toast.makeText(context, context.getString(R.string.nightmode_toast), Toast.LENGTH_LONG).show();

				SharedPreferences.Editor edit = sharedPreferences.edit();
				edit.putBoolean(PREF_NIGHTMODE_TOASTED, true);
				edit.apply();
			}
		}

		context.setTheme(idStyle);
	}

	public static boolean hasThemeChanged(Context context) {
		boolean shouldShowNightTheme = shouldShowNightTheme(context);

		TypedValue typedValue = new TypedValue();
		context.getTheme().resolveAttribute(R.attr.theme_name, typedValue, true);
		String currentTheme = (String) typedValue.string;

		// Only a mismatch in either direction counts; a theme_name that is neither string reports
		// no change.
		return (shouldShowNightTheme && "dayTheme".equals(currentTheme))
				|| (!shouldShowNightTheme && "nightTheme".equals(currentTheme));
	}

	public static String getSavedMode(Context context) {
		return Settings.nightMode.getValue(context);
	}

	public static boolean shouldRestartActivity(Context context) {
		boolean shouldRestart = hasThemeChanged(context);

		// During the timebox a pending theme change is held back unless the mode is "always".
		if (shouldRestart && isNightThemeTimeboxed(context)) {
			// theme has timeboxed still, wait for it
			// except if we FORCE it
			if (!MODE_ALWAYS.equals(getSavedMode(context))) {
				shouldRestart = false;
			}
		}

		return shouldRestart;
	}

	public static int getColor(Context context, int resId) {
		TypedValue typedvalueattr = new TypedValue();
		context.getTheme().resolveAttribute(resId, typedvalueattr, true);
		// data holds the resolved value itself, such as a color, while resourceId below holds the
		// referenced resource.
		return typedvalueattr.data;
	}

	public static int getResourceId(Context context, int resId) {
		TypedValue typedvalueattr = new TypedValue();
		context.getTheme().resolveAttribute(resId, typedvalueattr, true);
		return typedvalueattr.resourceId;
	}

	private static boolean shouldShowNightTheme(Context context) {
		String selectedMode = getSavedMode(context);

		boolean modal = Welcome.isModalDismissed(context);
		boolean nightModeToShowForced = modal && (selectedMode.equals(MODE_ALWAYS));
		// For "auto" at 23:00 with the modal dismissed four hours earlier, night applies; if it
		// was dismissed one hour earlier and no toast has shown yet, day applies.
		boolean normalNightMode = modal && !isNightThemeTimeboxed(context) && ((isNightTime() && selectedMode.equals(MODE_AUTO)));

		return nightModeToShowForced || normalNightMode;
	}

	private static boolean isNightTime() {
		Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
		int hour = calendar.get(Calendar.HOUR_OF_DAY);

		// The night window wraps midnight, hence the OR: hours 18 to 23 and 0 to 6 are night, and
		// 7 to 17 are day.
		return hour >= HOUR_START || hour < HOUR_END;
	}

	/**
	 * Panic mode: don't start nightmode if the welcome modal was dismissed less than
	 * {@link ThemeUtils#HIDE_NIGHT_THEME_TIMEBOX} milliseconds ago
	 */
	private static boolean isNightThemeTimeboxed(Context context) {
		boolean toasted = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_NIGHTMODE_TOASTED, false);
		boolean isInTimeBox = (System.currentTimeMillis() - Welcome.getModalDismissedTime(context)) < HIDE_NIGHT_THEME_TIMEBOX;

		// Once the toast has shown, the timebox no longer applies, however recent the dismissal.
		return isInTimeBox && !toasted;
	}
}
