package com.galtevio.auth;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.galtevio.android.provider.Telephony;

import java.util.ArrayList;
import java.util.List;

/**
 * Watches the SMS store while a confirmation runs, for the case where another app stores the
 * incoming messages. Each code that the detector finds in a received message from one of its
 * senders, since start, goes to the submitter, which ignores codes it already knows.
 */
class DatabaseChangeObserver extends ContentObserver {

    private final Context context;
    private final ConfirmationCodeDetector detector;
    private final ConfirmationCodeSubmitter submitter;
    private long startTime;

    DatabaseChangeObserver(Context context, ConfirmationCodeDetector detector,
                           ConfirmationCodeSubmitter submitter) {
        // The main looper puts onChange on the thread of the submitter's callbacks.
        super(new Handler(Looper.getMainLooper()));
        this.context = context.getApplicationContext();
        this.detector = detector;
        this.submitter = submitter;
    }

    void start() {
        startTime = System.currentTimeMillis();
        context.getContentResolver().registerContentObserver(Telephony.Sms.CONTENT_URI, true, this);
    }

    void shutdown() {
        context.getContentResolver().unregisterContentObserver(this);
    }

    @Override
    public void onChange(boolean selfChange) {
        List<String> args = new ArrayList<>(detector.getFromNumbers());
        List<String> marks = new ArrayList<>();
        for (int i = 0; i < args.size(); i++) {
            marks.add("?");
        }
        args.add(String.valueOf(startTime));
        // Received messages (type 1) from the senders, since start
        Cursor c = context.getContentResolver().query(Telephony.Sms.CONTENT_URI,
                new String[]{"address", "body"},
                "type = 1 AND address IN (" + TextUtils.join(",", marks) + ") AND date >= ?",
                args.toArray(new String[args.size()]),
                null);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    String code = detector.getCode(c.getString(0), c.getString(1));
                    if (code != null) {
                        submitter.append(code);
                    }
                }
            } finally {
                c.close();
            }
        }
    }
}
