/*
 * Wraps a single android.hardware.Camera: it opens the camera at a stored index, picks a preview
 * size and picture size with the closest aspect ratios, applies fixed parameters plus the chosen
 * flash mode, and binds the preview to either a SurfaceHolder or a SurfaceTexture. A surface must
 * be set with setSurfaceHolder or setPreviewTexture before startPreview does anything. release
 * frees the camera, and resume or attach reopens it. Display orientation comes from the screen
 * rotation reported through Callbacks and the sensor orientation, and it is reapplied on every
 * preview start. Flash changes and camera switches restart the preview so the new settings take
 * effect.
 */
package com.galtevio.camera;

import android.annotation.SuppressLint;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Class for abstracting away Camera details as
 * much as possible. We handle the details of
 * attaching and detaching from the camera. We
 * handle the orientation issues. And preview
 * size. And focus on demand.
 */
@SuppressWarnings("deprecation")
public class CameraHandler {

    /**
     * Passed to Camera.open and getCameraInfo; switchCamera reassigns it from the CameraInfo
     * facing constants.
     */
    private int currentCameraIndex = 0;
    /**
     * Null while disconnected; the methods that check it do nothing in that state.
     */
    private Camera camera;
    /**
     * Set by autoFocus so that takePicture can skip its own focus pass.
     */
    private boolean hasFocused = false;

    /**
     * The requested mode is kept even when the camera lacks it; setParameters applies it only if
     * it is supported.
     */
    private String flashMode;

    /**
     * startPreview binds the holder when both it and surfaceTexture are set.
     */
    private SurfaceHolder surfaceHolder;
    private SurfaceTexture surfaceTexture;

    private Callbacks callbacks;

    public CameraHandler(int currentCameraIndex, String flashMode, Callbacks listener) {
        this.currentCameraIndex = currentCameraIndex;
        this.flashMode = flashMode;
        this.callbacks = listener;

        // Opens the camera at once, but the preview starts only after a surface is set and
        // startPreview is called.
        attach();
    }

    /**
     * Indexed Camera.open and CameraInfo need API level 9; below that, the default camera is
     * opened and it is treated as back-facing.
     */
    public static boolean newCameraApi() {
        return Build.VERSION.SDK_INT >= 9;
    }

    public void autoFocus() {
        if (camera != null) {
            hasFocused = true;
            // The null callback starts focusing without waiting for the result.
            camera.autoFocus(null);
        }
    }

    public void takePicture(final Camera.PictureCallback cb) {
        if (camera != null) {
            if (hasFocused) {
                camera.takePicture(null, null, cb);
            } else {
                // No focus has been requested yet, so focus runs first and the picture is taken in
                // the callback whether or not focusing succeeded.
                camera.autoFocus(new Camera.AutoFocusCallback() {
                    @Override
                    public void onAutoFocus(boolean success, Camera camera) {
                        camera.takePicture(null, null, cb);
                    }
                });
            }
        }
    }

    public int getCameraIndex() {
        return currentCameraIndex;
    }

    public String getFlash() {
        return flashMode;
    }

    public boolean hasFlash() {
        Camera.Parameters parameters = camera.getParameters();
        // A null list means the camera offers no flash control.
        return (parameters.getSupportedFlashModes() != null);
    }

    public void cycleFlashMode() {
        // The cycle goes auto to on, off to auto, and anything else to off. A step whose target is
        // unsupported falls through to off; for example, auto on a camera without "on" becomes
        // off. If off is unsupported too, the mode stays unchanged.
        if (Camera.Parameters.FLASH_MODE_AUTO.equals(flashMode) && supportsFlash(Camera.Parameters.FLASH_MODE_ON)) {
            setFlash(Camera.Parameters.FLASH_MODE_ON);
        } else if (Camera.Parameters.FLASH_MODE_OFF.equals(flashMode) && supportsFlash(Camera.Parameters.FLASH_MODE_AUTO)) {
            setFlash(Camera.Parameters.FLASH_MODE_AUTO);
        } else if (supportsFlash(Camera.Parameters.FLASH_MODE_OFF)) {
            setFlash(Camera.Parameters.FLASH_MODE_OFF);
        }
    }

