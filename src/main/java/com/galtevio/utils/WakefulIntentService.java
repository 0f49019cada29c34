/*
 * IntentService base that holds a partial wake lock, tagged with the service name, from onCreate
 * to onDestroy, so the CPU stays awake while queued intents are handled. The lock is acquired once
 * per service instance and released when the service stops after its queue empties.
 */
package com.galtevio.utils;

import android.app.IntentService;
import android.os.PowerManager;

public abstract class WakefulIntentService extends IntentService {

	private final String wakelockTag;
	
	private PowerManager.WakeLock wakeLock;
	
	public WakefulIntentService(String name) {
		super(name);
		this.wakelockTag = name;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
		this.wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, wakelockTag);
		this.wakeLock.acquire();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		wakeLock.release();
	}

}
