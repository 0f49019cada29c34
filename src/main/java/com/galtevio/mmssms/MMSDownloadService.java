/*
 * Runs MMS downloads in a background service and turns each failed download into a stored failure
 * record with its own notification offering retry and cancel. Download and retry commands hand the
 * message URI and sender number to MMSClient. Retry and cancel commands first delete the stored
 * failure and its notification on a background task. MMSClient reports back through
 * downloadSuccess or downloadFailed, which remove the URI from the in-flight map. The service
 * holds a partial wake lock for its whole lifetime and stops itself once in-flight downloads and
 * pending failure deletions are both empty.
 */
package com.galtevio.mmssms;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import com.flurry.android.FlurryAgent;
import com.galtevio.BaseFragmentActivity;
import com.galtevio.DispatchActivity;
import com.galtevio.R;
import com.galtevio.notifications.FailedDownloadBuilder;
import com.galtevio.utils.CancelableAsyncTask;
import com.galtevio.utils.UnboundService;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class MMSDownloadService extends UnboundService implements MMSClient.DownloadListener {
    /**
     * Kept private because retry intents are only built by getRetryIntent, from a stored failure.
     */
    private static final String ACTION_RETRY = MMSDownloadService.class.getPackage().getName() + ".retry";

    public static final String ACTION_DOWNLOAD = MMSDownloadService.class.getPackage().getName() + ".download";
    public static final String ACTION_CANCEL = MMSDownloadService.class.getPackage().getName() + ".cancel";
    public static final String EXTRA_NUMBER = MMSDownloadService.class.getPackage().getName() + ".from_number";

    private static final String EXTRA_FAILURE = MMSDownloadService.class.getPackage().getName() + ".failure";

    private PowerManager.WakeLock wakeLock;
    /**
     * In-flight downloads, mapping message URI to sender number; the sender is kept so that a
     * failure record can name it.
     */
    private final Map<Uri, String> currentDownloads = new HashMap<Uri, String>();
    /**
     * Cancel and retry intents whose failure-row deletion is still running; while any remain,
     * stopIfIdle will not end the service mid-deletion.
     */
    private final Set<Intent> currentDeletes = new HashSet<Intent>();

    public static PendingIntent getCancelIntent(Context context, MMSFailureDatabase.Failure failure) {
        return makeIntent(context, failure, ACTION_CANCEL);
    }

    public static PendingIntent getRetryIntent(Context context, MMSFailureDatabase.Failure failure) {
        return makeIntent(context, failure, ACTION_RETRY);
    }

    /**
     * The failure URI is set as the intent data, which keeps PendingIntents for different failures
     * distinct despite the shared request code 0, since extras play no part in PendingIntent
     * matching. FLAG_UPDATE_CURRENT refreshes the extras of an existing match for the same URI and
     * action.
     */
    private static PendingIntent makeIntent(Context context, MMSFailureDatabase.Failure failure, String action) {
        Intent intent = new Intent(context, MMSDownloadService.class);
        intent.setData(failure.uri);
        intent.putExtra(EXTRA_NUMBER, failure.sender);
        intent.putExtra(EXTRA_FAILURE, failure);
        intent.setAction(action);

        return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * The wake lock taken here is held until onDestroy, so the CPU stays awake for as long as any
     * download or deletion keeps the service alive.
     */
    @Override
    public void onCreate() {
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getSimpleName());
        wakeLock.acquire();
        BaseFragmentActivity.startFlurryAgent(this);
    }

    @Override
    public void onDestroy() {
        BaseFragmentActivity.stopFlurryAgent(this);
        wakeLock.release();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A retry runs both branches: its old failure record is removed and the download restarts.
        // A cancel only removes the record.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action) || ACTION_RETRY.equals(action)) {
                removeNotification(intent);
            }
            if (ACTION_RETRY.equals(action) || ACTION_DOWNLOAD.equals(action)) {
                download(intent.getData(), intent.getStringExtra(EXTRA_NUMBER));
            }
        }

        // Checked after every command, so a null intent or an unrecognised action stops an
        // otherwise idle service at once.
        stopIfIdle();
        return 2;
    }

    private void stopIfIdle() {
        if (currentDownloads.isEmpty() && currentDeletes.isEmpty()) {
            stopForeground(true);
            stopSelf();
        }
    }

    /**
     * Reads the failure from the intent's parcelled extra, so the intent must have been built by
     * makeIntent. The idle check runs again only after the row and the notification are gone.
     */
    private void removeNotification(final Intent intent) {
        currentDeletes.add(intent);
        new CancelableAsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                MMSFailureDatabase.Failure failure = intent.getParcelableExtra(EXTRA_FAILURE);
                MMSFailureDatabase.getInstance(MMSDownloadService.this).delete(failure.id);
                NotificationBuilder.removeNotification(MMSDownloadService.this, failure);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                currentDeletes.remove(intent);
                stopIfIdle();
            }
        }.executeInParallel();
    }

    @Override
    public void downloadSuccess(Uri uri) {
        FlurryAgent.logEvent("MMS downloaded");
        downloadEnded(uri);
    }

    /**
     * Each failure is saved as a new database row, so a retry that fails again gets a new id and a
     * new notification rather than reusing the old ones.
     */
    @Override
    public void downloadFailed(final Uri uri) {
        // The sender is read here, on the calling thread, before the entry is removed by
        // downloadEnded in onPostExecute.
        final String sender = currentDownloads.get(uri);
        new CancelableAsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                Context context = MMSDownloadService.this;
                MMSFailureDatabase.Failure failure = MMSFailureDatabase.getInstance(context).save(uri, sender);
                NotificationBuilder builder = new NotificationBuilder(MMSDownloadService.this, failure);
                builder.buildAndShow(getRetryIntent(context, failure), getCancelIntent(context, failure), false);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                downloadEnded(uri);
            }
        }.executeInParallel();

        FlurryAgent.logEvent("MMS download failed");
    }

    /**
     * The first download of a batch puts the service in the foreground with an indeterminate
     * progress notification, and later downloads reuse it. Requesting a URI that is already in
     * flight replaces its sender in the single map entry.
     */
    private void download(Uri uri, String number) {
        Context context = getApplicationContext();
        if (currentDownloads.isEmpty()) {
            // A random request code makes this PendingIntent unlikely to match and reuse an
            // earlier one.
            PendingIntent contentIntent = PendingIntent.getActivity(context, new Random().nextInt(), DispatchActivity.newIntent(context), 0);
            startForeground(-1, new NotificationCompat.Builder(getApplicationContext())
                    .setSmallIcon(R.drawable.ic_stat_notify).setContentTitle(context.getString(R.string.mms_downloading_notification_title))
                    .setContentText(context.getString(R.string.mms_downloading_notification_text)).setContentIntent(contentIntent)
                    .setProgress(0, 0, true).build());
        }

        currentDownloads.put(uri, number);
        MMSClient.download(context, uri, this);
    }

    private void downloadEnded(Uri uri) {
        currentDownloads.remove(uri);
        stopIfIdle();
    }

    /**
     * Posts each failure notification under a fixed tag and an id derived from the failure's row
     * id. The static removeNotification can then cancel exactly that notification with the same
     * pair.
     */
    public static class NotificationBuilder extends FailedDownloadBuilder {
        private static final String NOTIFICATION_FAILURE_TYPE = "receive_failure";

        private final MMSFailureDatabase.Failure failure;

        public NotificationBuilder(Context context, MMSFailureDatabase.Failure failure) {
            super(context, failure.sender);
            this.failure = failure;
        }

        @Override
        protected void showNotification(Notification notification) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.notify(NOTIFICATION_FAILURE_TYPE, getNotificationId(failure), notification);
        }

        /**
         * Folds the long row id into int range. For positive ids the result lies between 0 and
         * Integer.MAX_VALUE minus 1; for example, id 2147483648 maps to 1.
         */
        private static int getNotificationId(MMSFailureDatabase.Failure failure) {
            return (int) (failure.id % Integer.MAX_VALUE);
        }

        private static void removeNotification(Context context, MMSFailureDatabase.Failure failure) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.cancel(NOTIFICATION_FAILURE_TYPE, getNotificationId(failure));
        }
    }
}
