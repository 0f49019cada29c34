/*
 * Runs the Facebook photo sync end to end under Robolectric: contacts and received SMS are seeded,
 * FacebookGraph serves pictures by friend id, and a Session supplies the friends list. runSync
 * starts the service and drives its work on the test thread, after which contact photos, the
 * result preferences and notifications are checked. Another test covers when the start
 * notification is offered. setUp and tearDown bracket each test with a fresh graph and no active
 * session.
 */
package com.galtevio.facebooksync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;

import com.facebook.Session;
import com.galtevio.MainActivity;
import com.galtevio.backend.Await;
import com.galtevio.contacts.Contact;
import com.galtevio.host.ContactsHost;
import com.galtevio.host.ContactsProvider;
import com.galtevio.host.SmsHost;
import com.galtevio.mmssms.SMSStorer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


@RunWith(RobolectricTestRunner.class)
public class FacebookSyncServiceTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private FacebookGraph graph;

    @Before
    public void setUp() throws Exception {
        SmsHost.install(context);
        Robolectric.buildContentProvider(ContactsProvider.class).create(ContactsContract.AUTHORITY);
        // A new graph per test; tearDown stops it.
        graph = FacebookGraph.start();
    }

    @After
    public void tearDown() {
        graph.stop();
        // The active session is static, so clearing it keeps one test's friends list out of the
        // next; the error test relies on no session being set.
        Session.setActiveSession(null);
    }

    @Test
    public void aContactWithoutPhotoGetsTheFriendsPictureWhenTheNamesMatchAccentsAside() throws Exception {
        ContactsHost.add(context, "José Núñez", "+15550001111");
        ContactsHost.add(context, "Ann Lee", "+15550002222");
        SMSStorer.storeReceived(context, "+15550001111", "hi");
        SMSStorer.storeReceived(context, "+15550002222", "hello");
        Session session = new Session();
        // Friend 10 matches José Núñez once accents are dropped; friend 11 matches no contact, and
        // Ann Lee has no friend, so only one contact should change.
        session.putGraphObject("/me/friends", new JSONObject(
                "{\"data\":[{\"id\":\"10\",\"name\":\"Jose Nunez\"},{\"id\":\"11\",\"name\":\"Bo Ek\"}]}"));
        Session.setActiveSession(session);
        byte[] picture = { 1, 2, 3, 4 };
        // Each friend id gets its own bytes, so the photo check shows which friend's picture was
        // applied.
        graph.setPicture("10", picture);
        graph.setPicture("11", new byte[] { 5 });

        runSync();

        Contact jose = Contact.lookupByPhoneNumber("+15550001111");
        assertTrue(jose.hasFullBitmap());
        assertArrayEquals(picture, photoOf(jose));
        // Ann has no matching friend and stays without a photo.
        assertFalse(Contact.lookupByPhoneNumber("+15550002222").hasFullBitmap());
        SharedPreferences prefs = context.getSharedPreferences(FacebookSyncService.PREFERENCES_NAME, Context.MODE_PRIVATE);
        assertEquals(FacebookSyncService.RESULT_OK, prefs.getInt(FacebookSyncService.PREF_RESULT_CODE, 0));
        // The count is 1 because only José received a picture.
        assertEquals(1, prefs.getInt(FacebookSyncService.PREF_COUNT, 0));
        // The finished notification is posted under FINISHED_TAG with id 0.
        assertNotNull(shadowOf(context.getSystemService(NotificationManager.class))
                .getNotification(FacebookSyncNotifications.FINISHED_TAG, 0));

        // The next run refreshes the photo of the contact it added.
        byte[] newPicture = { 9, 9 };
        graph.setPicture("10", newPicture);
        runSync();
        // The same Contact is read again through the provider, so the replaced bytes show the
        // second run overwrote the photo.
        assertArrayEquals(newPicture, photoOf(jose));
    }

    @Test
    public void isOfferedOnceWhenMostRecentContactsLackPhotos() throws Exception {
        ContactsHost.add(context, "Ann Lee", "+15550002222");
        SMSStorer.storeReceived(context, "+15550002222", "hello");
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        // The package manager now reports the Facebook app as installed.
        shadowOf(context.getPackageManager()).installPackage(facebook);
        // The welcome modal counts as dismissed four days ago, 4 × 24 × 3600 × 1000 = 345,600,000
        // ms back.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong("welcome_modal_dismissed_time", System.currentTimeMillis() - 4 * 24 * 3600 * 1000L).commit();

        FacebookSyncNotifications.tryToShowStartNotification(context);
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        // The start notification is posted asynchronously, so the test waits for it.
        Await.until(() -> shadowOf(notifications).size() == 1);
        // The notification's PendingIntent carries the MainActivity intent that starts the sync.
        Intent start = shadowOf(shadowOf(notifications).getNotification(FacebookSyncNotifications.START_TAG, 0)
                .contentIntent).getSavedIntent();
        assertEquals(MainActivity.ACTION_START_FACEBOOK_SYNC, start.getAction());

        notifications.cancelAll();
        // After the first offer, a second call posts nothing even with the tray cleared, so the
        // offer is made once.
        FacebookSyncNotifications.tryToShowStartNotification(context);
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void withoutFacebookTheSyncEndsInError() {
        // No session is active here, so the sync ends with RESULT_FACEBOOK_ERROR in the
        // preferences.
        runSync();

        SharedPreferences prefs = context.getSharedPreferences(FacebookSyncService.PREFERENCES_NAME, Context.MODE_PRIVATE);
        assertEquals(FacebookSyncService.RESULT_FACEBOOK_ERROR, prefs.getInt(FacebookSyncService.PREF_RESULT_CODE, 0));
    }

    private void runSync() {
        // Under Robolectric startSync only records the service intent; it is read back to build
        // the service.
        FacebookSyncService.startSync(context);
        Intent start = shadowOf(context).getNextStartedService();
        FacebookSyncService service = Robolectric.buildService(FacebookSyncService.class, start).create().get();
        // onHandleIntent is called directly so all sync work is done before the caller asserts;
        // onDestroy then ends the service.
        service.onHandleIntent(start);
        service.onDestroy();
    }

    private byte[] photoOf(Contact contact) {
        // The contact's photo sub-path returns its PHOTO blob; the first row's column 0 is the
        // picture bytes.
        Uri photo = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, contact.getContactId() + "/photo");
        try (Cursor c = context.getContentResolver().query(photo, new String[] { ContactsContract.Contacts.Photo.PHOTO }, null, null, null)) {
            c.moveToFirst();
            return c.getBlob(0);
        }
    }
}
