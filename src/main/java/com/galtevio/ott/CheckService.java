/*
 * Runs one Checker pass at a time. It holds a partial wake lock from onCreate to onDestroy, so the
 * CPU stays up until the service stops itself.
 */
package com.galtevio.ott;

import android.content.Intent;
import android.os.PowerManager;

import com.galtevio.BaseFragmentActivity;
import com.galtevio.CurrentInstall;
import com.galtevio.net.HelloAsyncHttpClient;
import com.galtevio.utils.UnboundService;

public class CheckService extends UnboundService {
	
	private PowerManager.WakeLock wakeLock;
	private HelloAsyncHttpClient client;
	private boolean checkInProgress = false;
	private boolean checkQueued = false;
	
	@Override
	public void onCreate() {
		PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, CheckService.class.getSimpleName());
		wakeLock.acquire();
		BaseFragmentActivity.startFlurryAgent(this);
		client = new HelloAsyncHttpClient(this);
	}
	
	@Override
	public void onDestroy() {
		BaseFragmentActivity.stopFlurryAgent(this);
		wakeLock.release();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A start during a running check only sets a flag, so any number of such starts collapse
		// into a single follow-up check.
		if (checkInProgress) {
			checkQueued = true;
		} else {
			checkInProgress = true;
			check();
		}
		return START_NOT_STICKY;
	}
	
	private void check() {
		// Without a verified number there is nothing to check, so the service stops at once.
		if (CurrentInstall.getVerifiedNumber(this) == null) {
			checkQueued = false;
			stopSelf();
		} else {
			Checker checker = new Checker(this, client, new Checker.CheckerListener() {
				@Override
				public void onCheckComplete() {
					// Each pass builds a fresh Checker, because a finished one has already quit
					// its worker thread.
					if (checkQueued) {
						checkQueued = false;
						check();
					} else {
						stopSelf();
					}
				}
			});
			checker.check();
		}
		
	}

}
