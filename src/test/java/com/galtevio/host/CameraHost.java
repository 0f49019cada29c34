package com.galtevio.host;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowMediaStore;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The phone's camera side for tests: its cameras (Robolectric's, with the shadows below for what
 * they leave out), the recorder's profile, the tap encoder program, the photo gallery
 * (MediaStoreProvider, with Robolectric's stand-in thumbnails), and the welcome already dismissed
 * so the main screen opens on its tabs. Tests using the camera or recorder add
 * {@code @Config(shadows = { CameraHost.DeviceCamera.class, CameraHost.DeviceRecorder.class })}.
 */
public class CameraHost {

    public static void install(Context context, int cameras) throws Exception {
        addCameras(cameras);
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH, ShadowCamcorderProfile.createProfile(
                1, CamcorderProfile.QUALITY_HIGH, 0, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264,
                2000000, 30, 640, 480, 0, 0, 0));
        TapVideoProgram.install(context);
        Robolectric.buildContentProvider(MediaStoreProvider.class).create(MediaStore.AUTHORITY);
        ShadowMediaStore.setStubBitmapForThumbnails(Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888));
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("welcome_modal_dismissed", true).commit();
    }

    /** The device's cameras: the back one at index 0, the front one at index 1. */
    public static void addCameras(int count) {
        for (int i = 0; i < count; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = i == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
            info.orientation = i == 0 ? 90 : 270;
            ShadowCamera.addCameraInfo(i, info);
        }
    }

    /** Creates the surface of a view, as the window does once the view shows. */
    public static void createSurface(SurfaceView view) {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.OPAQUE, view.getWidth(), view.getHeight());
        }
    }

    /** Stores a photo in the gallery, as a camera app does, and returns its file. */
    public static File addGalleryPhoto(Context context, String name) throws Exception {
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        dcim.mkdirs();
        File file = new File(dcim, name);
        jpeg(file, 1280, 960);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, file.getPath());
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        return file;
    }

    /** Runs a program of the host and returns what it printed. */
    public static String run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(output, 0, process.waitFor());
        return output.trim();
    }

    /** A JPEG picture of the given size, as a camera takes it. */
    public static void jpeg(File file, int width, int height) throws Exception {
        run("/usr/bin/ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=" + width + "x" + height,
                "-frames:v", "1", file.getPath());
    }

    /** One second of video of the given size, as the recorder writes it. */
    public static void recording(File file, int width, int height) throws Exception {
        run("/usr/bin/ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=" + width + "x" + height + ":rate=30",
                "-t", "1", "-pix_fmt", "yuv420p", "-f", "mp4", file.getPath());
    }

    /**
     * Robolectric's camera never ends a focus and hands an empty picture to takePicture's
     * callback; this one focuses at once and hands over a 1280x960 JPEG, as a device would.
     */
    @Implements(Camera.class)
    public static class DeviceCamera extends ShadowCamera {

        @RealObject
        private Camera camera;

        @Implementation
        protected void autoFocus(Camera.AutoFocusCallback callback) {
            if (callback != null) {
                callback.onAutoFocus(true, camera);
            }
        }

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            try {
                File file = File.createTempFile("picture", ".jpg");
                jpeg(file, 1280, 960);
                jpeg.onPictureTaken(Files.readAllBytes(file.toPath()), camera);
                file.delete();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Robolectric's recorder writes nothing and never reaches its maximum duration; this one, once
     * started, writes one second of video of the set size to its output file and then reports the
     * maximum duration reached, as a device does.
     */
    @Implements(MediaRecorder.class)
    public static class DeviceRecorder extends ShadowMediaRecorder {

        @RealObject
        private MediaRecorder recorder;

        @Implementation
        protected void start() {
            super.start();
            try {
                recording(new File(getOutputPath()), getVideoWidth(), getVideoHeight());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            new Handler(Looper.myLooper()).post(() -> getInfoListener().onInfo(recorder,
                    MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0));
        }
    }
}