    private boolean supportsFlash(String flashMode) {
        Camera.Parameters parameters = camera.getParameters();
        List<String> flashModes = parameters.getSupportedFlashModes();
        return (flashModes != null && flashModes.contains(flashMode));
    }

    private void setFlash(String flashMode) {
        this.flashMode = flashMode;
        // The preview is stopped before the parameters are reapplied, and startPreview restarts it
        // with the new flash mode.
        camera.stopPreview();
        setParameters();
        startPreview();
    }

    @SuppressLint("InlinedApi")
    public void switchCamera() {
        release();

        // The facing constants are used as the new index. isFacingFront still works after release
        // because getCameraInfo looks the camera up by index without an open camera.
        currentCameraIndex = (isFacingFront() ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT);
        attach();
        startPreview();
    }

    public void resume() {
        // attach does nothing if the camera is already open.
        attach();
        startPreview();
    }

    public void release() {
        if (camera != null) {
            // The preview is stopped before release, and camera is nulled so that isConnected and
            // the guarded methods see the disconnect.
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    public void setSurfaceHolder(SurfaceHolder surfaceHolder) {
        this.surfaceHolder = surfaceHolder;
    }

    public void setPreviewTexture(SurfaceTexture surfaceTexture) {
        this.surfaceTexture = surfaceTexture;
    }

    @SuppressLint("NewApi")
    public int getCameraDisplayOrientation() {
        int rotation = 0;
        switch (callbacks.getScreenOrientation()) {
            case Surface.ROTATION_0:
                rotation = 0;
                break;
            case Surface.ROTATION_90:
                rotation = 90;
                break;
            case Surface.ROTATION_180:
                rotation = 180;
                break;
            case Surface.ROTATION_270:
                rotation = 270;
                break;
        }

        // 90 is used when CameraInfo is unavailable.
        int cameraOrientation = 90;
        if (newCameraApi()) {
            cameraOrientation = getCameraInfo().orientation;
        }

        int result;
        // For example, a front sensor at 270 with the screen at 90 gives (270+90)%360 = 0. A back
        // sensor at 90 with the screen at 270 gives (90-270+360)%360 = 180.
        if (isFacingFront()) {
            result = (cameraOrientation + rotation) % 360;
        } else {  // back-facing
            result = (cameraOrientation - rotation + 360) % 360;
        }
        return result;
    }

    public void updateOrientation() {
        // The exception's message directs callers on older API levels to startPreview, which sets
        // the orientation while the preview is stopped.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            throw new UnsupportedOperationException("Older devices cannot use this method, call startPreview instead");
        }
        // This only reorients the display; it does not restart the preview.
        if (camera != null && (surfaceHolder != null || surfaceTexture != null)) {
            updateCameraOrientation();
        }
    }

    public void startPreview() {
        if (camera != null && (surfaceHolder != null || surfaceTexture != null)) {
            camera.stopPreview();
            // Orientation is applied while the preview is stopped, before the surface is bound.
            updateCameraOrientation();

            try {
                if (surfaceHolder != null) {
                    camera.setPreviewDisplay(surfaceHolder);
                } else {
                    camera.setPreviewTexture(surfaceTexture);
                }
            } catch (IOException e) {
                // On failure the preview is left stopped and nothing is reported.
                return;
            }
            camera.startPreview();
        }
    }

    private void updateCameraOrientation() {
        int rotation = getCameraDisplayOrientation();
        if (isFacingFront()) {
            // This mirrors the angle for front cameras: a computed 270 becomes 90.
            rotation = (360 - rotation) % 360;
        }
        camera.setDisplayOrientation(rotation);
    }

    @SuppressLint("NewApi")
    public boolean isFacingFront() {
        return newCameraApi() ? (getCameraInfo().facing == Camera.CameraInfo.CAMERA_FACING_FRONT) : false;
    }

    public int getPreviewWidth() {
        // When the rotation is 0 or 180, the camera's width and height are swapped, so this
        // returns previewSize.height. It returns 0 until a size has been chosen.
        return previewSize == null ? 0 : screenLandscape() ? previewSize.height : previewSize.width;
    }

    public int getPreviewHeight() {
        return previewSize == null ? 0 : screenLandscape() ? previewSize.width : previewSize.height;
    }

    private boolean screenLandscape() {
        int rotation = callbacks.getScreenOrientation();
        return rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180;
    }

    public boolean isConnected() {
        return camera != null;
    }

    public void attach() {
        if (camera == null) {
            try {
                if (newCameraApi()) {
                    camera = Camera.open(currentCameraIndex);
                } else {
                    camera = Camera.open();
                }
            } catch (RuntimeException e) {
                // Camera unavailable; stay disconnected
                return;
            }
            if (camera != null) {
                // computeSizes must run first because setParameters reads previewSize and
                // pictureSize.
                computeSizes();
                setParameters();
            }
        }
    }

    @SuppressLint("NewApi") // Should never be called if < 9
    private Camera.CameraInfo getCameraInfo() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(currentCameraIndex, info);
        return info;
    }

