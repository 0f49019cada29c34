/*
 * Takes each new-picture intent and, when notifications are enabled and a URI is present,
 * schedules a NotificationTask. After two seconds that task checks on a background thread that the
 * image file exists, builds the notification, and posts it from the main thread. A newer picture
 * cancels the pending task, so a burst gets one notification. A timestamp kept in shared
 * preferences decides whether the notification's actions open the picker. The service holds a
 * partial wake lock and a handler thread from onCreate until onDestroy.
 */
package com.galtevio.notifications.newpicture;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.text.format.DateUtils;

import com.galtevio.BaseFragmentActivity;
import com.galtevio.R;
import com.galtevio.analytics.Event;
import com.galtevio.utils.CrashlyticsWrapper;
import com.galtevio.utils.ImageUtils;
import com.galtevio.utils.UnboundService;

import java.io.File;
import java.io.IOException;
import java.util.Random;

/**
 * Handles the new picture broadcasts and shows the notification.
 * If a previous picture was taken within a short time window, the notification actions
 * open a picture picker instead.
 */
public class NewPictureService extends UnboundService {

	private static final String ACTION_NEW_PICTURE = NewPictureService.class.getName() + ".new_picture";
	private static final String NOTIFICATION_TAG = "new_picture_notification";
	private static final int NOTIFICATION_ID = 1;
	/**
	 * Any picture arriving within this delay cancels the earlier task, so only the latest one is
	 * notified.
	 */
	private static final long NOTIFICATION_BUILD_DELAY = 2000L;
	/**
	 * A picture taken less than five minutes after the previous one gets picker actions. For
	 * example, pictures 3 minutes apart open the picker, while pictures 6 minutes apart act on the
	 * photo directly.
	 */
	private static final long TIME_WINDOW_FOR_SHOWING_PICKER = DateUtils.MINUTE_IN_MILLIS * 5;

	private PowerManager.WakeLock wakeLock;
	private HandlerThread handlerThread;
	private Handler bgHandler;
	private Handler mainHandler;
	private DelayedBackgroundTask pictureTask;

	static Intent newIntent(Context context, Uri data) {

		Intent intent = new Intent(context, NewPictureService.class);
		intent.setAction(ACTION_NEW_PICTURE);
		intent.setData(data);
		return intent;
	}

	static void clearNotification(Context context) {

		NotificationManager manager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
		manager.cancel(NOTIFICATION_TAG, NOTIFICATION_ID);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Inform the OS we are done with the received intent and will stop ourselves
		NewPictureBroadcastReceiver.completeWakefulIntent(intent);

		String action = intent.getAction();

		if (ACTION_NEW_PICTURE.equals(action)) {

			Event.logEvent("New picture taken");

			Uri uri = intent.getData();

			if (uri != null && NewPictureUtils.shouldShowNewPictureNotification(this)) {
				checkCameraRoll(uri);
			}
		}

		// If we aren't waiting for tasks to finish ...
		if (pictureTask == null) {
			// pictureTask is set in checkCameraRoll and never reset, so once this instance has
			// scheduled a task, stopping is left to that task's onFinished.
			stopSelf();
		}

		// Don't restart if killed
		return Service.START_NOT_STICKY;
	}

	@Override
	public void onCreate() {
		acquireWakeLock();

		// onWork runs on this thread, where it resolves file paths and decodes the icon bitmap.
		// new Handler() binds to the main looper because onCreate runs on the main thread.
		handlerThread = new HandlerThread(getClass().getSimpleName());
		handlerThread.start();

		bgHandler = new Handler(handlerThread.getLooper());
		mainHandler = new Handler();

		BaseFragmentActivity.startFlurryAgent(this);
	}

	@Override
	public void onDestroy() {
		BaseFragmentActivity.stopFlurryAgent(this);
		// Quitting discards any task still queued on the background thread.
		handlerThread.quit();
		releaseWakeLock();
	}

