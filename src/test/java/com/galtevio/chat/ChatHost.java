/*
 * A test fixture for the chat screens. Building it installs the SMS host and one camera. Its
 * methods then add SMS and MMS rows through the content resolver and open the main screen on a
 * thread. open waits until the message list holds a row, so a thread needs a message before it is
 * opened. list and entries read the list view and its adapter items, and assertStarted searches
 * the started services for an intent that matches.
 */
package com.galtevio.chat;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.galtevio.MainActivity;
import com.galtevio.R;
import com.galtevio.backend.Await;
import com.galtevio.chat.entries.ChatEntry;
import com.galtevio.host.CameraHost;
import com.galtevio.host.SmsHost;
import com.galtevio.host.Started;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone under the chat screen (its SMS/MMS provider and a camera for the composer's tap
 * camera), messages put into it, and the main screen opened on a thread.
 */
class ChatHost {

    /**
     * Two numbers for the tests to share: ANN on its own makes a one-to-one chat, and ANN with BOB
     * makes a group.
     */
    static final String ANN = "+16502530001";
    static final String BOB = "+16502530002";

    final Context context = RuntimeEnvironment.getApplication();

    ChatHost() {
        SmsHost.install(context);
        CameraHost.addCameras(1);
    }

    /**
     * Inserts into the box named in the path, such as inbox, sent or failed, and returns the new
     * row's URI.
     */
    Uri sms(String box, String address, String body, long date) {
        ContentValues v = new ContentValues();
        v.put("address", address);
        v.put("body", body);
        v.put("date", date);
        return context.getContentResolver().insert(Uri.parse("content://sms/" + box), v);
    }

    /** An MMS of the thread with one part; a received one names its sender. */
    long mms(long threadId, String from, String transactionId, String contentType, String text, long date) {
        ContentValues v = new ContentValues();
        v.put("thread_id", threadId);
        // The box depends only on whether a sender is given; a null from also means no addr row is
        // added below.
        v.put("msg_box", from == null ? 2 : 1);
        // The date comes in as milliseconds and is stored as whole seconds, so 65432 becomes 65.
        v.put("date", date / 1000);
        v.put("tr_id", transactionId);
        // The URI returned for the message row is the base under which its part and addr rows are
        // inserted.
        Uri pdu = context.getContentResolver().insert(Uri.parse("content://mms"), v);
        v = new ContentValues();
        v.put("ct", contentType);
        v.put("text", text);
        context.getContentResolver().insert(Uri.withAppendedPath(pdu, "part"), v);
        if (from != null) {
            v = new ContentValues();
            v.put("address", from);
            v.put("type", 137);
            context.getContentResolver().insert(Uri.withAppendedPath(pdu, "addr"), v);
        }
        // The message id is the last segment of the inserted row's URI.
        return Long.parseLong(pdu.getLastPathSegment());
    }

    MainActivity open(long threadId) {
        Intent intent = new Intent(context, MainActivity.class).putExtra(MainActivity.EXTRA_THREAD_ID, threadId);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Waits for the list to exist and hold at least one row, so the thread must have a message
        // before it is opened.
        Await.until(() -> list(activity) != null && list(activity).getCount() > 0);
        return activity;
    }

    /** Asserts that the app started the service of this intent with the same extras. */
    static void assertStarted(Intent expected) {
        Intent started = null;
        // Every started service is checked and the last match is kept; filterEquals compares
        // action, data, type, component and categories but not extras, which assertSameExtras then
        // checks.
        for (Intent service : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
            if (service.filterEquals(expected)) {
                started = service;
            }
        }
        assertNotNull(started);
        Started.assertSameExtras(expected, started);
    }

    static ListView list(MainActivity activity) {
        return activity.findViewById(R.id.list_view);
    }

    static List<ChatEntry> entries(MainActivity activity) {
        ListAdapter adapter = list(activity).getAdapter();
        List<ChatEntry> entries = new ArrayList<ChatEntry>();
        for (int i = 0; i < adapter.getCount(); i++) {
            entries.add((ChatEntry) adapter.getItem(i));
        }
        return entries;
    }
}
