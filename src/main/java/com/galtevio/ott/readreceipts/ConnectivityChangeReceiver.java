/*
 * Starts the read-receipt service when a broadcast arrives while a network is available. It also
 * clears the alarm retry state at that point. AlarmRetryer switches this receiver on and off
 * through its package-manager component state.
 */
package com.galtevio.ott.readreceipts;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.galtevio.mmssms.MobileNetworkHelper;

public class ConnectivityChangeReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (MobileNetworkHelper.isNetworkAvailable(context)) {
			AlarmRetryer.getInstance(context).cancel();
			context.startService(ReadReceiptService.newIntent(context));
		}
	}

	public static void disable(Context context) {
		setState(context, PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
	}

	public static void enable(Context context) {
		setState(context, PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
	}

	private static void setState(Context context, int state) {
		ComponentName component = new ComponentName(context, ConnectivityChangeReceiver.class);
		// DONT_KILL_APP changes the component state without stopping the running process.
		context.getPackageManager().setComponentEnabledSetting(component, state, PackageManager.DONT_KILL_APP);
	}
}
