/*
 * Runs one recording session on the shared CameraWrapper instance and reports results through a
 * Listener. The rotation comes from the listener's rotation and camera 0's sensor orientation, and
 * it is applied to both preview updates and recordings. A successful recording is reported as a
 * file Uri plus TapMetadata built from the video's aspect ratio, the captured preview position and
 * the rotation.
 */
package com.galtevio.chat.tapcam;

import android.graphics.PointF;
import android.hardware.Camera;
import android.net.Uri;
import android.view.SurfaceHolder;

import java.io.File;

@SuppressWarnings("deprecation")
class CameraSession {
    interface Listener {
        int getRotation();
        void onRecordingCanceled();
        void onRecordingError(Throwable e);
        void onNewTap(Uri videoUri, TapMetadata metadata);
        void onCameraConfigurationError(Throwable e);
    }

    private final Listener listener;
    private final CameraSize previewSize;
    private final File outputFile;
    private PointF previewPosition;

    CameraSession(Listener listener, CameraSize previewSize, File outputFile) {
        this.listener = listener;
        this.previewSize = previewSize;
        this.outputFile = outputFile;
    }

    boolean startRecording(CameraWrapper.RecordingCanceler canceler, SurfaceHolder holder) {
        // Rotation and preview position are captured now, so later setPreviewPosition calls don't
        // change this recording's metadata. The position is null if setPreviewPosition was never
        // called.
        final int rotation = getDegreesToRotateBy();
        final PointF previewPositionForProcessing = previewPosition;
        return CameraWrapper.getInstance().startRecording(holder, rotation, outputFile, new CameraWrapper.RecordingCallback() {
            @Override
            public void onRecordingSuccess(CameraSize videoSize) {
                // The aspect ratio is width over height, so a 640x480 video gives about 1.333.
                TapMetadata metadata = new TapMetadata((float) videoSize.width / videoSize.height, previewPositionForProcessing, rotation);
                Uri tapVideoUri = Uri.fromFile(outputFile);
                listener.onNewTap(tapVideoUri, metadata);
            }

            @Override
            public void onRecordingCanceled() {
                listener.onRecordingCanceled();
            }

            @Override
            public void onRecordingError(Exception e) {
                listener.onRecordingError(e);
            }
        }, canceler);
    }

    void cancelRecording() {
        // The listener is notified directly here, not through a RecordingCallback.
        CameraWrapper.getInstance().stopRecording(null);
        listener.onRecordingCanceled();
    }

    void updatePreview(SurfaceHolder holder) {
        CameraWrapper.getInstance().updatePreview(holder, getDegreesToRotateBy(), new CameraWrapper.UpdatePreviewCallback() {
            @Override
            public void onCameraUpdateConfigurationError(Exception e) {
                listener.onCameraConfigurationError(e);
            }
        });
    }

    CameraSize getCorrectlyOrientedPreviewSize() {
        // Width and height are swapped for rotations of 90 or 270 degrees, so a 640x480 preview at
        // 90 becomes 480x640.
        return (getDegreesToRotateBy() % 180 == 90) ?
                new CameraSize(previewSize.height, previewSize.width) :
                new CameraSize(previewSize.width, previewSize.height);
    }

    void setPreviewPosition(float rawX, float rawY) {
        previewPosition = new PointF(rawX, rawY);
    }

    private int getDegreesToRotateBy() {
        int rotation = listener.getRotation();
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(0, info);
        // Adding 360 keeps the result non-negative: rotation 90 with orientation 90 gives 0, and
        // rotation 0 with orientation 270 gives 270.
        return (360 - rotation + info.orientation) % 360;
    }
}
