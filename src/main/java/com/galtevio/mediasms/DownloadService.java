/*
 * Runs media message downloads as a started service: each start intent carries a MediaSms, which
 * is fetched through Downloader and then stored as an MMS, stored as a plain SMS, or saved as a
 * failure with a retry/cancel notification. Every outcome path ends in onDownloadComplete, which
 * drops the message from inprogressDownloads and calls stopIfIdle. Retry and cancel intents first
 * delete their failure record and notification in the background, tracked in currentDeletes so the
 * service does not stop mid-delete. A partial wake lock is held from onCreate to onDestroy.
 */
package com.galtevio.mediasms;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import com.flurry.android.FlurryAgent;
import com.galtevio.BaseFragmentActivity;
import com.galtevio.CurrentInstall;
import com.galtevio.DispatchActivity;
import com.galtevio.R;
import com.galtevio.contacts.Address;
import com.galtevio.google.android.mms.pdu.PduPersister;
import com.galtevio.google.android.mms.pdu.RetrieveConf;
import com.galtevio.location.LocationDatabase;
import com.galtevio.location.RawLocation;
import com.galtevio.mediasms.MediaSmsFailureDatabase.Failure;
import com.galtevio.mmssms.MMSPduBuilder;
import com.galtevio.mmssms.MMSPduBuilder.ImageData;
import com.galtevio.mmssms.MMSSMSUtils;
import com.galtevio.mmssms.MMSStorer;
import com.galtevio.mmssms.MMSStorer.MMSStorerException;
import com.galtevio.mmssms.MMSStorer.Result;
import com.galtevio.mmssms.SMSStorer;
import com.galtevio.mmssms.SMSStorer.SMSStorerException;
import com.galtevio.notifications.FailedDownloadBuilder;
import com.galtevio.notifications.message.MessageNotification;
import com.galtevio.utils.CancelableAsyncTask;
import com.galtevio.utils.CrashlyticsWrapper;
import com.galtevio.utils.UnboundService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

public class DownloadService extends UnboundService {
    private static final String FLURRY_EVENT_PREFIX = "media sms ";

    private static final String PREFIX = DownloadService.class.getPackage().getName();
    private static final String EXTRA_MEDIA_SMS = PREFIX + ".media_sms";
    private static final String EXTRA_FAILURE = PREFIX + ".failure";

    private static final String ACTION_RETRY = PREFIX + ".Retry";
    private static final String ACTION_CANCEL = PREFIX + ".Cancel";

    private static final String WAKE_LOCK_TAG = "media_sms_download";

    private static final Uri FAILED_NOTIFICATION_BASE = Uri.parse("failed-notification://");

    /**
     * Builds the start intent for a plain download; it has no action, so onStartCommand sends it
     * down the download branch.
     */
    public static Intent newIntent(Context context, String number, String body, Uri uri) {
        Intent i = new Intent(context, DownloadService.class);
        i.putExtra(EXTRA_MEDIA_SMS, new MediaSms(number, body, uri));

        return i;
    }

    /**
     * Carries only the failure, not a MediaSms, because onStartCommand never reaches the download
     * branch for ACTION_CANCEL. FLAG_UPDATE_CURRENT replaces the extras of a matching pending
     * intent, and the per-failure data URI limits matching to the same failure.
     */
    public static PendingIntent getCancelIntent(
            Context context, Failure f)
    {
        Intent i = new Intent(context, DownloadService.class);
        // Hack: Set data uri so different notifications aren't updated by the
        // Intent
        i.setData(ContentUris.withAppendedId(FAILED_NOTIFICATION_BASE, f.id));
        i.setAction(ACTION_CANCEL);
        i.putExtra(EXTRA_FAILURE, f);
        PendingIntent pending = PendingIntent.getService(
                context,
                0, // Unused
                i,
                PendingIntent.FLAG_UPDATE_CURRENT);
        return pending;
    }

    /**
     * Starts from newIntent, so besides the failure it carries a MediaSms rebuilt from the
     * failure's number, body and uri; onStartCommand removes the old notification and then
     * downloads the message again.
     */
    public static PendingIntent getRetryIntent(
            Context context, Failure f)
    {
        Intent i = newIntent(context, f.number, f.body, f.uri);
        // Hack: Set data uri so different notifications aren't updated by the
        // Intent
        i.setData(ContentUris.withAppendedId(FAILED_NOTIFICATION_BASE, f.id));
        i.setAction(ACTION_RETRY);
        i.putExtra(EXTRA_FAILURE, f);
        PendingIntent pending = PendingIntent.getService(
                context,
                0, // Unused
                i,
                PendingIntent.FLAG_UPDATE_CURRENT);
        return pending;
    }

    private static void logEvent(String eventName) {
        FlurryAgent.logEvent(FLURRY_EVENT_PREFIX + eventName);
    }



