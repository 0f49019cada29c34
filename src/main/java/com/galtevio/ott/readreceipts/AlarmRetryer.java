/*
 * Schedules retries of the read-receipt service, either as a wakeup alarm or by enabling the
 * network receiver. The attempt count and the start time of the current wait are kept in shared
 * preferences. Setting an alarm disables the receiver, and retryWithNetwork cancels the alarm
 * before enabling it, so only one kind of wait is active at a time. cancel clears all stored
 * state.
 */
package com.galtevio.ott.readreceipts;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;

public class AlarmRetryer {
	private static final String PREFS = "alarm_retryer";
	private static final String KEY_COUNT = "count";
	private static final String KEY_STARTED = "started";
	private static final int QUICK_RETRY_TIME = 60000;
	private static final int QUICK_RETRIES = 5;
	private static final int SLOW_RETRY_TIME = 300000;
	private static final int SLOW_RETRIES = 11;

	private static AlarmRetryer instance;
	private final Context context;

	public static synchronized AlarmRetryer getInstance(Context context) {
		if (instance == null) {
			instance = new AlarmRetryer(context.getApplicationContext());
		}
		return instance;
	}

	/**
	 * The count moves on only once the previous wait has run out. While a wait is still running,
	 * the alarm is set again for the same time.
	 */
	public synchronized void retryLater() {
		if (hasPassedAlarm()) {
			incrementRetries();
		}
		registerAlarm();
	}

	/**
	 * cancel resets the count to zero first, so the increment always leaves a count of 1 with a
	 * fresh start time.
	 */
	public synchronized void retryWithNetwork() {
		cancel();
		incrementRetries();
		ConnectivityChangeReceiver.enable(context);
	}

	public synchronized void cancel() {
		getPrefs().edit().clear().apply();
		getAlarmManager().cancel(makePendingIntent());
		ConnectivityChangeReceiver.disable(context);
	}

	/**
	 * A count above zero means a retry was pending, so it advances one step and sets a new alarm
	 * measured from now.
	 */
	public synchronized void restartIfPending() {
		if (getPrefs().getInt(KEY_COUNT, 0) > 0) {
			getAlarmManager().cancel(makePendingIntent());
			incrementRetries();
			registerAlarm();
		}
	}

	private AlarmRetryer(Context context) {
		this.context = context;
	}

	private boolean hasPassedAlarm() {
		SharedPreferences prefs = getPrefs();
		final int count = prefs.getInt(KEY_COUNT, 0);
		boolean passed = true;
		if (count != 0) {
			long now = SystemClock.elapsedRealtime();
			long started = prefs.getLong(KEY_STARTED, 0);
			// elapsedRealtime counts from boot, so a stored start later than now cannot be
			// compared. The state is cleared and the wait counts as passed.
			if (now < started) {
				// Time went backwards
				cancel();
			} else {
				long delay = getDelayMillis(count);
				if (now < started + delay) {
					passed = false;
				}
			}
		}
		return passed;
	}

	private void incrementRetries() {
		SharedPreferences prefs = getPrefs();
		final int count = prefs.getInt(KEY_COUNT, 0);
		long now = SystemClock.elapsedRealtime();
		prefs.edit().putInt(KEY_COUNT, count + 1).putLong(KEY_STARTED, now).apply();
	}

	private void registerAlarm() {
		SharedPreferences prefs = getPrefs();
		final int count = prefs.getInt(KEY_COUNT, 0);
		long delay = getDelayMillis(count);
		if (delay > 0) {
			long started = prefs.getLong(KEY_STARTED, 0);
			getAlarmManager().set(AlarmManager.ELAPSED_REALTIME_WAKEUP, started + delay, makePendingIntent());
		} else {
			cancel();
		}
		ConnectivityChangeReceiver.disable(context);
	}

	/**
	 * Counts 0 to 5 wait one minute and counts 6 to 16 wait five minutes. From 17 on the delay is
	 * 0, which makes registerAlarm drop all retry state. For example, a count of 6 gives 300000
	 * ms.
	 */
	private long getDelayMillis(int count) {
		if (count <= QUICK_RETRIES) {
			return QUICK_RETRY_TIME;
		} else if (count <= QUICK_RETRIES + SLOW_RETRIES) {
			return SLOW_RETRY_TIME;
		} else {
			return 0;
		}
	}

	/**
	 * Request code 0 with FLAG_UPDATE_CURRENT gives a matching PendingIntent on every call, so set
	 * replaces the earlier alarm and cancel finds it.
	 */
	private PendingIntent makePendingIntent() {
		Intent intent = ReadReceiptService.newIntent(context);
		return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private SharedPreferences getPrefs() {
		return context.getSharedPreferences(PREFS, 0);
	}

	private AlarmManager getAlarmManager() {
		return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	}
}
