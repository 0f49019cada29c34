package com.galtevio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import com.galtevio.notifications.message.MessageNotification;
import com.galtevio.shortcut.Shortcut;

/**
 * Screen-less entry point for notifications, services, shortcuts and share screens. It turns what
 * it is handed (a message notification's info bundle, a phone number or a thread id) into the
 * extras MainActivity reads, starts MainActivity, then the additional screens over it, and
 * finishes.
 */
public class DispatchActivity extends Activity {

    public static final String EXTRA_PHONE_NUMBER = DispatchActivity.class.getName() + ".phone_number";

    private static final String EXTRA_THREAD_ID = DispatchActivity.class.getName() + ".thread_id";
    private static final String EXTRA_ADDITIONAL_ACTIVITIES = DispatchActivity.class.getName() + ".additional_activities";

    /**
     * Brings up the main screen as it is.
     */
    public static Intent newIntent(Context context) {
        return new Intent(context, DispatchActivity.class);
    }

    /**
     * Opens the chat of threadId; -1 opens a new chat.
     */
    public static Intent newOpenChatIntent(Context context, long threadId) {
        return newIntent(context).putExtra(EXTRA_THREAD_ID, threadId);
    }

    /**
     * Like newOpenChatIntent, for callers that are not activities (services, or screens that run
     * in another app's task).
     */
    public static Intent newTaskIntent(Context context, long threadId) {
        return newOpenChatIntent(context, threadId).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /**
     * Opens the chat with phoneNumber: its conversation, or a new chat to it.
     */
    public static Intent newShortcutIntent(Context context, String phoneNumber) {
        return newIntent(context).putExtra(EXTRA_PHONE_NUMBER, phoneNumber);
    }

    /**
     * The screens are started over the main screen in the given order, the last one on top.
     */
    public static void setAdditionalActivities(Intent dispatchIntent, Intent... intents) {
        dispatchIntent.putExtra(EXTRA_ADDITIONAL_ACTIVITIES, intents);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // A running main screen gets the intent through onNewIntent, and screens over it close.
        Intent main = new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                // Passed on so that MainActivity does not replay a relaunch from recents.
                .addFlags(intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
        Bundle notificationInfo = intent.getBundleExtra(MessageNotification.EXTRA_NOTIFICATION_INFO);
        if (notificationInfo != null) {
            // Only the reply action asks for the keyboard.
            main.putExtra(MainActivity.EXTRA_THREAD_ID, notificationInfo.getLong(MessageNotification.SMS_THREAD_ID))
                .putExtra(MainActivity.EXTRA_SHOW_KEYBOARD, notificationInfo.getBoolean("show_keyboard"));
        } else if (intent.hasExtra(EXTRA_PHONE_NUMBER)) {
            main.putExtra(Shortcut.EXTRA_PHONE_NUMBER, intent.getStringExtra(EXTRA_PHONE_NUMBER));
        } else {
            main.putExtra(MainActivity.EXTRA_THREAD_ID, intent.getLongExtra(EXTRA_THREAD_ID, 0));
        }
        startActivity(main);

        Parcelable[] additionalActivities = intent.getParcelableArrayExtra(EXTRA_ADDITIONAL_ACTIVITIES);
        if (additionalActivities != null) {
            for (Parcelable additionalActivity : additionalActivities) {
                startActivity((Intent) additionalActivity);
            }
        }
        finish();
    }
}
