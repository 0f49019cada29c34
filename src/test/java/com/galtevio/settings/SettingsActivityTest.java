/*
 * Drives SettingsActivity's list rows against the stored settings. Every checkbox row toggles its
 * boolean setting, and the notification rows shape the notification shown for a new message. The
 * night mode choice is saved and reopens the screen, and the in-app messages row starts sign-in,
 * turns off, and asks before turning on again for a changed number. Link rows open their pages.
 * Rows are found by title with position, rebuilt with row and clicked with click, which idles the
 * main looper so dialogs and posted work appear. The last adapter item is a footer, so the row
 * scans stop one short of it.
 */
package com.galtevio.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.galtevio.CurrentInstall;
import com.galtevio.R;
import com.galtevio.auth.OttAuthLauncherActivity;
import com.galtevio.contacts.Address;
import com.galtevio.gcm.GcmRegistration;
import com.galtevio.host.SmsHost;
import com.galtevio.mmssms.MMSSMSUtils;
import com.galtevio.mmssms.SMSStorer;
import com.galtevio.notifications.message.MessageNotification;
import com.galtevio.notifications.newpicture.NewPictureBroadcastReceiver;
import com.galtevio.shortcut.ShortcutActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Set by open and nulled where a test closes the screen itself, so close never destroys it
     * twice.
     */
    private ActivityController<SettingsActivity> screen;

    @After
    public void close() {
        if (screen != null) {
            screen.pause().stop().destroy();
        }
    }

    private SettingsActivity open() {
        screen = Robolectric.buildActivity(SettingsActivity.class).setup();
        return screen.get();
    }

    @Test
    public void everyCheckboxRowTurnsItsSettingOffAndOnAgain() {
        // Signed in with a number, so the rows that need sign-in are part of the list.
        signIn("+15550009999");
        SettingsActivity activity = open();
        ListView list = activity.findViewById(R.id.list_view);
        ComponentName newPictures = new ComponentName(context, NewPictureBroadcastReceiver.class);
        int checkboxes = 0;
        // Stops before the footer; the in-app messages row is skipped because its clicks can start
        // sign-in or a dialog, covered in their own test.
        for (int position = 0; position < list.getAdapter().getCount() - 1; position++) {
            SettingsEntry entry = (SettingsEntry) list.getItemAtPosition(position);
            if (!(entry instanceof SettingsEntryCheckable) || entry.getSetting() == Settings.ott) {
                continue;
            }
            checkboxes++;
            // A checkable row whose setting isn't a SettingBoolean would fail on this cast.
            SettingBoolean setting = (SettingBoolean) entry.getSetting();
            boolean before = setting.getValue(context);
            assertEquals(before, ((CheckBox) row(list, position).findViewById(R.id.checkbox)).isChecked());
            click(list, position);
            assertEquals(!before, setting.getValue(context));
            // The row is rebuilt, so the checkbox state comes from the stored setting, not from
            // the clicked view.
            assertEquals(!before, ((CheckBox) row(list, position).findViewById(R.id.checkbox)).isChecked());
            // This assertion holds only if the setting starts on, so that one click turns it off
            // and disables the receiver.
            if (setting == Settings.newPictureNotification) {
                // The camera's broadcasts reach the app only while the setting is on.
                assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                        context.getPackageManager().getComponentEnabledSetting(newPictures));
            }
        }
        // Chat sounds, vibrate, location text, new pictures, friends joining, invite reminders,
        // read receipts.
        assertEquals(7, checkboxes);
    }

    @Test
    public void theNotificationRowsSetTheSoundVibrationAndWakingOfANewMessage() throws Exception {
        SmsHost.install(context);
        SettingsActivity activity = open();
        ListView list = activity.findViewById(R.id.list_view);

        // One click turns vibration on, which the notification's DEFAULT_VIBRATE flag later shows.
        click(list, position(list, R.string.pref_vibrate_title));
        click(list, position(list, R.string.pref_display_notification_title));
        // Picks the second option in the display dialog, whose summary is then
        // pref_display_notification_led.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        click(list, position(list, R.string.pref_sound_notification_title));
        // The sound row starts the ringtone picker for a result, and the picked uri is handed back
        // through receiveResult.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        Uri sound = Uri.parse("content://media/internal/audio/media/7");
        shadowOf(activity).receiveResult(picker, SettingsActivity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, sound));
        assertEquals(context.getString(R.string.pref_display_notification_led),
                text(row(list, position(list, R.string.pref_display_notification_title)), R.id.summary));
        // The screen is closed so the notification is shown with the app in the background;
        // nulling it keeps close from repeating this.
        screen.pause().stop().destroy();
        screen = null;

        // A message arrives while the app is in the background.
        Notification notification = notifyMessage("+15550001111");
        assertTrue((notification.defaults & Notification.DEFAULT_VIBRATE) != 0);
        assertEquals(sound, notification.sound);
        // With the LED option chosen, no wake lock is taken.
        assertNull(ShadowPowerManager.getLatestWakeLock());

        // Turned on directly; a second number gives a separate thread and notification.
        Settings.displayNotification.setValue(context, true);
        notifyMessage("+15550002222");
        assertNotNull(ShadowPowerManager.getLatestWakeLock());
    }

    @Test
    public void nightModeIsSavedAndTheScreenReopensInItsTheme() {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("welcome_modal_dismissed", true).commit();
        // Starts at "never", so picking the second dialog item must store "always".
        Settings.nightMode.setValue(context, "never");
        SettingsActivity activity = open();
        ListView list = activity.findViewById(R.id.list_view);

        click(list, position(list, R.string.pref_nightmode_title));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getListView().performItemClick(null, 1, 1);

        assertEquals("always", Settings.nightMode.getValue(context));
        // Changing the theme finishes this screen and starts a new SettingsActivity in its place.
        assertTrue(activity.isFinishing());
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void inAppMessagesStartsSignInThenTurnsOffAndConfirmsAChangedNumber() {
        signIn(null);
        SettingsActivity activity = open();
        ListView list = activity.findViewById(R.id.list_view);
        // Found before sign-in; after sign-in the row keeps this index, with read receipts right
        // after it.
        int ott = position(list, R.string.pref_ott_auth_title);
        click(list, ott);
        assertEquals(OttAuthLauncherActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Signed in on return from the sign-in screen: the read receipts row comes after it.
        CurrentInstall.saveVerifiedNumber(context, "+15550009999");
        Settings.ott.setValue(context, true);
        // Calling onStart directly refreshes the list the way a return from the sign-in screen
        // would.
        activity.onStart();
        assertEquals(context.getString(R.string.pref_read_receipts_title), text(row(list, ott + 1), R.id.title));
        // Signed in, one click turns in-app messages off without a dialog.
        click(list, ott);
        assertFalse(Settings.ott.getValue(context));

        // This phone's number is not the verified one: turning it on again asks first.
        click(list, ott);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's message must carry the verified number formatted for display.
        assertEquals(context.getString(R.string.pref_ott_number_changed_message,
                MMSSMSUtils.formatNumberForDisplay("+15550009999")), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the confirmed choice be stored before the setting is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Settings.ott.getValue(context));
    }

    @Test
    public void privacyShortcutsAndJobsOpenTheirPages() {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("welcome_modal_dismissed", true).commit();
        SettingsActivity activity = open();
        ListView list = activity.findViewById(R.id.list_view);

        click(list, position(list, R.string.pref_privacy_policy_title));
        assertEquals(Uri.parse("https://site-one.example/privacy"), shadowOf(activity).getNextStartedActivity().getData());
        click(list, position(list, R.string.shortcut_content_title));
        assertEquals(ShortcutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The footer under the rows.
        row(list, list.getAdapter().getCount() - 1).findViewById(R.id.jobs).performClick();
        assertEquals(Uri.parse("https://site-one.example/jobs"), shadowOf(activity).getNextStartedActivity().getData());
    }

    /**
     * An install known to the server, signed in with the number when there is one.
     */
    private void signIn(String number) {
        // Saves an install id, a secret marked uploaded and a GCM id marked uploaded; with a null
        // number the install stays signed out and in-app messages stay off.
        CurrentInstall.saveInstallId(context, "install");
        CurrentInstall.getOrCreateSecret(context);
        CurrentInstall.setSecretUploaded(context);
        GcmRegistration gcm = new GcmRegistration(context);
        gcm.saveId("gcm-id");
        gcm.setUploaded();
        if (number != null) {
            CurrentInstall.saveVerifiedNumber(context, number);
            Settings.ott.setValue(context, true);
        }
    }

    /**
     * Stores a received SMS and shows its notification, then fetches it by tag "sms" and the
     * thread id cast to int.
     */
    private Notification notifyMessage(String from) throws Exception {
        SMSStorer.storeReceived(context, from, "hello");
        long threadId = MMSSMSUtils.getOrCreateThreadId(from);
        MessageNotification.showMessage(context, new Address(from), threadId, false);
        return shadowOf(context.getSystemService(NotificationManager.class)).getNotification("sms", (int) threadId);
    }

    /**
     * Returns the first row whose title matches, skipping the footer, and throws AssertionError
     * when none does.
     */
    private static int position(ListView list, int titleRes) {
        String title = list.getContext().getString(titleRes);
        for (int position = 0; position < list.getAdapter().getCount() - 1; position++) {
            if (title.equals(text(row(list, position), R.id.title))) {
                return position;
            }
        }
        throw new AssertionError("no row " + title);
    }

    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Uses the position as the item id too, then idles the main looper so click handlers and
     * dialogs run; the returned view is the one built before the click.
     */
    private static View click(ListView list, int position) {
        View row = row(list, position);
        list.performItemClick(row, position, position);
        shadowOf(Looper.getMainLooper()).idle();
        return row;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
