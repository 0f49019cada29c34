/*
 * Runs as a started service. Each start command either queues a fresh send, which is tracked in
 * SendState and in the static storesInProgress set, or queues a resend keyed by its PDU Uri.
 * Sender reports back through the SenderCallback methods. Those update SendState, announce store
 * results with a local broadcast, and call stopSelf once SendState has nothing in progress.
 * onCreate takes the wake lock, shows the foreground notification and builds the Sender; onDestroy
 * undoes all three.
 */
package com.galtevio.mediasms;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.galtevio.BaseFragmentActivity;
import com.galtevio.DispatchActivity;
import com.galtevio.R;
import com.galtevio.location.RawLocation;
import com.galtevio.utils.ToastUtils;
import com.galtevio.utils.UnboundService;

import java.util.Collection;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

/**
 * Sends media (or a text with a location) to each number in-app or as an SMS holding the media
 * link, and resends a stored one. Sender does the work on its own thread; SendState tracks what is
 * in flight. It stays in the foreground holding a partial wake lock until nothing is in flight.
 * Each new send's store ends in an ACTION_STORED local broadcast carrying its store token.
 */
public class SendService extends UnboundService implements Sender.SenderCallback {
    private static final String PREFIX = SendService.class.getPackage().getName();
    /**
     * These are public so callers can match an ACTION_STORED broadcast to the store token of the
     * intent they started.
     */
    public static final String ACTION_STORED = PREFIX + ".STORED";
    public static final String EXTRA_STORE_TOKEN = PREFIX + ".STORE_TOKEN";
    public static final String EXTRA_STORE_SUCCESSFUL = PREFIX + ".STORE_SUCCESSFUL";

    private static final String ACTION_SEND = PREFIX + ".SEND";
    private static final String ACTION_RESEND = PREFIX + ".RESEND";
    private static final String EXTRA_NUMBERS = PREFIX + ".NUMBERS";
    private static final String EXTRA_CAPTION = PREFIX + ".CAPTION";
    private static final String EXTRA_LOCATION = PREFIX + ".LOCATION";
    private static final String EXTRA_IS_TAP = PREFIX + ".IS_TAP";
    private static final String EXTRA_USE_OTT = PREFIX + ".USE_OTT";

    /**
     * Store tokens of the sends started and not yet stored. Only touched on the main thread.
     */
    private static final Set<String> storesInProgress = new HashSet<String>();

    /**
     * Each send intent gets a fresh random UUID as its store token, so two sends of the same Uri
     * stay distinct in storesInProgress and in the broadcasts.
     */
    public static Intent newSendIntent(BroadcastNumbers numbers, Uri uri, String caption,
                                       RawLocation location, Context context) {
        Intent i = new Intent(context, SendService.class);
        i.setAction(ACTION_SEND);
        i.setData(uri);
        i.putExtra(EXTRA_NUMBERS, numbers);
        i.putExtra(EXTRA_CAPTION, caption);
        i.putExtra(EXTRA_LOCATION, location);
        i.putExtra(EXTRA_STORE_TOKEN, UUID.randomUUID().toString());
        return i;
    }

    public static Intent newTapIntent(BroadcastNumbers numbers, Uri uri, Context context) {
        Intent i = newSendIntent(numbers, uri, null, null, context);
        i.putExtra(EXTRA_IS_TAP, true);
        return i;
    }

    /**
     * Resends carry no store token, so they never enter storesInProgress and never produce an
     * ACTION_STORED broadcast.
     */
    public static Intent newResendIntent(Uri pduUri, boolean useOtt, Context context) {
        Intent i = new Intent(context, SendService.class);
        i.setAction(ACTION_RESEND);
        i.setData(pduUri);
        i.putExtra(EXTRA_USE_OTT, useOtt);
        return i;
    }

    /**
     * A token is added in onStartCommand and removed in broadcastStored, whether the store
     * succeeds or fails.
     */
    public static boolean isStoreInProgress(String storeToken) {
        return storesInProgress.contains(storeToken);
    }

    private final SendState sendState = new SendState();
    private Sender sender;
    private PowerManager.WakeLock wakeLock;