    /**
     * Messages whose download has started and not yet reached onDownloadComplete; the service
     * stops only when this list and currentDeletes are both empty.
     */
    private final List<MediaSms> inprogressDownloads =
            new ArrayList<MediaSms>();
    /**
     * Retry/cancel intents whose failure record and notification are still being removed in the
     * background.
     */
    private final Set<Intent> currentDeletes =
            new HashSet<Intent>();
    private Downloader downloader;
    private PowerManager.WakeLock wakeLock;



    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        // Handle Retry/Cancel
        if (ACTION_RETRY.equals(action) || ACTION_CANCEL.equals(action)) {
            removeNotification(intent);
        }

        // Cancel ends here with no download, and stopIfIdle keeps the service running while the
        // delete just started is still in currentDeletes. Retry falls through to the download
        // branch along with plain start intents.
        if (ACTION_CANCEL.equals(action)) {
            stopIfIdle();
        } else {
            // Get extras
            MediaSms message
                    = intent.<MediaSms>getParcelableExtra(EXTRA_MEDIA_SMS);

            download(message);
        }

        // The service is not recreated after its process is killed unless start intents are still
        // pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        // Runs once per service instance, before the first onStartCommand; the downloader and wake
        // lock are shared by every download in this instance.
        downloader = new Downloader(this);

