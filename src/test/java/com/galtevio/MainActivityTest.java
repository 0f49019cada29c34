/*
 * Robolectric tests that drive MainActivity and DispatchActivity through real launch intents, then
 * check the fragments, started components, notifications and preferences that result. Messages are
 * put into the SMS provider with receive(), and the welcome is marked dismissed by writing its
 * preferences directly. launch() idles the main looper, so posted work has run before any
 * assertion. Each test first sets up the SMS host and one camera, and a backend server, when a
 * test starts one, is stopped afterwards.
 */
package com.galtevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.TextView;

import com.galtevio.backend.Await;
import com.galtevio.backend.BackendServer;
import com.galtevio.camera.CameraTabFragment;
import com.galtevio.chat.ChatFragment;
import com.galtevio.chat.NewChatFragment;
import com.galtevio.contacts.Address;
import com.galtevio.help.HelpActivity;
import com.galtevio.host.CameraHost;
import com.galtevio.host.ContactsHost;
import com.galtevio.host.ContactsProvider;
import com.galtevio.host.SmsHost;
import com.galtevio.mmssms.MMSSMSUtils;
import com.galtevio.mmssms.SMSStorer;
import com.galtevio.notifications.FriendJoinedService;
import com.galtevio.notifications.message.MessageNotification;
import com.galtevio.settings.Settings;
import com.galtevio.settings.SettingsActivity;
import com.galtevio.tabs.Welcome;
import com.galtevio.utils.ThemeUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String ANN = "+16502531101";
    private static final String BOB = "+16502531102";
    /**
     * One day in milliseconds, the unit for backdating the welcome dismissal and the last start
     * time. DAY / 12 is two hours.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Only the prompts test starts a server. It stays null otherwise, so tearDown skips it.
     */
    private BackendServer server;

    @Before
    public void setUp() {
        SmsHost.install(context);
        // The composer opens the camera.
        CameraHost.addCameras(1);
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void theWelcomeShowsUntilASwipeDismissesItAndTheFirstLaunchSyncs() {
        // No dismissal is stored yet, so this launch is expected to start SyncService and show the
        // welcome swipe view.
        MainActivity activity = launch(launcher());
        assertEquals(SyncService.class.getName(), shadowOf(context).getNextStartedService().getComponent().getClassName());
        assertTrue(activity.findViewById(R.id.welcome_swipe).isShown());

        // A swipe to the right.
        View welcome = welcome(activity).getView();
        // All three events share one down time. The pointer moves right by 200 pixels per step,
        // from x 50 through 250 to 450 at y 400, over 40 ms.
        long down = SystemClock.uptimeMillis();
        welcome.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 50, 400, 0));
        welcome.dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_MOVE, 250, 400, 0));
        welcome.dispatchTouchEvent(MotionEvent.obtain(down, down + 40, MotionEvent.ACTION_UP, 450, 400, 0));
        // Advances main-looper time by one second, so work the swipe posted with a delay has run
        // before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertNull(welcome(activity));
        assertTrue(Welcome.isModalDismissed(context));
        // A second launch reads the stored dismissal and must not add the welcome fragment again.
        assertNull(welcome(launch(launcher())));
    }

    @Test
    public void theTabsListTheConversationsNewestFirstAndOpenChatsSettingsAndHelp() {
        // Marks the welcome dismissed a day earlier, so the launch shows the tabs.
        dismissWelcome(DAY);
        receive(ANN, 1000);
        // BOB's text is later (2000 ms against 1000 ms), so his conversation is expected first in
        // the newest-first list.
        receive(BOB, 2000);
        MainActivity activity = launch(launcher());
        ListView list = activity.findViewById(R.id.tab_list);
        // The list is filled after launch, so the test waits until both conversations appear.
        Await.until(() -> list.getAdapter().getCount() == 2);
        assertEquals(new Address(BOB).getName(), tabTitle(list, 0));
        assertEquals(new Address(ANN).getName(), tabTitle(list, 1));

        // Position 1 is ANN's tab. Clicking a freshly built row view and then idling the looper
        // lets the fragment change commit before the content is checked.
        list.getAdapter().getView(1, null, list).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(content(activity) instanceof ChatFragment);
        assertEquals(MMSSMSUtils.getOrCreateThreadId(ANN), MainActivity.getActiveThreadId());
        activity.findViewById(R.id.tab_new_chat).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(content(activity) instanceof NewChatFragment);
        activity.findViewById(R.id.tab_camera).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(content(activity) instanceof CameraTabFragment);

        // Settings and help are separate activities, so they are checked as started intents rather
        // than fragments.
        activity.findViewById(R.id.tab_settings).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.tab_help).performClick();
        assertEquals(HelpActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void notificationsShortcutsSmstoAndFriendsJoiningOpenTheirChat() throws Exception {
        dismissWelcome(DAY);
        long ann = receive(ANN, 1000);
        long bob = receive(BOB, 2000);
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // The user left the app: a message is notified.
        Robolectric.buildActivity(MainActivity.class, launcher()).setup().pause().stop();
        MessageNotification.showMessage(context, new Address(ANN), ann, false);
        // The message notification is found by tag sms and an id equal to the thread id cast to
        // int.
        Notification notification = shadowOf(manager).getNotification("sms", (int) ann);

        // Each intent goes through DispatchActivity. The first action opens ANN's chat with the
        // keyboard up, the plain tap opens it without the keyboard, and the shortcut opens BOB's
        // chat with the keyboard, each with an empty draft.
        assertChat(dispatch(shadowOf(notification.actions[0].actionIntent).getSavedIntent()), ann, true, "");
        assertChat(dispatch(shadowOf(notification.contentIntent).getSavedIntent()), ann, false, "");
        assertChat(dispatch(DispatchActivity.newShortcutIntent(context, BOB)), bob, true, "");

        // The URL-encoded body query parameter is expected to reach the composer as the draft
        // text.
        Intent smsto = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + BOB + "?body=See%20you"));
        assertEquals(MainActivity.class.getName(), context.getPackageManager().resolveActivity(smsto, 0).activityInfo.name);
        assertChat(launch(smsto), bob, true, "See you");

        CurrentInstall.saveVerifiedNumber(context, "+16502531100");
        FriendJoinedService service = Robolectric.buildService(FriendJoinedService.class,
                FriendJoinedService.newIntent(context, ANN)).create().startCommand(0, 1).get();
        // The notification appears only after background work, so the test waits for tag
        // friend_joined_notification with id 1.
        Await.until(() -> shadowOf(manager).getNotification("friend_joined_notification", 1) != null);
        Intent tap = shadowOf(shadowOf(manager).getNotification("friend_joined_notification", 1).contentIntent).getSavedIntent();
        // The tap intent is handed back to the same service. The activity it is expected to start
        // is then passed through dispatch() and must open ANN's chat.
        service.onStartCommand(tap, 0, 2);
        Await.until(() -> shadowOf(service).peekNextStartedActivity() != null);
        assertChat(dispatch(shadowOf(service).getNextStartedActivity()), ann, true, "");
    }

    @Test
    public void deletingAConversationFromItsTabAsksFirst() {
        dismissWelcome(DAY);
        receive(ANN, 1000);
        receive(BOB, 2000);
        MainActivity activity = launch(launcher());
        ListView list = activity.findViewById(R.id.tab_list);
        Await.until(() -> list.getAdapter().getCount() == 2);

        // A long click on ANN's row opens a confirmation dialog that names the conversation. The
        // provider still holds both conversations until the positive button is pressed.
        list.getAdapter().getView(1, null, list).performLongClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.conversation_delete_confirm, new Address(ANN).getName()),
                shadowOf(dialog).getMessage().toString());
        assertEquals(2, conversations());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The provider count drops at once, while the list reloads later, hence the wait.
        assertEquals(1, conversations());
        Await.until(() -> list.getAdapter().getCount() == 1);
        // The next conversation opens in its place.
        assertEquals(MMSSMSUtils.getOrCreateThreadId(BOB), MainActivity.getActiveThreadId());
    }

    @Test
    public void nightModeRestartsTheScreenInTheNightThemeOnTheSameChat() {
        dismissWelcome(DAY);
        // Day mode is set explicitly first, so the later switch to always is a real change for the
        // restart to detect.
        Settings.nightMode.setValue(context, "never");
        long ann = receive(ANN, 1000);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(context, MainActivity.class).putExtra(MainActivity.EXTRA_THREAD_ID, ann)).setup();
        assertEquals("dayTheme", themeName(controller.get()));

        // Stopping, changing the setting and restarting mimics a return from settings. The
        // activity is then expected to finish and start a replacement.
        controller.pause().stop();
        Settings.nightMode.setValue(context, "always");
        controller.restart();

        assertTrue(controller.get().isFinishing());
        MainActivity restarted = launch(shadowOf(controller.get()).getNextStartedActivity());
        assertEquals("nightTheme", themeName(restarted));
        // The content background of the restarted screen must match the night theme's chat
        // background colour, resolved through ThemeUtils.
        assertEquals(ThemeUtils.getColor(restarted, R.attr.color_chat_background),
                ((ColorDrawable) restarted.findViewById(R.id.content).getBackground()).getColor());
        assertEquals(ann, MainActivity.getActiveThreadId());
    }

    @Test
    public void nightModeRestartsTheScreenWithNoChatOpen() {
        dismissWelcome(DAY);
        Settings.nightMode.setValue(context, "never");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher()).setup();
        // Thread id 0 means no chat is open, both before and after the restart.
        assertEquals(0, MainActivity.getActiveThreadId());

        controller.pause().stop();
        Settings.nightMode.setValue(context, "always");
        controller.restart();

        MainActivity restarted = launch(shadowOf(controller.get()).getNextStartedActivity());
        assertEquals("nightTheme", themeName(restarted));
        assertEquals(0, MainActivity.getActiveThreadId());
    }

    @Test
    public void thePromptsShowByTheirOwnRules() throws Exception {
        // A phone with the store and Facebook.
        ResolveInfo store = new ResolveInfo();
        // A resolve entry for the billing bind intent, together with the installed package below,
        // makes both appear present to the package manager.
        store.serviceInfo = new ServiceInfo();
        store.serviceInfo.packageName = "com.android.vending";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"), store);
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        shadowOf(context.getPackageManager()).installPackage(facebook);
        // Ann, in the contacts without a photo.
        Robolectric.buildContentProvider(ContactsProvider.class).create(ContactsContract.AUTHORITY);
        // ANN is added as a contact with a name and number but no photo, once the provider is
        // registered under the contacts authority.
        ContactsHost.add(context, "Ann", ANN);
        receive(ANN, 1000);
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // The backend server runs before the first launch, and tearDown stops it.
        server = BackendServer.start();

        // Two hours after the welcome, on the first launch, which registers the install: only the
        // invite reminder.
        dismissWelcome(DAY / 12);
        // The activity is finished at once. The sync service is then run by hand and awaited until
        // it stops itself.
        launch(launcher()).finish();
        SyncService sync = Robolectric.buildService(SyncService.class).create().startCommand(0, 1).get();
        Await.until(() -> shadowOf(sync).isStoppedBySelf());
        assertEquals(List.of("invite_notification"), prompts(manager));

        // Forty days later, on the second launch: all but the invite reminder of two weeks ago.
        manager.cancelAll();
        // Moves the dismissal 40 days back and the last start one day back, so this launch counts
        // as a later one.
        dismissWelcome(40 * DAY);
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong("last_app_on_start", System.currentTimeMillis() - DAY).commit();
        launch(launcher());
        // Waits for exactly four prompts. The earlier invite notification was removed by cancelAll
        // and is not expected again.
        Await.until(() -> prompts(manager).size() == 4);
        assertEquals(List.of("donate_notification", "facebook_sync_start", "ott_auth_notification", "shortcut_notification"),
                prompts(manager));
    }

    /**
     * setup() takes the activity through create, start and resume. Idling the main looper then
     * runs whatever it posted, so callers can assert right away.
     */
    private MainActivity launch(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** DispatchActivity started with the intent, then the screen it starts. */
    private MainActivity dispatch(Intent intent) {
        DispatchActivity dispatch = Robolectric.buildActivity(DispatchActivity.class, intent).setup().get();
        // DispatchActivity must finish itself. The screen it started is then launched like any
        // other.
        assertTrue(dispatch.isFinishing());
        return launch(shadowOf(dispatch).getNextStartedActivity());
    }

    private Intent launcher() {
        // The package's launcher intent, the same entry a home-screen tap uses.
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    private void assertChat(MainActivity activity, long threadId, boolean keyboard, String draft) {
        assertTrue(content(activity) instanceof ChatFragment);
        assertEquals(threadId, MainActivity.getActiveThreadId());
        assertEquals(draft, ((TextView) activity.findViewById(R.id.composer_text)).getText().toString());
        // Keyboard state is read from the shadowed input method service.
        assertEquals(keyboard, shadowOf(context.getSystemService(InputMethodManager.class)).isSoftInputVisible());
    }

    /**
     * Writes both preference keys directly, with the dismissal time set ago milliseconds before
     * now. commit() writes synchronously, so the next launch sees them.
     */
    private void dismissWelcome(long ago) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("welcome_modal_dismissed", true)
                .putLong("welcome_modal_dismissed_time", System.currentTimeMillis() - ago).commit();
    }

    /** A text from the number at the time, returning its thread. */
    private long receive(String number, long date) {
        ContentValues values = new ContentValues();
        values.put("address", number);
        values.put("body", "Hi");
        values.put("date", date);
        context.getContentResolver().insert(Uri.parse("content://sms/inbox"), values);
        // Returns the thread id for the number, which tests compare with
        // MainActivity.getActiveThreadId().
        return MMSSMSUtils.getOrCreateThreadId(number);
    }

    private int conversations() {
        try (Cursor cursor = context.getContentResolver().query(Uri.parse("content://mms-sms/conversations"), null, null, null, null)) {
            return cursor.getCount();
        }
    }

    private static List<String> prompts(NotificationManager manager) {
        List<String> tags = new ArrayList<>();
        for (StatusBarNotification shown : manager.getActiveNotifications()) {
            tags.add(shown.getTag());
        }
        // Sorting by natural order removes any dependence on posting order, so tests compare
        // against alphabetical lists.
        tags.sort(null);
        return tags;
    }

    private static Fragment welcome(MainActivity activity) {
        // Null once the welcome fragment has been removed, which the swipe test relies on.
        return activity.getSupportFragmentManager().findFragmentByTag(Welcome.WELCOME_FRAGMENT_TAG);
    }

    private static Fragment content(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    private static String tabTitle(ListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.title)).getText().toString();
    }

    private static String themeName(MainActivity activity) {
        TypedValue value = new TypedValue();
        // The theme_name attribute resolves to a string; these tests expect dayTheme or
        // nightTheme.
        activity.getTheme().resolveAttribute(R.attr.theme_name, value, true);
        return value.string.toString();
    }
}
