/*
 * Restarts pending read-receipt retries through the AlarmRetryer singleton when it receives a
 * broadcast. It does so only if ReadReceiptDatabase reports the feature enabled for this context.
 */
package com.galtevio.boot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galtevio.ott.readreceipts.AlarmRetryer;
import com.galtevio.ott.readreceipts.ReadReceiptDatabase;

public class BootCompletedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ReadReceiptDatabase.isEnabled(context)) {
            AlarmRetryer retryer = AlarmRetryer.getInstance(context);
            retryer.restartIfPending();        
        }
    }
}
