/*
 * A TextureView preview. Its SurfaceTexture arrives asynchronously and is reported to the
 * Listener, and start requires that it has arrived. start hands the texture to CameraHandler,
 * starts the preview, and sets a transform so the frame covers the view at its own aspect ratio,
 * centred and cropped. Each layout while a camera is set refreshes the display orientation without
 * restarting the preview and recomputes the transform. setListener must be called before the
 * texture becomes available.
 */
package com.galtevio.camera;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.util.AttributeSet;
import android.view.TextureView;

/**
 * Custom View to render a constantly updated camera preview using a TextureView
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class CameraPreviewTexture extends TextureView implements CameraPreview {

    private SurfaceTexture surface;
    private CameraHandler camera;
    private CameraPreview.Listener listener;
    /**
     * The matrices and rects are reused on each layout instead of being allocated.
     */
    private final Matrix surfaceMatrix = new Matrix();
    private final Matrix actualPreviewMatrix = new Matrix();
    private final RectF viewRectF = new RectF();
    private final RectF cameraRectF = new RectF();

    public CameraPreviewTexture(Context context) {
        super(context);
        init();
    }

    public CameraPreviewTexture(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CameraPreviewTexture(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setSurfaceTextureListener(new TextureListener());
    }

    @Override
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void start(CameraHandler camera) {
        this.camera = camera;
        // The surface stays null until onSurfaceTextureAvailable, and it returns to null once the
        // texture is destroyed.
        if (surface == null) {
            throw new IllegalStateException("Cannot start a preview when this view is not ready");
        }
        camera.setPreviewTexture(surface);
        camera.startPreview();
        updatePreviewMatrix();
    }

    @Override
    public void onStop() {
        camera = null;
    }

    @Override
    public boolean isReady() {
        return surface != null;
    }

    @Override
    public void onOrientationChanged() {
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        if (camera != null) {
            // Unlike the SurfaceView version, this reorients without a restart; updateOrientation
            // throws below API 14, which matches this class's target API.
            camera.updateOrientation();
            updatePreviewMatrix();
        }
    }

    private void updatePreviewMatrix() {

        int previewWidth = camera.getPreviewWidth();
        int previewHeight = camera.getPreviewHeight();

        if (previewWidth == 0 || previewHeight == 0) {
            throw new IllegalStateException("Cannot calculate preview matrix, camera has invalid preview size: " + camera.previewSize);
        }

        //calculate a fill type transform to fill this view with the camera frame

        viewRectF.set(0, 0, getWidth(), getHeight());
        cameraRectF.set(0, 0, previewWidth, previewHeight);

        // By default the TextureView stretches the frame to the view. The inverse of the
        // camera-to-view fill undoes that stretch, so the content is back at preview size at the
        // origin.
        actualPreviewMatrix.setRectToRect(cameraRectF, viewRectF, Matrix.ScaleToFit.FILL);
        actualPreviewMatrix.invert(surfaceMatrix);

        //centre the preview content in this view
        surfaceMatrix.postTranslate(viewRectF.centerX() - cameraRectF.centerX(), viewRectF.centerY() - cameraRectF.centerY());

        //calculate aspect scale to fill this view
        float widthRatio = viewRectF.width() / cameraRectF.width();
        float heightRatio = viewRectF.height() / cameraRectF.height();
        float scale = Math.max(widthRatio, heightRatio);

        // Scaling by max(1.5, 1.40625) = 1.5 about the centre gives 1080x1920, spanning -60 to
        // 1860 vertically, so 60 pixels are cropped at each end.
        surfaceMatrix.postScale(scale, scale, viewRectF.centerX(), viewRectF.centerY());

        setTransform(surfaceMatrix);
    }

    private class TextureListener implements SurfaceTextureListener {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
            surface = surfaceTexture;
            // The listener must already be set here, because it is called directly.
            listener.onReady();
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
            // Nothing to do
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
            surface = null;
            listener.onDisconnected();
            // The texture is never retained, so let it be released
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
            // Nothing to do
        }
    }
}
