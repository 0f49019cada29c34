package com.galtevio.gallery;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.galtevio.MainActivity;
import com.galtevio.R;
import com.galtevio.backend.Await;
import com.galtevio.chat.entries.ChatEntryImage;
import com.galtevio.host.SmsHost;
import com.galtevio.location.LocationDatabase;
import com.galtevio.location.RawLocation;
import com.galtevio.mmssms.MMSSMSUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GalleryActivityTest {

    private static final String ANN = "+15551230001";
    private final Context context = RuntimeEnvironment.getApplication();

    private long image(long threadId, String transactionId) throws Exception {
        ContentValues v = new ContentValues();
        v.put("thread_id", threadId);
        v.put("msg_box", 1);
        v.put("tr_id", transactionId);
        v.put("m_type", 132);
        Uri pdu = context.getContentResolver().insert(Uri.parse("content://mms"), v);
        v = new ContentValues();
        v.put("address", ANN);
        v.put("type", 137);
        context.getContentResolver().insert(Uri.withAppendedPath(pdu, "addr"), v);
        v = new ContentValues();
        v.put("ct", "image/jpeg");
        Uri part = context.getContentResolver().insert(Uri.withAppendedPath(pdu, "part"), v);
        java.io.File f = java.io.File.createTempFile("img", ".jpg");
        new ProcessBuilder("/usr/bin/ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=640x480", "-frames:v", "1", f.getPath()).inheritIO().start().waitFor();
        try (OutputStream out = context.getContentResolver().openOutputStream(part)) {
            out.write(java.nio.file.Files.readAllBytes(f.toPath()));
        }
        return Long.parseLong(pdu.getLastPathSegment());
    }

    static int images(ListView list) {
        int n = 0;
        for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) if (list.getAdapter().getItem(i) instanceof ChatEntryImage) n++;
        return n;
    }

    @Test
    public void explore() throws Exception {
        SmsHost.install(context);
        android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
        info.orientation = 90;
        org.robolectric.shadows.ShadowCamera.addCameraInfo(0, info);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("welcome_modal_dismissed", true).commit();
        long thread = MMSSMSUtils.getOrCreateThreadId(ANN);
        image(thread, "T1");
        long id = image(thread, "HELLO_MESSAGE_abc");
        LocationDatabase.getInstance(context).storeLocation(id, "HELLO_MESSAGE_abc", new RawLocation(52.5, 13.4));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(context, MainActivity.class).putExtra(MainActivity.EXTRA_THREAD_ID, thread)).setup().get();
        ListView list = activity.findViewById(R.id.list_view);
        Await.until(() -> list != null && list.getAdapter() != null && images(list) == 2);
        for (int i = 0; i < list.getAdapter().getCount(); i++) System.out.println("entry " + list.getAdapter().getItem(i));
        list.layout(0, 0, 320, 4000);
        shadowOf(getMainLooper()).idle();
        System.out.println("children " + list.getChildCount());
        int last = list.getAdapter().getCount() - 1;
        while (!(list.getAdapter().getItem(last) instanceof ChatEntryImage)) last--;
        android.view.View row = list.getAdapter().getView(last, null, list);
        row.findViewById(R.id.image).performClick();
        Intent[] next = new Intent[1];
        Await.until(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        System.out.println("next " + next[0] + " " + next[0].getExtras());
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, next[0]).setup().get();
        ImageViewPager pager = gallery.findViewById(R.id.viewpager);
        System.out.println("page " + pager.getCurrentItem() + " of " + pager.getAdapter().getCount());
        Await.until(() -> gallery.findViewById(R.id.map).getVisibility() == android.view.View.VISIBLE);
        GalleryMapView map = gallery.findViewById(R.id.map);
        System.out.println("markers " + map.getMap().getMarkers().get(0).getPosition());
        gallery.findViewById(R.id.save).performClick();
        Intent save = shadowOf(gallery).getNextStartedService();
        System.out.println("save " + save);
        gallery.findViewById(R.id.share).performClick();
        Await.until(() -> (next[0] = shadowOf(gallery).getNextStartedActivity()) != null);
        System.out.println("share " + next[0] + " " + next[0].getExtras() + " " + ((Intent) next[0].getParcelableExtra(Intent.EXTRA_INTENT)).getExtras());
    }
}
