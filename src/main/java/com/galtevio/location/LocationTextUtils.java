/*
 * Decides whether location text applies to a chat thread and stores the per-thread choice. Each
 * choice lives in its own SharedPreferences file, keyed by the thread id's decimal string and
 * defaulting to on. It counts only while the global Settings.locationText is also on.
 * treatmentForMapLanguageExperiment picks alternate wording for English installs first launched at
 * version code 225 or later that are in the experiment.
 */
package com.galtevio.location;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.galtevio.CurrentInstall;
import com.galtevio.R;
import com.galtevio.analytics.Leanplum;
import com.galtevio.settings.Settings;
import com.galtevio.utils.Language;
import com.galtevio.utils.ToastUtils;

public class LocationTextUtils {
	private static final boolean THREAD_DEFAULT = true;

	private static final int MAP_LANGUAGE_VERSION_CODE = 225;

	public static boolean isLocationTextEligible(Context context) {
		return CurrentInstall.getInstallId(context) != null;
	}

	public static void updateSetting(Context context, long threadId, boolean selected) {
		if (selected && !Settings.locationText.getValue(context)) {
			// if the user enables location text from this tooltip, switch the general
			// setting on for them as well
			Settings.locationText.setValue(context, true);

			ToastUtils.showTopToast(context, treatmentForMapLanguageExperiment(context)
					? R.string.location_text_setting_turned_on_map_version
					: R.string.location_text_setting_turned_on,
					Toast.LENGTH_SHORT);
		}

		// Special thread ids never get a per-thread entry, but the global switch above is still
		// turned on for them.
		if (validThreadIdForLocationText(threadId)) {
			getSettingsSharedPrefs(context).edit()
					.putBoolean(String.valueOf(threadId), selected).apply();
		}
	}

	public static boolean getSetting(Context context, long threadId) {
		// The checks are ordered so the preferences file is read only for a valid id with the
		// global setting on; a thread never set returns THREAD_DEFAULT, which is true.
		return validThreadIdForLocationText(threadId)
				&& Settings.locationText.getValue(context)
				&& getSettingsSharedPrefs(context)
				.getBoolean(String.valueOf(threadId), THREAD_DEFAULT);
	}

	public static boolean treatmentForMapLanguageExperiment(Context context) {
		// The experiment lookup comes last, so it is reached only for English installs first
		// launched at version code 225 or later.
		return Language.isEnglish()
				&& CurrentInstall.getFirstLaunchVersion(context) >= MAP_LANGUAGE_VERSION_CODE
				&& Leanplum.getBooleanAndTreatIfUpdated(context,
						"Location text map language", Leanplum.locationTextMapLanguage);
	}

	private static SharedPreferences getSettingsSharedPrefs(Context context) {
		return context.getSharedPreferences("location_text_thread_settings", Context.MODE_PRIVATE);
	}

	// 0, -1 and -2 are special thread ids that have no per-thread setting
	private static boolean validThreadIdForLocationText(long threadId) {
		return threadId != 0L
				&& threadId != -1L
				&& threadId != -2L;
	}
}
