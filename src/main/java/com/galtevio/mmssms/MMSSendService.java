/*
 * An unbound Android service that runs MMS sends in the background. Callers build an intent with
 * getSendText, getSendImage or getSendExisting and start the service with it; onStartCommand then
 * routes the intent by action to MMSClient. Each routed intent stays in activeIntents until its
 * SendCallback fires. While that set is non-empty the service runs in the foreground with an
 * indeterminate progress notification, and once it empties, stopIfIdle stops the service. A
 * partial wake lock is held from onCreate to onDestroy.
 */
package com.galtevio.mmssms;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import com.galtevio.BaseFragmentActivity;
import com.galtevio.DispatchActivity;
import com.galtevio.R;
import com.galtevio.utils.UnboundService;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;

public class MMSSendService extends UnboundService {

    private static final String ACTION_SEND_TEXT;
    private static final String ACTION_SEND_IMAGE;
    private static final String ACTION_SEND_EXISTING;

    private static final String EXTRA_BODY;
    private static final String EXTRA_CAPTION;
    private static final String EXTRA_RECIPIENTS;

    static {
        final String componentName = MMSSendService.class.getName();
        ACTION_SEND_EXISTING = componentName + ".SEND_EXISTING";
        ACTION_SEND_IMAGE = componentName + ".SEND_IMAGE";
        ACTION_SEND_TEXT = componentName + ".SEND_TEXT";

        EXTRA_BODY = componentName + ".BODY";
        EXTRA_CAPTION = componentName + ".CAPTION";
        EXTRA_RECIPIENTS = componentName + ".RECIPIENTS";
    }

    private PowerManager.WakeLock wakeLock;
    /**
     * Sends that have not finished yet. Intent does not override equals, so each delivered Intent
     * object is a separate entry.
     */
    private final Set<Intent> activeIntents = new HashSet<Intent>();

    /**
     * The URI of the stored message to send goes in the intent's data.
     */
    public static Intent getSendExisting(Context context, Uri mediaSmsUri) {
        final Intent intent = getIntent(context, ACTION_SEND_EXISTING);
        intent.setData(mediaSmsUri);
        return intent;
    }

    /**
     * The image URI goes in the data; the caption and recipients go in extras.
     */
    public static Intent getSendImage(Context context, Uri imageUri, String text, String[] recipients) {
        final Intent intent = getIntent(context, ACTION_SEND_IMAGE);
        intent.setData(imageUri);
        intent.putExtra(EXTRA_CAPTION, text);
        intent.putExtra(EXTRA_RECIPIENTS, recipients);
        return intent;
    }

    public static Intent getSendText(Context context, String text, String[] recipients) {
        final Intent intent = getIntent(context, ACTION_SEND_TEXT);
        intent.putExtra(EXTRA_BODY, text);
        intent.putExtra(EXTRA_RECIPIENTS, recipients);
        return intent;
    }

    /**
     * The partial wake lock keeps the CPU running for as long as the service exists, and its tag
     * is the class's simple name.
     */
    @Override
    public void onCreate() {
        final PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getSimpleName());
        wakeLock.acquire();

        BaseFragmentActivity.startFlurryAgent(this);
    }

    /**
     * Releases the lock taken in onCreate and ends the analytics session started there.
     */
    @Override
    public void onDestroy() {
        BaseFragmentActivity.stopFlurryAgent(this);
        wakeLock.release();
    }

    /**
     * For each known action, the intent is tracked before MMSClient is called. If a callback fired
     * during that call, it would find and remove the intent; tracking afterwards would leave it in
     * the set for good. A null intent or an unknown action is never tracked. START_NOT_STICKY
     * means the system does not restart the service after killing it.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {

        if (intent != null) {
            final MMSClient.SendCallback sendCallback = new MMSClient.SendCallback() {
                @Override
                public void sendFinished() {
                    activeIntents.remove(intent);
                    stopIfIdle();
                }
            };

            final String action = intent.getAction();
            if (ACTION_SEND_EXISTING.equals(action)) {
                trackIntent(intent);

                final Uri uri = intent.getData();
                MMSClient.sendExisting(this, uri, sendCallback);
            } else if (ACTION_SEND_IMAGE.equals(action)) {

                final String[] recipients = intent.getStringArrayExtra(EXTRA_RECIPIENTS);
                final String caption = intent.getStringExtra(EXTRA_CAPTION);

                trackIntent(intent);

                final Uri imageUri = intent.getData();
                MMSClient.sendImage(this, recipients, imageUri, caption, sendCallback);
            } else if (ACTION_SEND_TEXT.equals(action)) {

                final String[] recipients = intent.getStringArrayExtra(EXTRA_RECIPIENTS);
                final String body = intent.getStringExtra(EXTRA_BODY);

                trackIntent(intent);

                MMSClient.sendText(this, recipients, body, sendCallback);
            }
        }

        // Does nothing while sends are pending. If nothing was tracked, or every send finished
        // during its call, the service stops here.
        stopIfIdle();

        return Service.START_NOT_STICKY;
    }

    private static Intent getIntent(Context context, String action) {
        final Intent intent = new Intent(context, MMSSendService.class);
        intent.setAction(action);
        return intent;
    }

    /**
     * Only the first active intent starts the foreground notification; later ones just join the
     * set. A random request code gives each PendingIntent its own slot, and setProgress(0, 0,
     * true) makes the bar indeterminate.
     */
    private void trackIntent(Intent intent) {

        if (activeIntents.isEmpty()) {
            final Intent dispatchIntent = DispatchActivity.newIntent(this);
            final Random random = new Random();
            final PendingIntent dispatchPendingIntent = PendingIntent.getActivity(this, random.nextInt(), dispatchIntent, 0);

            final NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext()).setSmallIcon(R.drawable.ic_stat_notify)
                    .setContentTitle(getString(R.string.media_sms_send_title)).setContentText(getString(R.string.media_sms_send_text))
                    .setContentIntent(dispatchPendingIntent).setProgress(0, 0, true);

            startForeground(-7, builder.build());
        }

        activeIntents.add(intent);
    }

    /**
     * stopForeground(true) also removes the notification posted in trackIntent.
     */
    private void stopIfIdle() {

        if (activeIntents.isEmpty()) {
            stopForeground(true);
            stopSelf();
        }
    }
}
