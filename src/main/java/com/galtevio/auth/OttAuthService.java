/*
 * Runs one phone-number verification as a started foreground service. startAuthRequest posts the
 * number through RequestConfirmation; when that succeeds, the returned detector goes to
 * ConfirmNumber and a timeout is scheduled on the main-looper handler. Each ConfirmNumber outcome
 * sets the static status, notifies the registered Listener and stops the service. The static
 * status, listener and current instance are shared with activities, which read progress through
 * getCurrentStatus. The static tryConfirmationMessage and tryConfirmationCode route incoming
 * messages and hand-typed codes to the running instance.
 */
package com.galtevio.auth;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;

import com.galtevio.BaseFragmentActivity;
import com.galtevio.CurrentInstall;
import com.galtevio.DispatchActivity;
import com.galtevio.MainActivity;
import com.galtevio.R;
import com.galtevio.analytics.Event;
import com.galtevio.invite.Invite;
import com.galtevio.net.HelloAsyncHttpClient;
import com.galtevio.settings.Settings;
import com.galtevio.settings.SettingsActivity;
import com.galtevio.utils.E164NormalizedNumber;
import com.galtevio.utils.UnboundService;

public class OttAuthService extends UnboundService {

	private static final String EXTRA_NUMBER = OttAuthService.class.getPackage().getName() + ".number";
	private static final String ACTION_SHOW_AUTH_PROGRESS = ".show_auth_progress";
	
	/**
	 * Milliseconds, counted from when the request started rather than from when the detector
	 * arrives.
	 */
	private static final int WAITING_TIMEOUT = 20000;
	
	public enum Status {
		NONE, WAITING, WAITING_TOO_LONG, FAILED_RETRY, FAILED_IMPOSSIBLE, SUCCEEDED
	}
	/**
	 * Static so that screens can read progress even when no service instance exists. It is WAITING
	 * from the start of a request, then moves to one of the final states, and reset puts it back
	 * to NONE.
	 */
	private static Status currentStatus = Status.NONE;
	
	static Intent getIntent(Context context, String phoneNumberE164) {
		Intent intent = new Intent(context, OttAuthService.class);
		intent.putExtra(EXTRA_NUMBER, phoneNumberE164);
		return intent;
	}

	public static Status getCurrentStatus() {
		return currentStatus;
	}

	public interface FailedConfirmationCallback {
		void onFailed();
	}

	private static Listener listener = null;
	
	interface Listener {
		void onAuthSuccess();
		void onAuthFailure();
		void onAuthDelayed();
	}

	/**
	 * Only the registered listener may reset, or any caller when none is registered. For example,
	 * if activity A is registered and B calls reset(B), nothing changes. A successful reset
	 * cancels in-flight work and stops the running service.
	 */
	static void reset(Listener expectedListener) {
		if (null != OttAuthService.listener && expectedListener != OttAuthService.listener) {
			return;
		}
		
		currentStatus = Status.NONE;
		if (null != currentInstance) {
			currentInstance.cancelCurrent();
			currentInstance.stopSelf();
		}
	}

	static void setListener(Listener listener) {
		OttAuthService.listener = listener;
	}
	
	//Static because it interacts with a static object
	public static boolean tryConfirmationMessage(String fromNumber, String message, FailedConfirmationCallback failedCallback) {
		if (null == currentInstance) {
			return false;
		}
		
		return currentInstance.addConfirmationMessage(fromNumber, message, failedCallback);
	}
	
	//Static because it interacts with a static object
	public static void tryConfirmationCode(String code, FailedConfirmationCallback failedCallback) {
		if (null != currentInstance) {
			currentInstance.addConfirmationCode(code, failedCallback);
		} else {
			failedCallback.onFailed();
		}
	}

	/**
	 * Set in onCreate and cleared in onDestroy, so the static entry points only reach a live
	 * service.
	 */
	private static OttAuthService currentInstance = null;
	
	private Handler mainHandler;
	private HelloAsyncHttpClient client;
	private RequestConfirmation beginRequest;
	private ConfirmNumber confirmNumber;

