/*
 * Hands each incoming GCM broadcast to GcmIntentService through startWakefulService, which holds a
 * wake lock until that service calls completeWakefulIntent.
 */
package com.galtevio.gcm;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Explicitly specify that GcmIntentService will handle the intent.
        intent.setClass(context, GcmIntentService.class);
        startWakefulService(context, intent);
    }
}
