/*
 * Runs one pending-SMS batch per intent on the IntentService worker thread. It takes the next
 * batch from SMSPending, sends each message, and asks SMSPending to set the next alarm or clear
 * the queue.
 */
package com.galtevio.mmssms;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;

import java.util.List;

public class SMSPendingService extends IntentService {

    static Intent newIntent(Context context) {
        return new Intent(context, SMSPendingService.class);
    }

    public SMSPendingService() {
        super(SMSPendingService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        ContentResolver contentResolver = getContentResolver();
        SmsManager smsManager = SmsManager.getDefault();

        List<SMSStorer.StoredSMS> batch = SMSPending.getBatch(this);
        for (SMSStorer.StoredSMS s : batch) {
            SMSSender.sendStoredSMS(this, contentResolver, smsManager, s);
        }
        SMSPending.tryToScheduleNextBatch(this);

        // Called last, after the next alarm is set, so the wake lock from startWakefulService
        // covers both the sending and the scheduling.
        SMSPendingReceiver.completeWakefulIntent(intent);
    }

}