	/**
	 * The sender is normalized to E.164 before matching. A sender that cannot be normalized is
	 * rejected with false.
	 */
	private boolean addConfirmationMessage(String fromNumber, String message, FailedConfirmationCallback failedCallback) {
		if (null == confirmNumber) {
			return false;
		}
		
		fromNumber = E164NormalizedNumber.get(fromNumber);
		if (null == fromNumber) {
			return false;
		}
		
		return confirmNumber.addConfirmationMessage(fromNumber, message, failedCallback);
	}
	
	private void addConfirmationCode(String code, FailedConfirmationCallback failedCallback) {
		// The confirmation request may still be in flight
		if (null == confirmNumber) {
			failedCallback.onFailed();
			return;
		}
		confirmNumber.addConfirmationCode(code, failedCallback);
	}

	@Override
	public void onCreate() {
		BaseFragmentActivity.startFlurryAgent(getApplicationContext());
		currentInstance = this;
		client = new HelloAsyncHttpClient(this);
		// The timeout runnable is posted here, and cancelCurrent clears every pending callback on
		// it.
		mainHandler = new Handler(Looper.getMainLooper());
	}

	@Override
	public void onDestroy() {
		cancelCurrent();
		currentInstance = null;
		BaseFragmentActivity.stopFlurryAgent(getApplicationContext());
	}

	/**
	 * Shuts down both stages and drops pending timeouts. It runs before each new request, so a
	 * timeout left over from an earlier attempt cannot fire during the new one.
	 */
	private void cancelCurrent() {
		if (null != beginRequest) {
			beginRequest.shutdown();
			beginRequest = null;
		}
		
		if (null != confirmNumber) {
			confirmNumber.shutdown();
			confirmNumber = null;
		}

		mainHandler.removeCallbacksAndMessages(null);
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		// The notification's intent carries the show-progress action. Any other intent is treated
		// as a new request carrying the number extra.
		if (ACTION_SHOW_AUTH_PROGRESS.equals(intent.getAction())) {
			showAuthScreen();
		} else {
			startAuthRequest(intent);
		}
		// With START_NOT_STICKY the system does not recreate the service after killing it, so an
		// interrupted verification is not resumed.
		return START_NOT_STICKY;
	}

	private void showAuthScreen() {
		Intent dispatchIntent = DispatchActivity.newTaskIntent(OttAuthService.this, MainActivity.getActiveThreadId());
		Intent settingsIntent = new Intent(OttAuthService.this, SettingsActivity.class);
		Intent authIntent = new Intent(OttAuthService.this, OttAuthActivity.class);
		// The settings and auth intents are attached to the dispatch intent as additional
		// activities, so a single startActivity opens the auth screen through the dispatcher.
		DispatchActivity.setAdditionalActivities(dispatchIntent, settingsIntent, authIntent);
		startActivity(dispatchIntent);
		
		// With neither stage running, the service was started only to open the screen, so it stops
		// itself.
		if (null == beginRequest && null == confirmNumber) {
			stopSelf();
		}
	}
	
	private void startAuthRequest(Intent intent) {
		cancelCurrent();
		
		// elapsedRealtime keeps counting during device sleep and is not affected by wall-clock
		// changes.
		final long startTime = SystemClock.elapsedRealtime(); 
		
		final String number = intent.getStringExtra(EXTRA_NUMBER);
		beginRequest = new RequestConfirmation(this, client, number, new RequestConfirmation.Listener() {
			@Override
			public void onSuccess(ConfirmationCodeDetector detector) {
				watchForConfirmationCodes(number, detector);
				
				long realtimeDelta = SystemClock.elapsedRealtime() - startTime;
				// The remaining wait is clamped at zero. For example, if 6000 ms have already
				// elapsed, the timeout fires after 14000 ms; if 25000 ms have elapsed, it is
				// posted with 0.
				long timeout = Math.max(0, WAITING_TIMEOUT - realtimeDelta);
				
				mainHandler.postDelayed(new Runnable(){
					@Override
					public void run() {
						timedOut();
					}
				}, timeout);
			}
			@Override
			public void onError(Throwable e) {
				// A failed request ends the attempt as retryable. Stopping the service leads to
				// onDestroy, which cleans up.
				currentStatus = Status.FAILED_RETRY;
				notifyListener();
				stopSelf();
			}
		});
		
		beginRequest.start();
		startForeground();
		currentStatus = Status.WAITING;
	}

