/*
 * Checks the two ways a photo is confirmed and sent. One is ConfirmPhotoActivity opened with a
 * chat's numbers; the other is a one-to-one chat's camera handing off to
 * SelectableConfirmPhotoActivity with that number preselected. Both must start MMSSendService,
 * finish with RESULT_OK and return the thread id for the numbers with the placeholder flag set. In
 * the camera case that result is passed back to the camera, which must return the same thread id
 * itself. setUp installs the SMS host and writes a small PNG into the cache dir that both tests
 * use as the photo.
 */
package com.galtevio.photoconfirmation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ListView;

import com.galtevio.CurrentInstall;
import com.galtevio.R;
import com.galtevio.backend.Await;
import com.galtevio.camera.CameraGalleryActivity;
import com.galtevio.host.CameraHost;
import com.galtevio.host.SmsHost;
import com.galtevio.mmssms.MMSSMSUtils;
import com.galtevio.mmssms.MMSSendService;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PhotoConfirmationTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private Uri photo;

    @Before
    public void setUp() throws Exception {
        SmsHost.install(context);
        File file = new File(context.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // An 8×8 PNG; the quality argument has no effect because PNG is lossless.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        photo = Uri.fromFile(file);
    }

    @Test
    public void confirmingSendsToTheChatsNumbersAndReturnsItsThread() {
        // Two numbers make a group chat, so the expected thread is looked up with both.
        String[] numbers = {"+16502530701", "+16502530702"};
        ConfirmPhotoActivity activity = Robolectric.buildActivity(ConfirmPhotoActivity.class,
                ConfirmPhotoActivity.newIntent(context, photo, numbers)).setup().get();
        ListView list = activity.findViewById(R.id.list_view);
        // The photo, the separator, then the chat's row.
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 0);

        // Only the class of the started service is checked, not its extras.
        assertEquals(MMSSendService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        assertReturnsThread(activity, MMSSMSUtils.getOrCreateThreadId(numbers), true);
    }

    @Test
    public void aOneToOneChatsCameraConfirmsInThePickerStartedOnItsNumberAndGetsItsThread() {
        String number = "+16502530703";
        CurrentInstall.saveInstallId(context, "install");
        // The camera screen is set up with one camera in the host and an install id saved.
        CameraHost.addCameras(1);
        CameraGalleryActivity camera = Robolectric.buildActivity(CameraGalleryActivity.class,
                CameraGalleryActivity.newIntent(context, new String[] {number})).setup().get();
        // Hands the photo to the camera as a produced image; the confirm screen it starts is read
        // back as the next started activity.
        camera.onProducedImage(null, photo);
        Intent confirm = shadowOf(camera).getNextStartedActivity();

        SelectableConfirmPhotoActivity activity = Robolectric.buildActivity(SelectableConfirmPhotoActivity.class,
                confirm).setup().get();
        ListView list = activity.findViewById(R.id.list_view);
        // The location row, then the preselected number under the conversations' header.
        Await.until(() -> list.getAdapter().getCount() == 3);
        list.getAdapter().getView(0, null, list).performClick();
        activity.findViewById(R.id.done).performClick();

        assertEquals(MMSSendService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        assertReturnsThread(activity, MMSSMSUtils.getOrCreateThreadId(number), true);
        // The confirm screen's result is fed back to the camera, whose own result must carry the
        // same thread id under its EXTRA_THREAD_ID.
        shadowOf(camera).receiveResult(confirm, Activity.RESULT_OK, shadowOf(activity).getResultIntent());
        assertEquals(MMSSMSUtils.getOrCreateThreadId(number),
                shadowOf(camera).getResultIntent().getLongExtra(CameraGalleryActivity.EXTRA_THREAD_ID, 0));
    }

    /**
     * The missing-extra defaults are 0 and the opposite of showPlaceholder, so a result without
     * the extras fails instead of passing by default.
     */
    private static void assertReturnsThread(Activity activity, long threadId, boolean showPlaceholder) {
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(threadId, result.getLongExtra(SelectableConfirmPhotoActivity.EXTRA_THREAD_ID, 0));
        assertEquals(showPlaceholder, result.getBooleanExtra(SelectableConfirmPhotoActivity.EXTRA_SHOW_PLACEHOLDER, !showPlaceholder));
    }
}
