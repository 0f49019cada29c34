/*
 * Holds one sent tap through a cancel window and video processing, and sends it only once both the
 * CANCELABLE_MILLIS timer has fired and TapVideoService has reported success for this processing
 * token. The constructor starts that timer, takes a partial wake lock and registers for processed
 * broadcasts. Whichever of cancelTimeElapsed or processedReceiver runs second calls sendTap, which
 * hands the output to Messaging and then waits for a stored broadcast carrying the returned store
 * token. Cancel, encoding failure and the stored result all finish in cleanup, which releases the
 * wake lock and reports completion to PendingTapManager.
 */
package com.galtevio.chat.tapcam;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.galtevio.R;
import com.galtevio.analytics.Event;
import com.galtevio.mediasms.SendService;
import com.galtevio.mmssms.Messaging;

/*
 * This class controls the current pending Tap. It is responsible for saving the sent Tap
 * via SendService once the recorded video has been processed via TapVideoService 
 */

public class PendingTap {

	/**
	 * Length of the cancel window in milliseconds, used both for the timer posted in the
	 * constructor and for getRemainingMillis.
	 */
	public static final int CANCELABLE_MILLIS = 4000;
	public final String processingToken;
	
	/**
	 * Set only by sendTap; storedReceiver compares incoming broadcasts against it.
	 */
	private String storeToken;
	public final long threadId;
	public final Uri uri;
	public final long timestamp;
	public final String recipient;
	public final boolean useOtt;
	public final TapMetadata tapMetadata;

	private Listener listener;
	
	private final Context appContext;
	private final PowerManager.WakeLock stayAliveWhileWaiting;
	private final Handler mainHandler;

	private boolean hasFinishedProcessing = false;
	private boolean hasTimedOut = false;

	public PendingTap(Context context, long threadId, Uri rawVideoUri, String recipient, boolean useOtt, long timestamp, String processingToken, TapMetadata tapMetadata) {
		this.appContext = context.getApplicationContext();
		this.threadId = threadId;
		this.timestamp = timestamp;
		this.uri = rawVideoUri;
		this.processingToken = processingToken;
		this.tapMetadata = tapMetadata;
		this.recipient = recipient;
		this.useOtt = useOtt;
		
		mainHandler = new Handler(Looper.getMainLooper());
		// The timer counts from construction, while getRemainingMillis counts from the timestamp
		// argument, so the two agree only when timestamp is the current time.
		mainHandler.postDelayed(cancelTimeElapsed, CANCELABLE_MILLIS);
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		stayAliveWhileWaiting = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, PendingTap.class.getSimpleName());
		stayAliveWhileWaiting.acquire();
		
		LocalBroadcastManager.getInstance(context).registerReceiver(processedReceiver, new IntentFilter(TapVideoService.ACTION_PROCESSED));

		Event.logEvent(TapCam.FUNNEL_STARTED);
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}
	
	public long getRemainingMillis() {
		// Example: with timestamp 10000 and the clock at 12500, this returns 10000 + 4000 - 12500
		// = 1500; from 14000 onward it returns 0.
		return Math.max(0, timestamp + CANCELABLE_MILLIS - System.currentTimeMillis());
	}

	public boolean isPending() {
		return getRemainingMillis() > 0;
	}

	public void cancel() {
		if (listener != null) {
			listener.onTapCanceled();
		}
		Event.logEvent(TapCam.FUNNEL_CANCELED);

		cleanup();
	}

	private void handleEncodingError() {
		if (listener != null) {
			listener.onTapEncodingError();
		}
		else {
			// TODO revise (I don't like the implication of a Toast)
			Toast.makeText(appContext, R.string.camera_capture_error, Toast.LENGTH_SHORT).show();
		}
		Event.logEvent(TapCam.FUNNEL_FAILED);
	}
	
	private final BroadcastReceiver processedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts for other processing tokens are ignored, so several taps can share the
			// same action.
			if (processingToken.equals(intent.getStringExtra(TapVideoService.EXTRA_TOKEN))) {
				if (TapVideoService.isSuccessful(processingToken)) {
					hasFinishedProcessing = true;
					// If the window has already elapsed, send now; otherwise cancelTimeElapsed
					// sends once it sees hasFinishedProcessing.
					if (hasTimedOut) {
						sendTap();
					}
					// Only this receiver is removed here, because the tap is still waiting for the
					// stored broadcast.
					LocalBroadcastManager.getInstance(appContext).unregisterReceiver(this);
				}
				else {
					handleEncodingError();
					cleanup();
				}
			}
		}
	};

	private final BroadcastReceiver storedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Matching on the store token ties the result to this tap rather than to another send.
			if (storeToken.equals(intent.getStringExtra(SendService.EXTRA_STORE_TOKEN))) {
				boolean successful = intent.getBooleanExtra(SendService.EXTRA_STORE_SUCCESSFUL, false);

				if (listener != null) {
					listener.onTapStored(successful);
				}
				Event.logEvent(successful ? TapCam.FUNNEL_SUCCEEDED : TapCam.FUNNEL_FAILED);

				cleanup();
			}
		}
	};

	private void sendTap() {
		Uri outputUri = TapVideoService.getOutputUri(processingToken);
		// A missing output is treated like a failed encoding and ends the tap.
		if (outputUri == null) {
			handleEncodingError();
			cleanup();
		}
		else {
			// The stored receiver is registered before Messaging.sendTap is called.
			LocalBroadcastManager.getInstance(appContext).registerReceiver(storedReceiver, new IntentFilter(SendService.ACTION_STORED));
			storeToken = Messaging.sendTap(appContext, outputUri, recipient, useOtt);
		}
	}
	
	private final Runnable cancelTimeElapsed = new Runnable() {
		@Override
		public void run() {
			hasTimedOut = true;
			if (listener != null) {
				listener.onTapTimedOut();
			}
			if (hasFinishedProcessing) {
				sendTap();
			}
		}
	};
	
	private void unregisterReceivers() {
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(appContext);
		lbm.unregisterReceiver(storedReceiver);
		lbm.unregisterReceiver(processedReceiver);
	}
	
	private void cleanup() {
		// Passing null drops every pending callback, including cancelTimeElapsed, so the timer
		// cannot send after the tap has ended.
		mainHandler.removeCallbacksAndMessages(null);
		TapVideoService.cancel(processingToken);
		unregisterReceivers();
		stayAliveWhileWaiting.release();
		// PendingTapManager clears its current tap only if it is still this instance.
		PendingTapManager.getInstance().pendingTapCompleted(this);
	}
	
	public interface Listener {
		void onTapTimedOut();
		void onTapCanceled();
		void onTapEncodingError();
		void onTapStored(boolean successful);
	}
}
