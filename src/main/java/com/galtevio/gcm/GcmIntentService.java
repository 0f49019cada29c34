/*
 * Handles each GCM intent on the IntentService worker thread. Only intents that GCM classifies as
 * normal messages are acted on; the "t" extra chooses between starting CheckService and starting
 * FriendJoinedService with the phone_number extra. Every intent, acted on or not, ends by
 * releasing the wake lock taken by GcmBroadcastReceiver.
 */
package com.galtevio.gcm;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.galtevio.notifications.FriendJoinedService;
import com.galtevio.ott.CheckService;

public class GcmIntentService extends IntentService {
    private static final String EXTRA_PHONE_NUMBER = "phone_number";
    private static final String EXTRA_TYPE = "t";
    private static final String TYPE_CHECK_MESSAGES = "check_messages";
    private static final String TYPE_FRIEND_JOINED = "friend_joined";

    public GcmIntentService() {
        super(GcmIntentService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Other message types are ignored but still fall through to the wake lock release below.
        if (isNormalMessage(intent)) {
            final String type = intent.getStringExtra(EXTRA_TYPE);
            if (TYPE_CHECK_MESSAGES.equals(type)) {
                final Intent checkIntent = new Intent(this, CheckService.class);
                startService(checkIntent);
            } else if (TYPE_FRIEND_JOINED.equals(type)) {
                // May be null when the extra is absent; it is passed on as is.
                final String phoneNumber = intent.getStringExtra(EXTRA_PHONE_NUMBER);
                startService(FriendJoinedService.newIntent(this, phoneNumber));
            }
        }

        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * getMessageType classifies the intent; only MESSAGE_TYPE_MESSAGE counts as normal.
     */
    private boolean isNormalMessage(final Intent intent) {
        final GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

        final String messageType = gcm.getMessageType(intent);
        return GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType);
    }
}
