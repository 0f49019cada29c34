/*
 * Tracks a "sending" indicator view inside chat rows. Each DbMessage still known to
 * SendingMessages is paired with one SendingView, and placeholder views made for rows without a
 * message are reused. tryToAddSendingView puts the right view into a row. A local broadcast
 * receiver, registered in the constructor and again in resume and dropped in pause, removes a
 * message's view when its send ends, playing a sent animation first on success. resume also prunes
 * views whose messages SendingMessages no longer holds, and destroy empties both collections.
 */
package com.galtevio.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;

import com.galtevio.R;
import com.galtevio.chat.entries.SendingView;
import com.galtevio.ott.DbMessage;
import com.galtevio.ott.SendingMessages;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

class SendingHelper {

    private final SendingMessages sendingMessages;
    /**
     * Maps each message to the single indicator view shown for it; entries leave through
     * cleanupMessageViews or removeMessageView.
     */
    private final Map<DbMessage, SendingView> messageViews;

    private final Context context;
    /**
     * Views made for rows with no message; the oldest is handed to the next message that needs a
     * view before a new one is made.
     */
    private final Deque<SendingView> placeholderViews;

    SendingHelper(Context context) {
        messageViews = new HashMap<>();
        placeholderViews = new ArrayDeque<>();

        sendingMessages = SendingMessages.getInstance();

        this.context = context;
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter(SendingMessages.ACTION_CLEARED));
    }

    void resume() {
        // Unregistering before registering keeps the receiver to one registration when resume
        // follows the constructor without a pause in between.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter(SendingMessages.ACTION_CLEARED));

        cleanupMessageViews();
    }

    void pause() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    void destroy() {
        messageViews.clear();
        placeholderViews.clear();
    }

    void tryToAddSendingView(DbMessage dbm, ViewGroup parent) {
        // An existing indicator whose tag matches dbm, including both being null, is left in
        // place; any other indicator is taken out so the row does not end up with two.
        View existingSendingView = parent.findViewById(R.id.sending);
        if (existingSendingView != null) {
            DbMessage tag = (DbMessage)existingSendingView.getTag();

            if ((dbm == null && tag == null) // both null so return
                    || (dbm != null && dbm.equals(tag))) { // both not null but equals
                return;
            }

            parent.removeView(existingSendingView);
        }

        SendingView sendingView;

        // A row without a message gets a fresh placeholder, which is queued so a later message can
        // reuse it.
        if (dbm == null) {
            sendingView = new SendingView(context);
            placeholderViews.add(sendingView);

            addViewToParent(parent, sendingView);
        } else if (messageViews.containsKey(dbm)) {
            addViewToParent(parent, messageViews.get(dbm));
        } else if (sendingMessages.containsMessage(dbm))  {
            // The polled placeholder may still sit in another row, and addViewToParent removes it
            // from there.
            sendingView = placeholderViews.poll();
            if (sendingView == null) {
                sendingView = new SendingView(context);
            }
            sendingView.setTag(dbm);
            messageViews.put(dbm, sendingView);

            addViewToParent(parent, sendingView);
        }
    }

    /**
     * Uses an explicit iterator so entries can be dropped during the loop without a
     * ConcurrentModificationException.
     */
    private void cleanupMessageViews() {
        Iterator<DbMessage> iterator = messageViews.keySet().iterator();

        while (iterator.hasNext()) {
            DbMessage dbm = iterator.next();
            if (!sendingMessages.containsMessage(dbm)) {
                removeViewFromParent(messageViews.get(dbm));
                iterator.remove();
            }
        }
    }

    private void removeMessageView(DbMessage dbm) {
        SendingView sendingView = messageViews.remove(dbm);
        if (sendingView != null) {
            removeViewFromParent(sendingView);
        }
    }

    private void addViewToParent(ViewGroup parent, View view) {
        // Copies the layout params of the row's error icon so the indicator takes the same slot;
        // every row passed in must contain R.id.error_icon.
        view.setLayoutParams(parent.findViewById(R.id.error_icon).getLayoutParams());

        // A view can have only one parent, and addView throws IllegalStateException if it still
        // has one.
        removeViewFromParent(view);

        parent.addView(view);
    }

    private void removeViewFromParent(View view) {
        ViewGroup parent = (ViewGroup)view.getParent();
        if (parent != null) {
            parent.removeView(view);
        }
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // On success the view stays mapped until the sent animation ends, then is removed. A
            // failed send, or a missing success extra, which defaults to false, removes it at
            // once.
            final DbMessage dbm = intent.getParcelableExtra(SendingMessages.EXTRA_MESSAGE);
            boolean successful = intent.getBooleanExtra(SendingMessages.EXTRA_SUCCESSFUL, false);

            if (successful) {
                SendingView sendingView = messageViews.get(dbm);
                if (sendingView != null) {
                    sendingView.showSentAnimation(new SendingView.SentAnimationShownListener() {
                        @Override
                        public void onSentAnimationShown() {
                            removeMessageView(dbm);
                        }
                    });
                }
            } else {
                removeMessageView(dbm);
            }
        }
    };
}