	private void watchForConfirmationCodes(final String number, ConfirmationCodeDetector detector) {
		ConfirmNumber.Listener confirmListener = new ConfirmNumber.Listener() {
			@Override
			public void onAuthSuccess(final boolean phoneNumberExisted) {
				// On success the verified number is saved, the ott setting is turned on and
				// pre-ott invite caches are cleared. FriendNotifierService is started only when
				// the number was not already known.
				CurrentInstall.saveVerifiedNumber(OttAuthService.this, number);
				Settings.ott.setValue(OttAuthService.this, true);
				Invite.clearPreOttCaches(OttAuthService.this);
				
				if (!phoneNumberExisted) {
					OttAuthService.this.startService(FriendNotifierService.newIntent(OttAuthService.this));
				}
				setStatusAndStop(Status.SUCCEEDED);
			}
			@Override
			public void onAuthImpossible() {
				setStatusAndStop(Status.FAILED_IMPOSSIBLE);
			}
			@Override
			public void onAuthFailed() {
				setStatusAndStop(Status.FAILED_RETRY);
			}
			@Override
			public void onAuthError(Throwable e) {
				setStatusAndStop(Status.FAILED_RETRY);
			}

			// Every final outcome passes through here. It logs one analytics event, notifies the
			// listener, then stops the service so that onDestroy shuts both stages down.
			private void setStatusAndStop(Status status) {
				OttAuthService.currentStatus = status;
				if (Status.SUCCEEDED == status) {
					Event.logEvent("OTT auth success");
				} else if (Status.FAILED_IMPOSSIBLE == status || Status.FAILED_RETRY == status) {
					Event.logEvent("OTT auth failure");
				}
				notifyListener();
				stopSelf();
			}
		};
		
		confirmNumber = new ConfirmNumber(this, client, number, detector, confirmListener);
		confirmNumber.start();
	}
	
	/**
	 * Only a WAITING status is promoted. If the attempt already finished or was reset, nothing
	 * happens. The service keeps running, so a later outcome still overwrites WAITING_TOO_LONG.
	 */
	private void timedOut() {
		if (currentStatus == Status.WAITING) {
			currentStatus = Status.WAITING_TOO_LONG;
			Event.logEvent("OTT auth delayed");
			notifyListener();
		}
	}

	/**
	 * Each status maps to one callback, and NONE and WAITING produce none. When no screen is
	 * registered the call is skipped, but the status stays readable through getCurrentStatus.
	 */
	private void notifyListener() {
		if (null != listener) {
			switch (currentStatus){
			case SUCCEEDED:
				listener.onAuthSuccess();
				break;
			case FAILED_RETRY:
			case FAILED_IMPOSSIBLE:
				listener.onAuthFailure();
				break;
			case WAITING_TOO_LONG:
				listener.onAuthDelayed();
				break;
			default: //do nothing
				break;
			}
		}
	}
	
	private void startForeground() {
		Intent intent = new Intent(this, OttAuthService.class);
		intent.setAction(ACTION_SHOW_AUTH_PROGRESS);
		// FLAG_UPDATE_CURRENT reuses the same pending intent for every attempt. A tap delivers the
		// show-progress action back to this service.
		PendingIntent pi = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		@SuppressWarnings("deprecation")
		Notification notification = new NotificationCompat.Builder(this)
		.setSmallIcon(R.drawable.ic_stat_notify)
		.setContentIntent(pi)
		.setContentTitle("hello")
		.setContentText(getString(R.string.ott_auth_verifying_notification))
		.setDefaults(0)
		.setPriority(Notification.PRIORITY_MIN)
		.setProgress(0, 0, true)
		.build();
		// The notification shows an indeterminate progress bar at minimum priority, and
		// setDefaults(0) turns off sound, vibration and lights.
		startForeground(-5, notification);
	}
}
