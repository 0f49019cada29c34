/*
 * Drives the two camera screens through Robolectric: the camera tab of the main screen and the
 * camera opened for one chat. The tests cover the preview, the recent-photo grid, the caption
 * editor and where an approved photo goes. setUp installs the SMS host and one camera, then adds
 * two gallery photos and keeps the later one as newestPhoto. Each test stores its activity
 * controller in screen so tearDown can pause, stop and destroy it, and it waits for the grid and
 * starts the preview through showCamera before tapping anything. Started intents and results are
 * compared with the ones the app's own factory methods build.
 */
package com.galtevio.camera;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.galtevio.CurrentInstall;
import com.galtevio.MainActivity;
import com.galtevio.R;
import com.galtevio.backend.Await;
import com.galtevio.host.CameraHost;
import com.galtevio.host.SmsHost;
import com.galtevio.host.Started;
import com.galtevio.mmssms.MMSSMSUtils;
import com.galtevio.mmssms.MMSSendService;
import com.galtevio.photoconfirmation.SelectableConfirmPhotoActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The camera tab and a chat's camera: preview, recent photos, caption editor, and where the photo goes. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { CameraHost.DeviceCamera.class, ShadowTextCanvas.class })
public class CameraGalleryTest {

    // The one recipient of every chat camera opened here; the result thread and the send intent
    // are both expected to be keyed on it.
    private static final String ANN = "+15551230001";

    private final Application context = RuntimeEnvironment.getApplication();
    private File newestPhoto;
    // Assigned by each test, directly or through openChatCamera, so that tearDown can end
    // whichever activity that test ran.
    private ActivityController<? extends Activity> screen;

    @Before
    public void setUp() throws Exception {
        SmsHost.install(context);
        CameraHost.install(context, 1);
        CameraHost.addGalleryPhoto(context, "IMG_1.jpg");
        // Added second, this photo is expected in grid cell 0: the unreadable-photo test deletes
        // its file and then taps that cell.
        newestPhoto = CameraHost.addGalleryPhoto(context, "IMG_2.jpg");
    }

    @After
    public void tearDown() {
        screen.pause().stop().destroy();
    }

    private CameraGalleryActivity openChatCamera() {
        // setup() takes the activity through create, start and resume, so the chat camera is live
        // before its grid is waited on.
        ActivityController<CameraGalleryActivity> camera = Robolectric.buildActivity(CameraGalleryActivity.class,
                CameraGalleryActivity.newIntent(context, new String[] { ANN })).setup();
        screen = camera;
        showCamera(camera.get());
        return camera.get();
    }

    /** Waits for the recent photos, then starts the preview as the window would. */
    private static void showCamera(Activity activity) {
        RecyclerView grid = activity.findViewById(R.id.gallery);
        // Two children stand for the two photos added in setUp; tapping a cell before they load
        // would find no row.
        Await.until(() -> grid.getChildCount() == 2);
        CameraView camera = activity.findViewById(R.id.camera_view);
        // Creates the preview surface as the window would, after which the capture button is
        // expected to be visible.
        CameraViewTest.createSurface(camera);
        assertEquals(View.VISIBLE, camera.findViewById(R.id.capture).getVisibility());
    }