    @Override
    public void onCreate() {
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                SendService.class.getSimpleName());
        // Held from creation until onDestroy, so the CPU keeps running while sends are in flight,
        // even with the screen off.
        wakeLock.acquire();

        BaseFragmentActivity.startFlurryAgent(getApplicationContext());

        // A random request code keeps this PendingIntent from matching, and reusing, an earlier
        // one with the same intent.
        PendingIntent contentIntent = PendingIntent.getActivity(this, new Random().nextInt(),
                DispatchActivity.newIntent(this), 0);
        // The foreground notification with indeterminate progress keeps the service at foreground
        // priority while sends run; startForeground requires a non-zero id.
        startForeground(-7, new NotificationCompat.Builder(getApplicationContext())
                .setSmallIcon(R.drawable.ic_stat_notify)
                .setContentTitle(getString(R.string.media_sms_send_title))
                .setContentText(getString(R.string.media_sms_send_text))
                .setContentIntent(contentIntent)
                .setProgress(0, 0, true)
                .build());

        sender = new Sender(this, this);
    }

    @Override
    public void onDestroy() {
        sender.shutdown();
        stopForeground(true);
        BaseFragmentActivity.stopFlurryAgent(getApplicationContext());
        wakeLock.release();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Uri uri = intent.getData();
        if (ACTION_RESEND.equals(intent.getAction())) {
            // A resend of a message already in flight is dropped.
            if (sendState.addNewResend(uri)) {
                sender.enqueueResend(uri, intent.getBooleanExtra(EXTRA_USE_OTT, false));
            }
        } else {
            // A send intent must carry the numbers extra; without it getNumberMap is called on
            // null and throws.
            BroadcastNumbers numbers = intent.getParcelableExtra(EXTRA_NUMBERS);
            UnstoredSend unstoredSend = new UnstoredSend(numbers.getNumberMap(),
                    uri,
                    intent.getStringExtra(EXTRA_CAPTION),
                    (RawLocation) intent.getParcelableExtra(EXTRA_LOCATION),
                    intent.getBooleanExtra(EXTRA_IS_TAP, false),
                    intent.getStringExtra(EXTRA_STORE_TOKEN));
            // The token is registered before the send is queued, so isStoreInProgress is already
            // true for the caller that started the service.
            storesInProgress.add(unstoredSend.storeToken);
            sendState.addUnstoredSend(unstoredSend);
            sender.enqueueSend(unstoredSend);
        }

        // If the process is killed, the intent is not redelivered.
        return START_NOT_STICKY;
    }

    @Override
    public void onSenderFailure(Collection<Uri> pduUris) {
        sendState.removeUris(pduUris);
        stopIfFinished();
    }

    @Override
    public void onSenderFailure(UnstoredSend unstoredSend) {
        // A send that failed before it was stored leaves SendState, shows a toast, and still ends
        // with an unsuccessful ACTION_STORED so waiting callers are released.
        sendState.removeUnstoredSend(unstoredSend);
        ToastUtils.showLongTopToast(this, R.string.error_messaging_send_default);
        broadcastStored(unstoredSend, false);
        stopIfFinished();
    }

    @Override
    public void onSenderUnstoredSendStored(UnstoredSend unstoredSend, Collection<Uri> pduUris) {
        sendState.storeUnstoredSend(unstoredSend, pduUris);
        broadcastStored(unstoredSend, true);
    }

    @Override
    public void onSenderSuccess(Collection<Uri> pduUris) {
        sendState.removeUris(pduUris);
        stopIfFinished();
    }

    private void broadcastStored(UnstoredSend unstoredSend, boolean successful) {
        // The token is removed before broadcasting, so isStoreInProgress is already false when
        // receivers handle ACTION_STORED.
        storesInProgress.remove(unstoredSend.storeToken);

        Intent bc = new Intent(ACTION_STORED);
        bc.putExtra(EXTRA_STORE_TOKEN, unstoredSend.storeToken);
        bc.putExtra(EXTRA_STORE_SUCCESSFUL, successful);
        LocalBroadcastManager.getInstance(this).sendBroadcast(bc);
    }

    private void stopIfFinished() {
        // Only the terminal callbacks reach this check, so a stored send keeps the service alive
        // until its Uris finish.
        if (!sendState.anyInProgress()) {
            stopSelf();
        }
    }
}