	private void acquireWakeLock() {
		PowerManager mgr = (PowerManager) getSystemService(POWER_SERVICE);
		wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getSimpleName());
		wakeLock.acquire();
	}

	private void releaseWakeLock() {
		wakeLock.release();
	}

	private void checkCameraRoll(Uri uri) {

		// Cancelling before replacing stops the old task from posting a notification or calling
		// stopSelf.
		if (pictureTask != null) {
			pictureTask.cancel();
		}

		long now = System.currentTimeMillis();

		// The prior timestamp is read before being overwritten with now, so the comparison uses
		// the previous picture's time. The first picture ever has none and never shows the picker.
		// For example, lastTime = now - 120000 ms is under 300000 ms, so showPicker is true.
		Long lastTime = getLastTaskTimestamp();
		boolean showPicker = lastTime != null && (now - lastTime) < TIME_WINDOW_FOR_SHOWING_PICKER;
		setLastTaskTimestamp(now);

		pictureTask = new NotificationTask(uri, showPicker, bgHandler, mainHandler, this) {

			@Override
			void onFinished(Notification result) {
				if (result != null) {

					Event.logEvent("New picture shown");

					NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
					manager.notify(NOTIFICATION_TAG, NOTIFICATION_ID, result);
				}

				// The service stops even when onWork returned null, for example when the file no
				// longer exists.
				stopSelf();
			}
		};

		pictureTask.start();
	}

	private void setLastTaskTimestamp(long timestamp) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs.edit().putLong("new_picture_last_photo_timestamp", timestamp).apply();
	}

	private Long getLastTaskTimestamp() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Returns null rather than 0 when nothing was stored, which checkCameraRoll treats as
		// outside the window.
		return prefs.contains("new_picture_last_photo_timestamp") ? prefs.getLong("new_picture_last_photo_timestamp", 0L) : null;
	}

	// --------------------------------------------------------------------------------
	// Inner classes
	// --------------------------------------------------------------------------------

	private static abstract class NotificationTask extends DelayedBackgroundTask<Uri,Notification> {

		/**
		 * A random request code keeps each PendingIntent distinct even when its intent matches an
		 * earlier one under Intent.filterEquals, which ignores extras.
		 */
		private final Random random = new Random();
		private final boolean usePicker;
		private final Context context;

		NotificationTask(Uri param, boolean usePicker, Handler bgHandler, Handler mainHandler, Context context) {
			super(param, bgHandler, mainHandler, NOTIFICATION_BUILD_DELAY);
			this.context = context;
			this.usePicker = usePicker;
		}

		@Override
		public Notification onWork(Uri uri) {

			// If the path can't be resolved or the file is gone, onWork returns null and
			// onFinished posts nothing.
			if (!imageExists(uri)) {
				return null;
			}

			// Setup the required pending intent
			PendingIntent sendIntent = makePendingIntent(NewPictureActivity.ACTION_CLICK_SEND, uri);

			// Build up the notification
			Notification notification;

			NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

			// The large icon is only loaded on API 11 and up.
			if (android.os.Build.VERSION.SDK_INT >= 11) {
				Bitmap bitmap = getLargeIconBitmap(uri);
				if (bitmap != null) {
					builder.setLargeIcon(bitmap);
				}
			}

			builder.setSmallIcon(R.drawable.ic_stat_notify)
					.setContentIntent(sendIntent)
					.setContentTitle(context.getString(R.string.new_picture_notification_title))
					.setContentText(context.getString(R.string.new_picture_notification_text));

			// Action buttons need API 16 and up; Send reuses the content intent, so tapping the
			// body acts like tapping Send.
			if (android.os.Build.VERSION.SDK_INT >= 16) {
				builder.addAction(R.drawable.ic_action_send, context.getString(R.string.new_picture_action_send), sendIntent);
				builder.addAction(R.drawable.ic_action_share, context.getString(R.string.new_picture_action_share), makePendingIntent(NewPictureActivity.ACTION_CLICK_SHARE, uri));
				builder.addAction(R.drawable.ic_action_view, context.getString(R.string.new_picture_action_view), makePendingIntent(NewPictureActivity.ACTION_CLICK_VIEW, uri));
			}

			builder.setAutoCancel(true);
			notification = builder.build();

			return notification;
		}

		private Bitmap getLargeIconBitmap(Uri uri) {

			Resources res = context.getResources();
			int w = res.getDimensionPixelSize(R.dimen.notification_large_icon_width);
			int h = res.getDimensionPixelSize(R.dimen.notification_large_icon_height);

			Bitmap desiredBitmap;
			try {
				// An IOException is logged and yields null, so the notification is still built
				// without a large icon.
				desiredBitmap = ImageUtils.getOrientedImageResizedToFill(uri, w, h, false);
			} catch (IOException e) {
				CrashlyticsWrapper.logException(e);
				desiredBitmap = null;
			}
			return desiredBitmap;
		}

		private PendingIntent makePendingIntent(String action, Uri uri) {

			Intent intent = NewPictureActivity.newIntent(context, action, uri, usePicker);

			return PendingIntent.getActivity(context, random.nextInt(), intent, 0);
		}

		private boolean imageExists(Uri uri) {

			String path = ImageUtils.getRealPathFromURI(uri);
			if (path == null) {
				return false;
			}

			return new File(path).exists();
		}
	}
}
