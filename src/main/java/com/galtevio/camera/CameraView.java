/*
 * A camera screen built on a FrameLayout that hosts a preview and capture, flash and switch-camera
 * buttons, driven by a small state machine of OFF, ENABLED, PREVIEWING and CAPTURING. Attaching,
 * becoming visible or enableCamera connects through CameraHandler, retrying on a delayed Runnable,
 * and the preview starts once the camera is connected and the preview surface is ready, in either
 * order. A capture hands the picture bytes to a callback that releases the camera, then
 * downscales, rotates and crops the image to the view's aspect ratio before passing it to the
 * Listener. CameraPreferences supplies the starting camera and flash mode and stores each change.
 */
package com.galtevio.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.galtevio.R;

public class CameraView extends FrameLayout {
    /**
     * Together with the delay this gives one initial attempt plus up to ten retries spaced 100 ms
     * apart, roughly a second, before onCameraConnectionFailed is reported.
     */
    private static final int NUM_RECONNECT_RETRIES = 10;
    private static final int RETRY_DELAY_MS = 100;

    private final Retry retry = new Retry();
    /**
     * Starting as ENABLED lets a visible view connect as soon as it is attached, without a call to
     * enableCamera.
     */
    private State state = State.ENABLED;
    /**
     * Set only while attached; the orientation callback passed to CameraHandler reads it, so that
     * callback must not run after detach.
     */
    private WindowManager wm;
    private CameraPreview preview;
    private CameraHandler camera;
    private View capture;
    private View changeFlash;
    private View switchCamera;
    private CameraPreferences cameraPrefs;
    private Listener listener;
    private int retries;

    /**
     * OFF means the owner disabled the camera; ENABLED means allowed but not previewing; CAPTURING
     * lasts from the shutter tap until the picture callback.
     */
    private enum State {
        OFF, ENABLED, PREVIEWING, CAPTURING
    }

    public interface Listener {
        public void onCameraConnectionFailed();

        public void onCapturedImage(Bitmap image);
    }

    public CameraView(Context context) {
        super(context);
        init();
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CameraView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.camera_view, this);

        preview = (CameraPreview) findViewById(R.id.preview);
        changeFlash = findViewById(R.id.change_flash);
        switchCamera = findViewById(R.id.switch_camera);
        capture = findViewById(R.id.capture);

        preview.setListener(new CameraPreview.Listener() {
            @Override
            public void onReady() {
                // The surface may become ready before or after the camera connects; requiring
                // ENABLED keeps a second onReady from restarting a running preview.
                if (getVisibility() == VISIBLE && state == State.ENABLED && camera.isConnected()) {
                    startPreview();
                }
            }

            @Override
            public void onDisconnected() {
                disconnectFromCamera();
            }
        });

