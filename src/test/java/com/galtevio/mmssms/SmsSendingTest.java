package com.galtevio.mmssms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.SmsManager;

import com.galtevio.backend.Await;
import com.galtevio.host.SmsHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SmsSendingTest {

    private Context context;
    private ShadowSmsManager smsManager;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        SmsHost.install(context);
        smsManager = shadowOf(SmsManager.getDefault());
    }

    private List<String> stored(String column) {
        List<String> values = new ArrayList<String>();
        // Sorted by _id so the lists compare in insertion order.
        Cursor c = context.getContentResolver().query(Uri.parse("content://sms"), new String[] { column }, null, null, "_id");
        while (c.moveToNext()) {
            values.add(c.getString(0));
        }
        c.close();
        return values;
    }

    @Test
    public void sendSmsStoresItInSentAndSendsEveryPartAndAFailedResultMarksItFailed() {
        StringBuilder text = new StringBuilder();
        // Repeats a 25-character phrase until the text reaches 200 characters (eight copies). That
        // is past the 160 characters of one GSM-7 SMS, so it must split into two parts.
        while (text.length() < 200) {
            text.append("a long text in two parts ");
        }
        MMSSMSUtils.sendSMS("+15551234567", text.toString());
        Await.until(() -> smsManager.getLastSentMultipartTextMessageParams() != null);

        ShadowSmsManager.TextMultipartParams sent = smsManager.getLastSentMultipartTextMessageParams();
        assertEquals("+15551234567", sent.getDestinationAddress());
        assertEquals(2, sent.getParts().size());
        assertEquals(text.toString(), String.join("", sent.getParts()));
        assertEquals(List.of(text.toString()), stored("body"));
        // Type 2 is Android's sent type in the SMS table; after the failure below it becomes 5,
        // the failed type.
        assertEquals(List.of("2"), stored("type"));

        // The radio reports the first part as not sent.
        Intent result = shadowOf(sent.getSentIntents().get(0)).getSavedIntent();
        // Rebroadcasts the saved sent intent of the first part with result code
        // RESULT_ERROR_RADIO_OFF; one failed part is enough to mark the whole row failed.
        context.sendOrderedBroadcast(result, null, null, null, SmsManager.RESULT_ERROR_RADIO_OFF, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("5"), stored("type"));
    }

    @Test
    public void bulkQueueSendsTenAMinute() {
        List<SMSSender.BulkSMS> bulk = new ArrayList<SMSSender.BulkSMS>();
        for (int i = 1; i <= 12; i++) {
            // Numbers cycle through ten endings via i % 10, so the 12 messages share numbers; for
            // example, messages 1 and 11 both go to +15550000001.
            bulk.add(new SMSSender.BulkSMS("+1555000000" + (i % 10), "text " + i));
        }
        MMSSMSUtils.storeBulkSMS(context, bulk);
        // Storing starts the pending service without waiting, so the test polls until its start
        // intent appears; all 12 rows are stored by then.
        Await.until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        assertEquals(12, stored("_id").size());

        // The first run sends messages 1 to 10, so the last send is "text 10".
        runPendingService();
        assertEquals("text 10", String.join("", smsManager.getLastSentMultipartTextMessageParams().getParts()));

        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm next = alarms.peekNextScheduledAlarm();
        // The remaining two are scheduled exactly 60 000 ms after the current elapsed time.
        assertEquals(60 * 1000, next.getTriggerAtMs() - SystemClock.elapsedRealtime());
        alarms.fireAlarm(next);
        shadowOf(Looper.getMainLooper()).idle();
        // The alarm starts the service again, which sends texts 11 and 12; with nothing left, no
        // further alarm is scheduled.
        runPendingService();
        assertEquals("text 12", String.join("", smsManager.getLastSentMultipartTextMessageParams().getParts()));
        assertNull(alarms.peekNextScheduledAlarm());
    }

    private void runPendingService() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Calls onHandleIntent directly so the work runs synchronously on the test thread.
        Robolectric.buildService(SMSPendingService.class, intent).create().get().onHandleIntent(intent);
    }
}
