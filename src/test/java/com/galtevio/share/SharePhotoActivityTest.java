/*
 * Checks that SharePhotoActivity sends a shared PNG to picked conversations and then opens the
 * chosen thread. Each test installs the SMS host, starts a backend server in setUp and stops it
 * afterwards. Conversations are seeded as inbox SMS rows. The tests tap list rows by adapter
 * position, press done, and check the latest toast, the service that was started and the
 * DispatchActivity intent. The list has two header rows (picture and location) and then a
 * conversations header, so the first conversation always sits at position 3.
 */
package com.galtevio.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.widget.ListView;

import com.galtevio.DispatchActivity;
import com.galtevio.R;
import com.galtevio.backend.Await;
import com.galtevio.backend.BackendServer;
import com.galtevio.host.SmsHost;
import com.galtevio.location.RawLocation;
import com.galtevio.mediasms.BroadcastNumbers;
import com.galtevio.mediasms.SendService;
import com.galtevio.mmssms.MMSSMSUtils;
import com.galtevio.mmssms.MMSSendService;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SharePhotoActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        // Installed before any test inserts conversation rows through the content resolver.
        SmsHost.install(context);
        // The send uploads the picture to the backend.
        server = BackendServer.start();
    }

    @After
    public void stopServer() {
        // Stopped after each test so the next setUp starts its own server.
        server.stop();
    }

    @Test
    public void sendsStraightToOnePickedConversationAndOpensIt() throws Exception {
        addConversations(1);
        // setup() drives the activity through create, start and resume, so its views and list
        // exist before any click.
        SharePhotoActivity activity = Robolectric.buildActivity(SharePhotoActivity.class, shareIntent()).setup().get();
        ListView list = activity.findViewById(R.id.list_view);

        activity.findViewById(R.id.done).performClick();
        // With nothing picked, done only shows a toast and the activity stays open, so the clicks
        // below still work on it.
        assertEquals(context.getString(R.string.send_select_one), ShadowToast.getTextOfLatestToast());

        // Headers: the picture and the location row; then the conversations' header and its row.
        Await.until(() -> list.getAdapter().getCount() == 4);
        // Position 1 is the location row, which starts checked; tapping it unchecks it so this
        // send does not need a known location.
        list.getAdapter().getView(1, null, list).performClick();
        // Position 3 is the only conversation: i = 0 in addConversations gives "+165025305" + 10,
        // the number checked below.
        list.getAdapter().getView(3, null, list).performClick();
        activity.findViewById(R.id.done).performClick();

        // One number that is not in-app: the picture goes as MMS.
        assertEquals(MMSSendService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertOpensThreadOf("+16502530510", shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void sendsToAtMostTenWithTheLocationAndOpensAThreadOnceStoredEvenAfterARecreation() throws Exception {
        // Eleven conversations, one more than the ten that may be picked.
        addConversations(11);
        ActivityController<SharePhotoActivity> controller =
                Robolectric.buildActivity(SharePhotoActivity.class, shareIntent()).setup();
        ListView list = controller.get().findViewById(R.id.list_view);
        // Two headers plus the conversations header plus 11 rows gives 14 entries.
        Await.until(() -> list.getAdapter().getCount() == 2 + 1 + 11);
        // Positions 3 to 13 tap all eleven rows; the eleventh tap is over the limit, so the
        // max-selected toast is the latest one.
        for (int i = 3; i < 14; i++) {
            list.getAdapter().getView(i, null, list).performClick();
        }
        assertEquals(context.getString(R.string.media_sms_max_selected), ShadowToast.getTextOfLatestToast());
        // The location row starts checked: without a known location the send is refused.
        controller.get().findViewById(R.id.done).performClick();
        // The location row was left checked and no location is known yet, so this press is
        // refused.
        assertEquals(context.getString(R.string.location_not_found), ShadowToast.getTextOfLatestToast());
        Location location = new Location(LocationManager.PASSIVE_PROVIDER);
        location.setLatitude(48.85);
        location.setLongitude(2.35);
        // A last-known passive location lets the next press go through.
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, location);
        controller.get().findViewById(R.id.done).performClick();

        Intent send = shadowOf(controller.get()).getNextStartedService();
        BroadcastNumbers numbers = send.getParcelableExtra("com.galtevio.mediasms.NUMBERS");
        // Only ten numbers went out because the eleventh tap was refused.
        assertEquals(10, numbers.getNumberMap().size());
        RawLocation sentLocation = send.getParcelableExtra("com.galtevio.mediasms.LOCATION");
        assertEquals(48.85, sentLocation.latitude, 0);
        // Runs SendService by hand with the started intent so the message gets stored; the
        // activity waits for that before it opens a thread.
        SendService service = Robolectric.buildService(SendService.class, send).create().get();
        service.onStartCommand(send, 0, 1);
        // Rebuilds the activity, so the check below proves the new instance still finishes and
        // opens the thread.
        controller.recreate();
        Await.until(() -> controller.get().isFinishing());
        // The newest conversation is listed first.
        assertOpensThreadOf("+16502530520", shadowOf(controller.get()).getNextStartedActivity());
    }

    private void assertOpensThreadOf(String number, Intent opened) {
        assertEquals(DispatchActivity.class.getName(), opened.getComponent().getClassName());
        // The thread id must match the one for the number; a missing extra reads as 0 and fails
        // the check.
        assertEquals(MMSSMSUtils.getOrCreateThreadId(number), opened.getLongExtra("com.galtevio.DispatchActivity.thread_id", 0));
    }

    private void addConversations(int count) {
        for (int i = 0; i < count; i++) {
            ContentValues values = new ContentValues();
            // For count 11, i runs from 0 to 10, which gives numbers ending 510 to 520.
            values.put("address", "+165025305" + (10 + i));
            values.put("body", "Hi");
            context.getContentResolver().insert(Uri.parse("content://sms/inbox"), values);
        }
    }

    private Intent shareIntent() throws Exception {
        File file = new File(context.getCacheDir(), "shared.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // An 8x8 bitmap is enough for a valid image; the quality value of 100 is ignored for
            // lossless PNG.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
    }
}
