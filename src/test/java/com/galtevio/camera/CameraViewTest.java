/*
 * Tests the camera view on its own inside a bare activity, with CameraHost setting how many
 * cameras exist and a device-camera shadow standing behind them. showCameraView registers the
 * cameras, sets the view as content and creates its preview surface. createSurface and holdsCamera
 * are package-level, so the gallery tests reuse them. The tests cover releasing a camera disabled
 * before its surface exists, the flash cycle and its stored mode, switching cameras, hiding the
 * switch when there is one camera, and the orientation and crop of a capture.
 */
package com.galtevio.camera;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.galtevio.R;
import com.galtevio.host.CameraHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraHost.DeviceCamera.class)
public class CameraViewTest {

    /**
     * Kept so a test can read the camera shared preferences of the activity that hosts the view.
     */
    private Activity activity;

    /** Shows a camera view and creates its preview surface, which starts the preview. */
    private CameraView showCameraView(int cameras) {
        CameraHost.addCameras(cameras);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        CameraView view = new CameraView(activity);
        activity.setContentView(view);
        createSurface(view);
        return view;
    }

    /** Creates the preview's surface, as the window does once the view shows. */
    static void createSurface(CameraView view) {
        // Takes the preview holder's first child as the SurfaceView; the cast fails if that child
        // is anything else.
        CameraHost.createSurface((SurfaceView) ((ViewGroup) view.findViewById(R.id.preview)).getChildAt(0));
    }

    private static int backgroundOf(View view) {
        // Drawables are compared by the resource id the shadow records they were inflated from.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    /** Whether the view holds a camera. */
    static boolean holdsCamera(View view) {
        // Reads the view's private field named camera by reflection, so renaming that field breaks
        // this helper and every test that calls it.
        return ((CameraHandler) ReflectionHelpers.getField(view, "camera")).isConnected();
    }

    @Test
    public void aCameraDisabledBeforeItsPreviewSurfaceIsReadyIsReleased() {
        CameraHost.addCameras(1);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        CameraView view = new CameraView(activity);
        activity.setContentView(view);
        // The camera is already held once the view is shown, even though no surface has been
        // created yet.
        assertTrue(holdsCamera(view));

        view.disableCamera();
        assertFalse(holdsCamera(view));
    }

    @Test
    public void flashCyclesOffAutoOnAndTheModeIsKept() {
        View flash = showCameraView(1).findViewById(R.id.change_flash);
        assertEquals(View.VISIBLE, flash.getVisibility());
        assertEquals(R.drawable.btn_camera_flash_off_statelist, backgroundOf(flash));

        flash.performClick();
        assertEquals(R.drawable.btn_camera_flash_auto_statelist, backgroundOf(flash));
        flash.performClick();
        assertEquals(R.drawable.btn_camera_flash_on_statelist, backgroundOf(flash));
        // After two taps the mode is on, and it is stored in preferences as the string on.
        assertEquals("on", activity.getSharedPreferences("camera", Context.MODE_PRIVATE).getString("flashState", null));
        flash.performClick();
        assertEquals(R.drawable.btn_camera_flash_off_statelist, backgroundOf(flash));
    }

    @Test
    public void switchesBetweenTheBackAndFrontCameras() {
        View switchCamera = showCameraView(2).findViewById(R.id.switch_camera);
        assertEquals(View.VISIBLE, switchCamera.getVisibility());

        switchCamera.performClick();
        // The second camera is opened, and its index is kept in preferences for the next time a
        // camera opens.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals(1, activity.getSharedPreferences("camera", Context.MODE_PRIVATE).getInt("cameraIndex", 0));
        switchCamera.performClick();
        // A second tap wraps back to camera 0.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void oneCameraOffersNoSwitch() {
        assertEquals(View.GONE, showCameraView(1).findViewById(R.id.switch_camera).getVisibility());
    }

    @Test
    public void aPictureIsTurnedUprightAndCroppedToThePreview() {
        final CameraView view = showCameraView(1);
        final Bitmap[] captured = new Bitmap[1];
        view.setListener(new CameraView.Listener() {
            @Override
            public void onCameraConnectionFailed() {
            }

            @Override
            public void onCapturedImage(Bitmap image) {
                captured[0] = image;
            }
        });
        // Runs pending main-thread work so the capture tap finds the preview set up.
        shadowOf(getMainLooper()).idle();
        view.findViewById(R.id.capture).performClick();

        // The back camera is mounted at 90 degrees, so the 1280x960 picture turns portrait, and it
        // keeps the part of it that the (portrait) preview showed.
        assertEquals(1280, captured[0].getHeight());
        // The width follows the preview's aspect ratio: with a 480x800 preview the kept width is
        // 1280 * 480 / 800 = 768, allowing 1 pixel of rounding.
        assertEquals(1280f * view.getWidth() / view.getHeight(), captured[0].getWidth(), 1f);
    }
}
