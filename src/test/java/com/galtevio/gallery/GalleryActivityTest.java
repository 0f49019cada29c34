/*
 * Follows a chat's pictures into the gallery: two MMS pictures are inserted into one thread, the
 * newer with a stored location, and tapping it in MainActivity opens GalleryActivity. The test
 * then checks paging, the map marker, that zooming stops paging, saving through
 * SaveMediaUriService with a media scan, sharing a copy, and that the map hides for the unlocated
 * picture. Async steps are waited on with Await.until.
 */
package com.galtevio.gallery;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.galtevio.MainActivity;
import com.galtevio.R;
import com.galtevio.backend.Await;
import com.galtevio.chat.entries.ChatEntryImage;
import com.galtevio.host.CameraHost;
import com.galtevio.host.SmsHost;
import com.galtevio.location.LocationDatabase;
import com.galtevio.location.RawLocation;
import com.galtevio.mmssms.MMSSMSUtils;
import com.galtevio.utils.SaveMediaUriService;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GalleryActivityTest {

    private static final String ANN = "+15551230001";

    private final Application context = RuntimeEnvironment.getApplication();

    /** A picture Ann sent to the thread, as an MMS with one JPEG part; returns the message id. */
    private long receivePicture(long threadId, String transactionId, long date, byte[] jpeg) throws Exception {
        ContentValues values = new ContentValues();
        values.put("thread_id", threadId);
        values.put("date", date);
        values.put("tr_id", transactionId);
        // The pdu row goes into the inbox; its address and part rows hang off its URI.
        Uri pdu = context.getContentResolver().insert(Uri.parse("content://mms/inbox"), values);
        values = new ContentValues();
        values.put("address", ANN);
        values.put("type", 137);
        context.getContentResolver().insert(Uri.withAppendedPath(pdu, "addr"), values);
        values = new ContentValues();
        values.put("ct", "image/jpeg");
        // The part row declares image/jpeg and its bytes are written through the provider's output
        // stream.
        Uri part = context.getContentResolver().insert(Uri.withAppendedPath(pdu, "part"), values);
        try (OutputStream out = context.getContentResolver().openOutputStream(part)) {
            out.write(jpeg);
        }
        // The inserted pdu URI ends with the new message id.
        return Long.parseLong(pdu.getLastPathSegment());
    }

    private static int pictureEntries(ListView chat) {
        int count = 0;
        // A null adapter counts as zero entries, so polling can start before the list is filled.
        for (int i = 0; chat.getAdapter() != null && i < chat.getAdapter().getCount(); i++) {
            count += chat.getAdapter().getItem(i) instanceof ChatEntryImage ? 1 : 0;
        }
        return count;
    }

    private static boolean pages(ImageViewPager pager) {
        // A single touch-down at (100, 100); the test reads the pager's return value as whether it
        // will take the gesture for paging.
        MotionEvent down = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                MotionEvent.ACTION_DOWN, 100, 100, 0);
        return pager.onTouchEvent(down);
    }

    @Test
    public void aChatsPicturesPageZoomAreSavedSharedAndShowWhereTheyWereSent() throws Exception {
        SmsHost.install(context);
        CameraHost.install(context, 1);
        File photo = File.createTempFile("photo", ".jpg");
        CameraHost.jpeg(photo, 640, 480);
        byte[] jpeg = Files.readAllBytes(photo.toPath());
        long thread = MMSSMSUtils.getOrCreateThreadId(ANN);
        receivePicture(thread, "T1", 1700000000, jpeg);
        // The second picture is 60 seconds newer and its transaction id is the one the location is
        // stored under.
        long located = receivePicture(thread, "HELLO_MESSAGE_1", 1700000060, jpeg);
        // The location is keyed by both message id and transaction id of the newer picture.
        LocationDatabase.getInstance(context).storeLocation(located, "HELLO_MESSAGE_1", new RawLocation(52.5, 13.4));

        ActivityController<MainActivity> chatScreen = Robolectric.buildActivity(MainActivity.class,
                new Intent(context, MainActivity.class).putExtra(MainActivity.EXTRA_THREAD_ID, thread)).setup();
        MainActivity main = chatScreen.get();
        ListView chat = main.findViewById(R.id.list_view);
        // The chat loads its entries asynchronously; both pictures must be listed before tapping.
        Await.until(() -> pictureEntries(chat) == 2);
        ListAdapter entries = chat.getAdapter();
        // Taps the image in the last entry, which is then expected to open as item 1 of 2.
        entries.getView(entries.getCount() - 1, null, chat).findViewById(R.id.image).performClick();
        Intent[] started = new Intent[1];
        // A one-element array lets the lambda store the intent, as lambdas can only capture
        // effectively final locals.
        Await.until(() -> (started[0] = shadowOf(main).getNextStartedActivity()) != null);
        ActivityController<GalleryActivity> viewer = Robolectric.buildActivity(GalleryActivity.class, started[0]).setup();
        GalleryActivity gallery = viewer.get();

        ImageViewPager pager = gallery.findViewById(R.id.viewpager);
        GalleryMapView map = gallery.findViewById(R.id.map);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        // The map shows only for a picture with a location, and only after loading.
        Await.until(() -> map.getVisibility() == View.VISIBLE);
        LatLng where = map.getMap().getMarkers().get(0).getPosition();
        assertEquals(52.5, where.latitude, 1e-9);
        assertEquals(13.4, where.longitude, 1e-9);

        TouchImageView image = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            // The page on screen is the child whose left edge equals the pager's scroll position;
            // its image is the one pinched.
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                image = pager.getChildAt(i).findViewById(R.id.image);
            }
        }
        // Spreading the fingers from 200 through 400 to 600 zooms in, and the zoomed image keeps
        // the pager from taking the touch.
        TouchImageViewTest.pinch(image, 200, 400, 600);
        assertFalse(pages(pager));
        // Pinching back to 200 returns to the fitted scale and paging works again.
        TouchImageViewTest.pinch(image, 600, 400, 200);
        assertTrue(pages(pager));

        gallery.findViewById(R.id.save).performClick();
        Intent save;
        do {
            // Other services may start first, so intents are skipped until the save service's.
            save = shadowOf(context).getNextStartedService();
        } while (!save.getComponent().getClassName().equals(SaveMediaUriService.class.getName()));
        // The save service is run by hand with flags 0 and start id 1.
        Robolectric.buildService(SaveMediaUriService.class, save).create().startCommand(0, 1);
        File pictures = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                SaveMediaUriService.SAVE_DIRECTORY);
        String savedToast = context.getString(R.string.save_image_success, SaveMediaUriService.SAVE_DIRECTORY);
        // The success toast comes after the file is written, so waiting for it orders the file
        // checks after.
        Await.until(() -> savedToast.equals(ShadowToast.getTextOfLatestToast()));
        File[] saved = pictures.listFiles();
        // The saved file holds exactly the received JPEG bytes.
        assertArrayEquals(jpeg, Files.readAllBytes(saved[0].toPath()));
        // The latest broadcast asks the media scanner to index the saved file.
        Intent scan = shadowOf(context).getBroadcastIntents().get(shadowOf(context).getBroadcastIntents().size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(saved[0]), scan.getData());

        gallery.findViewById(R.id.share).performClick();
        Await.until(() -> (started[0] = shadowOf(gallery).getNextStartedActivity()) != null);
        // The started intent wraps the send intent in EXTRA_INTENT, as a chooser does.
        Intent share = started[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/jpeg", share.getType());
        Uri copy = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared stream points at a file copy with the same bytes.
        assertArrayEquals(jpeg, Files.readAllBytes(new File(copy.getPath()).toPath()));

        pager.setCurrentItem(0);
        // The first picture has no stored location, so the map is hidden.
        assertEquals(View.GONE, map.getVisibility());
        viewer.pause().stop().destroy();
        chatScreen.pause().stop().destroy();
    }
}