    private static Intent nextStarted(Activity activity) {
        Intent[] next = new Intent[1];
        // The one-element array lets the lambda keep the intent it polled, so the caller gets the
        // same intent the wait saw.
        Await.until(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    @Test
    public void aPhotoTakenOnTheCameraTabIsCaptionedIntoItsJpegAndGoesToTheRecipientChooser() {
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        Activity main = screen.get();
        main.findViewById(R.id.tab_camera).performClick();
        // Idling the main looper runs any work the tab click posted before the camera views are
        // looked up.
        shadowOf(getMainLooper()).idle();
        showCamera(main);

        main.findViewById(R.id.capture).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.caption_container).getVisibility());
        // The camera hidden behind the caption editor is let go, and is not taken again on resume.
        assertFalse(CameraViewTest.holdsCamera(main.findViewById(R.id.camera_view)));
        screen.pause().resume();
        assertFalse(CameraViewTest.holdsCamera(main.findViewById(R.id.camera_view)));
        ((EditText) main.findViewById(R.id.caption)).setText("Hello there");
        shadowOf(getMainLooper()).idle();
        main.findViewById(R.id.preview_approve).performClick();

        Intent chooser = nextStarted(main);
        // The chooser must carry exactly the extras newPhotoIntent builds for the written photo's
        // URI and the caption.
        Started.assertSameExtras(SelectableConfirmPhotoActivity.newPhotoIntent(context, chooser.getData(), "Hello there"), chooser);
        assertTrue(new File(chooser.getData().getPath()).length() > 0);
        // A non-empty file shows the photo was written, and the canvas shadow's description shows
        // the caption was drawn into the bitmap before it was compressed as a JPEG at quality 92.
        String drawn = shadowOf(ShadowTextCanvas.lastWithText).getDescription();
        assertTrue(drawn, drawn.contains("text Hello there") && drawn.endsWith("compressed as JPEG with quality 92"));

        // An OK result from the chooser is expected to toast that the photo was sent, bring back
        // the chooser container and take the camera again.
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent());
        assertEquals(main.getString(R.string.camera_tab_photo_sent), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, main.findViewById(R.id.chooser_container).getVisibility());
        assertTrue(CameraViewTest.holdsCamera(main.findViewById(R.id.camera_view)));
    }

    @Test
    public void aPhotoPickedInAChatsCameraIsSentToThatChat() {
        CameraGalleryActivity camera = openChatCamera();

        ((RecyclerView) camera.findViewById(R.id.gallery)).getChildAt(1).performClick();
        // Cell 1 is the older photo, which is still readable, so the caption editor is expected to
        // open once it has loaded.
        Await.until(() -> camera.findViewById(R.id.caption_container).getVisibility() == View.VISIBLE);
        camera.findViewById(R.id.preview_approve).performClick();

        Await.until(camera::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        // The default of 0 makes a missing thread-id extra fail the comparison instead of passing
        // it.
        assertEquals(MMSSMSUtils.getOrCreateThreadId(ANN),
                shadowOf(camera).getResultIntent().getLongExtra(CameraGalleryActivity.EXTRA_THREAD_ID, 0));
        Intent send;
        // Started services are taken in order, skipping any that are not the MMS send service.
        do {
            send = shadowOf(context).getNextStartedService();
        } while (!send.getComponent().getClassName().equals(MMSSendService.class.getName()));
        Started.assertSameExtras(MMSSendService.getSendImage(context, send.getData(), null, new String[] { ANN }), send);
    }

    @Test
    public void aSignedInOnePersonChatConfirmsAPhotoTakenThereFirst() {
        // Saving an install id is the signed-in state here; with it, approving a photo in a
        // one-person chat is expected to open a confirm screen rather than send.
        CurrentInstall.saveInstallId(context, "install-1");
        CameraGalleryActivity camera = openChatCamera();
        camera.findViewById(R.id.capture).performClick();
        camera.findViewById(R.id.preview_approve).performClick();

        Intent confirm = nextStarted(camera);
        Started.assertSameExtras(SelectableConfirmPhotoActivity.newPhotoIntent(context, confirm.getData(), ANN, null), confirm);
        // The confirm screen's thread id, 7, is expected to come back unchanged as this activity's
        // result.
        shadowOf(camera).receiveResult(confirm, Activity.RESULT_OK,
                new Intent().putExtra(SelectableConfirmPhotoActivity.EXTRA_THREAD_ID, 7L));
        assertTrue(camera.isFinishing());
        assertEquals(7L, shadowOf(camera).getResultIntent().getLongExtra(CameraGalleryActivity.EXTRA_THREAD_ID, 0));
    }

    @Test
    public void aGalleryPhotoThatCannotBeReadLeavesTheCameraShowing() {
        CameraGalleryActivity camera = openChatCamera();
        // The file is deleted after the grid has loaded, so cell 0 still shows a photo that can no
        // longer be read.
        newestPhoto.delete();

        ((RecyclerView) camera.findViewById(R.id.gallery)).getChildAt(0).performClick();
        // The camera is expected to stay up with an error toast and with no caption editor.
        Await.until(() -> camera.findViewById(R.id.chooser_container).getVisibility() == View.VISIBLE);
        assertEquals(camera.getString(R.string.error_loading_photo), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, camera.findViewById(R.id.caption_container).getVisibility());
    }
}
