/*
 * Checks the shortcut picker and the notification that leads to it. The first test seeds three SMS
 * conversations and two contacts, picks some rows and presses done. It then replays every launcher
 * install-shortcut broadcast through DispatchActivity to read the number that each shortcut opens
 * on MainActivity. The second test sets launch-count preferences and checks that the notification
 * appears once, points at ShortcutActivity, and that opening the activity from it posts nothing
 * new.
 */
package com.galtevio.shortcut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.widget.ListView;

import com.galtevio.DispatchActivity;
import com.galtevio.MainActivity;
import com.galtevio.R;
import com.galtevio.backend.Await;
import com.galtevio.host.ContactsHost;
import com.galtevio.host.ContactsProvider;
import com.galtevio.host.SmsHost;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShortcutActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void putsALauncherShortcutForEachPickedConversationAndContact() {
        SmsHost.install(context);
        // The contacts provider is registered under the contacts authority so the added contacts
        // can be found by the activity.
        Robolectric.buildContentProvider(ContactsProvider.class).create(ContactsContract.AUTHORITY);
        ContactsHost.add(context, "Dana Whitfield", "+16505550141");
        ContactsHost.add(context, "Eli Moreno", "+16505550142");
        // Listed newest first: 903 at position 2, 902 at 3 and 901 at 4, with the two contacts at
        // 5 and 6.
        for (String number : new String[] {"+16502530901", "+16502530902", "+16502530903"}) {
            ContentValues values = new ContentValues();
            values.put("address", number);
            values.put("body", "Hi");
            context.getContentResolver().insert(Uri.parse("content://sms/inbox"), values);
        }
        ShortcutActivity activity = Robolectric.buildActivity(ShortcutActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.list_view);
        // The picture, the header, then the conversations, newest first, then the contacts.
        Await.until(() -> list.getAdapter().getCount() == 7);

        activity.findViewById(R.id.done).performClick();
        assertEquals(context.getString(R.string.shortcut_toast_none_selected), ShadowToast.getTextOfLatestToast());

        // Positions 2, 4, 5 and 6 pick 903, 901 and both contacts, leaving 902 out, which matches
        // the expected list.
        list.getAdapter().getView(2, null, list).performClick();
        list.getAdapter().getView(4, null, list).performClick();
        list.getAdapter().getView(5, null, list).performClick();
        list.getAdapter().getView(6, null, list).performClick();
        activity.findViewById(R.id.done).performClick();

        assertTrue(activity.isFinishing());
        // After placing the shortcuts the activity sends the user to the home screen.
        assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        // Each shortcut opens the main screen on its number.
        List<String> numbers = new ArrayList<>();
        for (Intent broadcast : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(broadcast.getAction())) {
                Intent shortcut = broadcast.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
                // Each shortcut's intent is run through DispatchActivity to see where it really
                // leads.
                DispatchActivity dispatch = Robolectric.buildActivity(DispatchActivity.class, shortcut).setup().get();
                Intent main = shadowOf(dispatch).getNextStartedActivity();
                assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
                numbers.add(main.getStringExtra(Shortcut.EXTRA_PHONE_NUMBER));
            }
        }
        // Broadcast order is not checked, so the numbers are sorted into natural string order
        // before comparing.
        numbers.sort(null);
        assertEquals(List.of("+16502530901", "+16502530903", "+16505550141", "+16505550142"), numbers);
    }

    @Test
    public void theNotificationComesOnceOnTheSecondLaunchAndOpensThePicker() {
        // The welcome is marked as dismissed and the launch count is set to 2, the state in which
        // the notification is expected.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("welcome_modal_dismissed", true).putInt("total_app_launches", 2).commit();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        ShortcutNotification.tryToShowNotification(context);
        Notification notification = shadowOf(manager).getNotification(ShortcutNotification.SHORTCUT_NOTIF_TAG,
                ShortcutNotification.SHORTCUT_NOTIF_ID);
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ShortcutActivity.class.getName(), opens.getComponent().getClassName());
        // After clearing, a second attempt posts nothing, which shows the notification comes only
        // once.
        manager.cancelAll();
        ShortcutNotification.tryToShowNotification(context);
        assertEquals(0, shadowOf(manager).size());

        // Opening the picker from the notification's intent must not post the notification again.
        Robolectric.buildActivity(ShortcutActivity.class, opens).setup();
        assertEquals(0, shadowOf(manager).size());
    }
}
