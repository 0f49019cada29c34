/*
 * Keeps the new-picture broadcast receiver enabled only while notifications should be shown, which
 * requires both an install with a secret and the user's setting.
 */
package com.galtevio.notifications.newpicture;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import com.galtevio.CurrentInstall;
import com.galtevio.settings.Settings;

public class NewPictureUtils {

	public static void syncBroadcastReceiverEnabledState(Context context) {

		boolean shouldReceiveBroadcasts = shouldShowNewPictureNotification(context);

		ComponentName receiver = new ComponentName(context, NewPictureBroadcastReceiver.class);
		PackageManager pm = context.getPackageManager();
		int enabledSetting = pm.getComponentEnabledSetting(receiver);
		// DEFAULT counts as enabled, so a receiver that was never toggled is treated as on. The
		// state is rewritten only when it differs, and DONT_KILL_APP keeps the process running.
		boolean isEnabled = enabledSetting == PackageManager.COMPONENT_ENABLED_STATE_ENABLED || enabledSetting == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT;

		if (isEnabled != shouldReceiveBroadcasts) {
			pm.setComponentEnabledSetting(receiver,
					shouldReceiveBroadcasts ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
					PackageManager.DONT_KILL_APP);
		}
	}

	public static boolean shouldShowNewPictureNotification(Context context) {
		return CurrentInstall.hasInstallWithSecret(context) && Settings.newPictureNotification.getValue(context);
	}
}
