/*
 * Wakeful broadcast receiver that starts SMSPendingService while holding a wake lock. It is
 * triggered both by SMSPending's first broadcast and by its batch alarms.
 */
package com.galtevio.mmssms;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class SMSPendingReceiver extends WakefulBroadcastReceiver {

    /**
     * Explicit intent, used for the direct broadcast and for the alarm's PendingIntent.
     */
    static Intent newIntent(Context context) {
        return new Intent(context, SMSPendingReceiver.class);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent serviceIntent = SMSPendingService.newIntent(context);
        startWakefulService(context, serviceIntent);
    }

}