    private void setParameters() {
        Camera.Parameters parameters = camera.getParameters();
        // JPEG quality on the 1–100 scale.
        parameters.setJpegQuality(92);
        parameters.setPreviewSize(previewSize.width, previewSize.height);
        parameters.setPictureSize(pictureSize.width, pictureSize.height);

        List<String> focusModes = parameters.getSupportedFocusModes();
        // Continuous-picture focus is preferred on API 14 and up; otherwise auto focus is used if
        // available, and the mode is left unchanged if neither is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }

        List<String> sceneModesList = parameters.getSupportedSceneModes();
        if (sceneModesList != null && sceneModesList.contains(Camera.Parameters.SCENE_MODE_AUTO)) {
            parameters.setSceneMode(Camera.Parameters.SCENE_MODE_AUTO);
        }

        if (supportsFlash(flashMode)) {
            parameters.setFlashMode(flashMode);
        }

        List<String> whiteBalances = parameters.getSupportedWhiteBalance();
        if (whiteBalances != null && whiteBalances.contains(Camera.Parameters.WHITE_BALANCE_AUTO)) {
            parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
        }

        List<String> sceneModes = parameters.getSupportedSceneModes();
        if (sceneModes != null && sceneModes.contains(Camera.Parameters.WHITE_BALANCE_AUTO)) {
            parameters.setSceneMode(Camera.Parameters.WHITE_BALANCE_AUTO);
        }

        // All the changes above are committed in one call.
        camera.setParameters(parameters);
    }


    private static final Comparator<Camera.Size> descendingSizeComparator = new Comparator<Camera.Size>() {
        @Override
        public int compare(Camera.Size lhs, Camera.Size rhs) {
            // The comparator orders sizes by descending area: 1920x1080 (2073600) sorts before
            // 1280x720 (921600).
            return rhs.width * rhs.height - lhs.width * lhs.height;
        }
    };

    /**
     * Public so that the preview views can include it in their error messages.
     */
    public Camera.Size previewSize;
    private Camera.Size pictureSize;

    private void computeSizes() {
        float minRatioDiff = Float.MAX_VALUE;

        List<Camera.Size> supportedPreviewSizes = camera.getParameters().getSupportedPreviewSizes();
        Collections.sort(supportedPreviewSizes, descendingSizeComparator);

        List<Camera.Size> supportedPictureSizes = camera.getParameters().getSupportedPictureSizes();
        Collections.sort(supportedPictureSizes, descendingSizeComparator);

        // Every preview/picture pair is tried, largest first. Only a strictly smaller ratio
        // difference replaces the current pick, so among equally close pairs the largest preview
        // wins, with its largest matching picture. For example, 1920x1080 with 4000x2250 gives a
        // difference of 0 and is kept. If either list is empty, the fields keep their previous
        // values.
        for (Camera.Size previewSize : supportedPreviewSizes) {
            float previewRatio = (float) previewSize.width / previewSize.height;
            for (Camera.Size pictureSize : supportedPictureSizes) {
                float pictureRatio = (float) pictureSize.width / pictureSize.height;
                float ratioDiff = Math.abs(previewRatio - pictureRatio);
                if (ratioDiff < minRatioDiff) {
                    this.previewSize = previewSize;
                    this.pictureSize = pictureSize;
                    minRatioDiff = ratioDiff;
                }
            }
        }
    }

    /**
     * Supplies the screen rotation as a Surface.ROTATION_* constant.
     */
    public interface Callbacks {

        int getScreenOrientation();
    }
}
