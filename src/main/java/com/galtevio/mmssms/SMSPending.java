/*
 * Keeps a persistent queue of stored SMS references in the "sms_pending" SharedPreferences and
 * releases them in batches. Each entry is a message URI plus its body hash, kept under the keys
 * uri_N and hashCode_N. COUNT is the next free index and CURRENT is the next index to send. add
 * starts draining when the queue was empty. SMSPendingService then calls getBatch and
 * tryToScheduleNextBatch once per run, which sets an alarm for the next batch or resets both
 * counters. The methods shown that touch the queue are static synchronized, so they exclude one
 * another within the process.
 */
package com.galtevio.mmssms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.SystemClock;

import com.galtevio.analytics.Event;

import java.util.ArrayList;
import java.util.List;

class SMSPending {

    private static final String CURRENT = "current";
    private static final String COUNT = "count";
    private static final String URI_PREFIX = "uri_";
    private static final String HASHCODE_PREFIX = "hashCode_";
    /**
     * At most 10 messages per batch, with 60,000 ms between batches.
     */
    private static final int BATCH_SIZE = 10;
    private static final int BATCH_INTERVAL = 1000 * 60;

    /**
     * Appends after the existing entries. A first broadcast is sent only when COUNT equals the
     * number just added, meaning the queue was empty; otherwise the drain already running picks
     * the new entries up. For example, adding 3 to an empty queue gives COUNT 3 and a broadcast,
     * while adding 2 more later gives COUNT 5 and no broadcast. An empty list added to an empty
     * queue still broadcasts.
     */
    static synchronized void add(Context context, List<SMSStorer.StoredSMS> smses) {
        SharedPreferences prefs = getSharedPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        int count = prefs.getInt(COUNT, 0);
        for (SMSStorer.StoredSMS s : smses) {
            editor.putString(URI_PREFIX + count, s.uri.toString());
            editor.putInt(HASHCODE_PREFIX + count, s.hashCode);
            count++;
        }
        editor.putInt(COUNT, count);
        editor.apply();
        if (count == smses.size()) {
            context.sendBroadcast(SMSPendingReceiver.newIntent(context));
            Event.logEvent("SMS pending started");
        }
    }

    /**
     * Takes entries from CURRENT up to CURRENT+10 or COUNT, whichever is smaller, removes their
     * keys, and advances CURRENT. With COUNT 25, successive calls return indices 0–9, 10–19 and
     * then 20–24. Once the queue is exhausted, the call returns an empty list.
     */
    static synchronized List<SMSStorer.StoredSMS> getBatch(Context context) {
        SharedPreferences prefs = getSharedPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        int current = prefs.getInt(CURRENT, 0);
        int count = prefs.getInt(COUNT, 0);
        int stop = Math.min(count, current + BATCH_SIZE);
        List<SMSStorer.StoredSMS> batch = new ArrayList<SMSStorer.StoredSMS>();
        for(; current < stop; current++) {
            Uri uri = Uri.parse(prefs.getString(URI_PREFIX + current, null));
            int hashCode = prefs.getInt(HASHCODE_PREFIX + current, 0);
            editor.remove(URI_PREFIX + current);
            editor.remove(HASHCODE_PREFIX + current);
            batch.add(new SMSStorer.StoredSMS(uri, hashCode));
        }
        editor.putInt(CURRENT, current);
        editor.apply();
        return batch;
    }

    /**
     * While entries remain, sets a wakeup alarm one interval ahead. Otherwise it resets CURRENT
     * and COUNT to 0, so the next add starts again at index 0 and triggers a new drain. The editor
     * is applied only in that reset branch.
     */
    static synchronized void tryToScheduleNextBatch(Context context) {
        SharedPreferences prefs = getSharedPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        if (prefs.getInt(CURRENT, 0) < prefs.getInt(COUNT, 0)) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(
                    context, 0, SMSPendingReceiver.newIntent(context), 0);
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + BATCH_INTERVAL, pendingIntent);
        } else {
            editor.putInt(CURRENT, 0);
            editor.putInt(COUNT, 0);
            editor.apply();
            Event.logEvent("SMS pending finished");
        }
    }

    private static SharedPreferences getSharedPrefs(Context context) {
        return context.getSharedPreferences("sms_pending", Context.MODE_PRIVATE);
    }
}