        preview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (state == State.PREVIEWING) {
                    camera.autoFocus();
                }
            }
        });

        capture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps outside PREVIEWING are dropped, so a second tap while CAPTURING cannot take
                // another picture.
                if (state != State.PREVIEWING) return;
                capturePhoto();
            }
        });

        changeFlash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (state != State.PREVIEWING) return;
                camera.cycleFlashMode();
                // Saving after every change lets the next CameraView start with the same camera
                // and flash mode.
                cameraPrefs.saveCurrentState(camera);
                updateCameraControls();
            }
        });

        switchCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (state != State.PREVIEWING) return;
                camera.switchCamera();
                cameraPrefs.saveCurrentState(camera);
                requestLayout();
            }
        });

        cameraPrefs = new CameraPreferences(getContext());
        camera = new CameraHandler(cameraPrefs.getCameraIndex(), cameraPrefs.getFlashState(), new CameraHandler.Callbacks() {
            @Override
            @SuppressWarnings("deprecation")
            public int getScreenOrientation() {
                return wm.getDefaultDisplay().getRotation();
            }
        });
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void disableCamera() {
        // An ENABLED camera may be attached while its preview surface is not ready yet.
        if (state != State.ENABLED || camera.isConnected()) {
            disconnectFromCamera();
        }
        // disconnectFromCamera leaves the state at ENABLED, so OFF is set afterwards.
        state = State.OFF;
    }

    public void enableCamera() {
        // Only OFF is promoted; a view already PREVIEWING or CAPTURING is left as it is and does
        // not reconnect.
        if (state == State.OFF) {
            state = State.ENABLED;
        }
        if (isShown() && state == State.ENABLED) {
            connectToCamera();
        }
    }

    public void onOrientationChanged() {
        preview.onOrientationChanged();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Obtained before connecting, because a connection may ask the callback for the screen
        // rotation.
        wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        if (isCameraEnabled()) {
            connectToCamera();
        }
        // Hides the controls when the connection stays ENABLED; reaching PREVIEWING has already
        // updated them.
        updateCameraControls();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        wm = null;
        disconnectFromCamera();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Also fires when an ancestor's visibility changes, which isCameraEnabled catches through
        // isShown.
        if (isCameraEnabled()) {
            connectToCamera();
        } else {
            disconnectFromCamera();
        }
    }

    private void connectToCamera() {
        // Cancelling any pending retry and zeroing the count gives each fresh connection the full
        // retry budget and prevents a stale retry from running as well.
        removeCallbacks(retry);
        retries = 0;
        tryToStartPreview();
    }

    private void tryToStartPreview() {
        camera.attach();
        // Connected but no surface yet: onReady starts the preview later.
        if (camera.isConnected()) {
            if (preview.isReady()) {
                startPreview();
            }
        } else {
            handleNotConnected();
        }
    }

    private void disconnectFromCamera() {
        // Falls back to ENABLED unless OFF, so a later connect can resume; removing the retry
        // stops a reconnect after release.
        if (state != State.OFF) {
            state = State.ENABLED;
        }
        camera.release();
        preview.onStop();
        removeCallbacks(retry);
    }

    private void handleNotConnected() {
        // The first failure posts a retry and sets retries to 1; the tenth retry's failure finds
        // retries at 10 and reports failure, after eleven attempts in all.
        if (retries < NUM_RECONNECT_RETRIES) {
            postDelayed(retry, RETRY_DELAY_MS);
            retries++;
        } else {
            listener.onCameraConnectionFailed();
        }
    }

    private void updateCameraControls() {
        // OFF matches no case and leaves the controls untouched.
        switch (state) {
            case ENABLED:
                switchCamera.setVisibility(GONE);
                changeFlash.setVisibility(GONE);
                capture.setVisibility(GONE);
                break;
            case PREVIEWING:
                // The switch button is shown only for exactly two cameras.
                if (CameraHandler.newCameraApi() && Camera.getNumberOfCameras() == 2) {
                    switchCamera.setVisibility(VISIBLE);
                }
                if (!camera.hasFlash()) {
                    changeFlash.setVisibility(GONE);
                } else {
                    int flashIconRes;
                    // Any flash value other than on or off gets the auto icon.
                    if ("on".equals(camera.getFlash())) {
                        flashIconRes = R.drawable.btn_camera_flash_on_statelist;
                    } else if ("off".equals(camera.getFlash())) {
                        flashIconRes = R.drawable.btn_camera_flash_off_statelist;
                    } else {
                        flashIconRes = R.drawable.btn_camera_flash_auto_statelist;
                    }
                    changeFlash.setVisibility(VISIBLE);
                    changeFlash.setBackgroundResource(flashIconRes);
                }
                capture.setVisibility(VISIBLE);
                capture.setPressed(false);
                capture.setEnabled(true);
                break;
            case CAPTURING:
                capture.setPressed(true);
                capture.setEnabled(false);
                break;
        }
    }

    private void startPreview() {
        state = State.PREVIEWING;
        preview.start(camera);
        updateCameraControls();
    }

    private void capturePhoto() {
        state = State.CAPTURING;
        updateCameraControls();

        // The view size and display angle are read at tap time, before the callback releases the
        // camera.
        final Rect previewRect = new Rect(0, 0, getWidth(), getHeight());
        final int angle = camera.getCameraDisplayOrientation();

        camera.takePicture(new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                // This camera is the callback's Camera parameter, which hides the CameraHandler
                // field.
                camera.stopPreview();
                disconnectFromCamera();

                Bitmap source = BitmapFactory.decodeByteArray(data, 0, data.length);
                Rect rect = new Rect(0, 0, source.getWidth(), source.getHeight());
                Matrix matrix = new Matrix();

                // Downscale so the image fits within 1600x1200
                float scale = Math.min(1200f / rect.height(), 1600f / rect.width());
                // For a 3264x2448 picture, scale is min(1200/2448, 1600/3264), about 0.49, giving
                // about 1600x1200; smaller pictures are not enlarged. rect stays in source pixels
                // because createBitmap crops before applying the matrix.
                if (scale < 1f) {
                    matrix.postScale(scale, scale);
                }

                if (angle > 0) {
                    matrix.postRotate(angle);
                }

                // For 90 or 270 degrees the rect is swapped so the aspect check uses the displayed
                // orientation, then swapped back into source coordinates for the crop.
                boolean rotated = (angle == 90 || angle == 270);
                if (rotated) {
                    transpose(rect);
                }

                float ideal_aspect = (float) rect.width() / (float) rect.height();
                float view_aspect = (float) previewRect.width() / (float) previewRect.height();

                // For example, a rotated 1200x1600 rect (aspect 0.75) in a 1080x1920 view (0.5625)
                // trims width: getInsetPixels returns 150, leaving 900x1600, which is 0.5625.
                if (ideal_aspect > view_aspect) {
                    rect.inset(getInsetPixels(rect, previewRect, true), 0);
                } else {
                    rect.inset(0, getInsetPixels(rect, previewRect, false));
                }

                if (rotated) {
                    transpose(rect);
                }

                Bitmap result;
                // With no downscale and no rotation the decoded bitmap is passed on as it is.
                if (matrix.isIdentity()) {
                    result = source;
                } else {
                    result = Bitmap.createBitmap(source, rect.left, rect.top, rect.width(), rect.height(), matrix, true);
                    // createBitmap can return its source, which must then not be recycled.
                    if (source != result) {
                        source.recycle();
                    }
                }

                listener.onCapturedImage(result);
            }

            private void transpose(Rect rect) {
                // Swaps the x and y axes, turning a width by height rect into height by width.
                rect.set(rect.top, rect.left, rect.bottom, rect.right);
            }

            // Pixels to trim from each side of the image so its aspect ratio matches the view
            private int getInsetPixels(Rect imgRect, Rect viewRect, boolean heightBased) {
                int imgDimen = heightBased ? imgRect.height() : imgRect.width();
                int viewDimen = heightBased ? viewRect.height() : viewRect.width();
                int otherImgDimen = heightBased ? imgRect.width() : imgRect.height();
                int otherViewDimen = heightBased ? viewRect.width() : viewRect.height();
                // Image pixels per view pixel along the dimension matched exactly; the other
                // dimension's excess, converted back to image pixels, is split evenly between both
                // sides.
                float scale = (float) imgDimen / (float) viewDimen;
                float otherNewViewDimen = ((float) otherImgDimen / scale) - otherViewDimen;
                return (int) (otherNewViewDimen * scale / 2f);
            }
        });
    }

    private class Retry implements Runnable {
        @Override
        public void run() {
            // Checked again because the view may have been hidden or disabled during the 100 ms
            // delay.
            if (isCameraEnabled()) {
                tryToStartPreview();
            }
        }
    }

    private boolean isCameraEnabled() {
        // isShown, as a hidden parent (the chooser while a caption is edited) hides the view too.
        return isShown() && state != State.OFF;
    }
}