        // Acquire wake lock while we download the image
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKE_LOCK_TAG);
        // Held for the service's whole lifetime and released only in onDestroy, so the CPU stays
        // awake until stopSelf has run after the last download and delete.
        wakeLock.acquire();

        BaseFragmentActivity.startFlurryAgent(getApplicationContext());
    }

    @Override
    public void onDestroy() {
        BaseFragmentActivity.stopFlurryAgent(getApplicationContext());
        wakeLock.release();
    }

    private void removeNotification(final Intent intent) {
        // Keep track of a delete so we don't stop service before notification
        // state is updated
        currentDeletes.add(intent);
        new CancelableAsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                Failure failure =
                        (Failure) intent.getParcelableExtra(EXTRA_FAILURE);
                // Deletes the stored failure record by its id and then cancels the notification
                // keyed by the same id, using the failure parcelled into the retry or cancel
                // intent.
                MediaSmsFailureDatabase.getInstance(DownloadService.this).delete(failure.id);
                NotificationBuilder.removeNotification(DownloadService.this, failure);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Removing the intent and rechecking idleness together lets whichever task
                // finishes last stop the service.
                currentDeletes.remove(intent);
                stopIfIdle();
            }
        }.executeInParallel();
    }

    private void download(final MediaSms message) {
        // Only the first of overlapping downloads starts the foreground notification; later
        // downloads join the list under the same notification. A random request code keeps its
        // pending intent from matching an earlier one.
        if (inprogressDownloads.isEmpty()) {
            PendingIntent contentIntent = PendingIntent.getActivity(
                    this, // context
                    new Random().nextInt(), // requestCode
                    DispatchActivity.newIntent(this), // intent
                    0); // flags

            // Start foreground service with notification
            startForeground(-3,
                    new NotificationCompat.Builder(getApplicationContext())
                            .setSmallIcon(R.drawable.ic_stat_notify)
                            .setContentTitle(getString(R.string.mms_downloading_notification_title))
                            .setContentText(getString(R.string.mms_downloading_notification_text))
                            .setContentIntent(contentIntent)
                            .setPriority(NotificationCompat.PRIORITY_MIN)
                            .setProgress(0, 0, true).build());
        }

        // Each callback below ends in onDownloadComplete, directly or through onDownloadFailed,
        // which removes this entry again.
        inprogressDownloads.add(message);

        downloader.download(
                message.getUri().toString(),
                CurrentInstall.getInstallId(this),
                new Downloader.Callback() {
                    @Override
                    public void onSuccess(
                            byte[] imageData, String contentType, boolean isTap, String caption, RawLocation location)
                    {
                        storeImage(message, imageData, contentType, isTap, caption, location);
                    }

                    @Override
                    public void onSaveAsSms() {
                        try {
                            // If storing the SMS throws, the message is handled as a failed
                            // download, so it still gets a retry notification and leaves the
                            // in-progress list.
                            saveAsSms(message);
                        } catch (SMSStorerException e) {
                            CrashlyticsWrapper.logException(e);
                            onDownloadFailed(message);
                        }
                    }

                    @Override
                    public void onFailure() {
                        onDownloadFailed(message);
                    }
                });
    }

    private void storeImage(final MediaSms message, final byte[] data, final String contentType, final boolean isTap, final String caption, final RawLocation location) {
        new CancelableAsyncTask<Void, Void, Result>() {
            @Override
            protected Result doInBackground(Void... params) {
                // Null data is passed as null image data, matching the Downloader case where the
                // server's JSON had no media URL.
                RetrieveConf rc = MMSPduBuilder.createMediaSmsRetrieveConf(
                        message.getFrom(),
                        data != null ? new ImageData(data, contentType) : null,
                        isTap,
                        caption);
                Result result;
                try {
                    result = MMSStorer.store(DownloadService.this, rc);
                } catch (MMSStorerException e) {
                    CrashlyticsWrapper.logException(e);
                    // A storage error becomes a null result, which onPostExecute turns into a
                    // failed download.
                    result = null;
                }

                // store the location for this message
                if (location != null && result != null) {
                    // The location is keyed by the stored message's row id, parsed from its URI,
                    // and by the transaction id as an ISO string; it is skipped when there is no
                    // location or storage failed.
                    LocationDatabase.getInstance(DownloadService.this).storeLocation(ContentUris.parseId(result.mmsUri), PduPersister.toIsoString(rc.getTransactionId()), location);
                }
                return result;
            }

            protected void onPostExecute(Result result) {
                if (result == null) {
                    onDownloadFailed(message);
                } else {
                    // Show notification
                    MessageNotification.showMessage(
                            DownloadService.this,
                            new Address(result.from),
                            result.threadId,
                            true);

                    // The notification above uses the sender and thread id returned by the storer
                    // rather than values from the intent.
                    onDownloadComplete(message);

                    // Log downloaded/tap event
                    logEvent(isTap ? "tap downloaded" : "downloaded");
                }
            }
        }.executeInParallel();
    }

    private void onDownloadFailed(final MediaSms message) {
        // Show retry/cancel notification
        new CancelableAsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... params) {
                Context context = DownloadService.this;
                // Saving first yields the failure id from which the notification id and both
                // pending intents' data URIs are built.
                Failure failure = MediaSmsFailureDatabase.getInstance(context).save(
                        message.getFrom(),
                        message.getBody(),
                        message.getUri());

                NotificationBuilder builder = new NotificationBuilder(DownloadService.this, failure);
                builder.buildAndShow(
                        getRetryIntent(context, failure),
                        getCancelIntent(context, failure),
                        false);

                return null;
            }

            protected void onPostExecute(Void result) {
                // Completion runs only after the failure is saved and its notification posted, so
                // idleness is not checked before then.
                onDownloadComplete(message);
            }
        }.executeInParallel();

        // Log download failure
        logEvent("download failed");
    }

    /**
     * Runs synchronously inside the download callback; a throw from storeReceived skips the
     * notification and completion here, leaving the caller's catch to route the message through
     * onDownloadFailed.
     */
    private void saveAsSms(MediaSms message) throws SMSStorerException {
        // Store message
        SMSStorer.storeReceived(
                DownloadService.this,
                message.getFrom(),
                message.getBody());
        Address sender = new Address(message.getFrom());

        MessageNotification.showMessage(
                DownloadService.this,
                sender,
                MMSSMSUtils.getOrCreateThreadId(message.getFrom()),
                false);

        onDownloadComplete(message);

        // Log SMS
        logEvent("saved as SMS");
    }

    private void onDownloadComplete(MediaSms message) {
        inprogressDownloads.remove(message);
        stopIfIdle();
    }

    /**
     * A pending download or a pending failure delete keeps the service alive; this is rechecked
     * after each finished download, each finished delete and each cancel.
     */
    private void stopIfIdle() {
        if (inprogressDownloads.isEmpty()
                && currentDeletes.isEmpty()) {
            stopSelf();
        }
    }

    /**
     * Posts and cancels failure notifications under one fixed tag with an id derived from the
     * failure id, so each failure has its own notification and removeNotification can find it from
     * the failure alone.
     */
    public static class NotificationBuilder extends FailedDownloadBuilder {
        private static final String FAILED_NOTIFICATION_TAG = "media_sms_receive_failure";

        private final Failure failure;

        public NotificationBuilder(Context context, Failure failure) {
            super(context, failure.number);
            this.failure = failure;
        }

        private static int getNotificationId(Failure failure) {
            // Folds the long id into int range: 5 stays 5, while 2147483650 becomes 2147483650 %
            // 2147483647 = 3.
            return (int) (failure.id % Integer.MAX_VALUE);
        }

        /**
         * Posts under the same tag and id that removeNotification cancels.
         */
        protected void showNotification(Notification notification) {
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(
                            Context.NOTIFICATION_SERVICE);
            notificationManager.notify(
                    FAILED_NOTIFICATION_TAG,
                    getNotificationId(failure),
                    notification);
        }

        private static void removeNotification(
                Context context, Failure failure)
        {
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(
                            Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(FAILED_NOTIFICATION_TAG, getNotificationId(failure));
        }
    }
}
