/*
 * A ViewGroup that holds exactly one SurfaceView child and passes the child's surface creation and
 * destruction to the Listener. Once started, it hands the holder to CameraHandler and sizes the
 * child to the camera's aspect ratio, scaled to cover this view and centred, so the overflow is
 * cropped. setListener must be called before the surface is created, because the callbacks call
 * the listener directly. A rotation marks the orientation stale, and the next layout restarts the
 * preview.
 */
package com.galtevio.camera;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

/**
 * Custom View group to mediate between a SurfaceView and a CameraHandler
 */
public class CameraPreviewSurface extends ViewGroup implements CameraPreview {

    private SurfaceView surface;
    private SurfaceHolder holder;
    private CameraHandler camera;
    private boolean ready = false;
    private Listener listener;
    /**
     * Set by onOrientationChanged and cleared once onLayout restarts the preview, or by start,
     * which has just started a fresh preview.
     */
    private boolean staleOrientation = false;

    public CameraPreviewSurface(Context context) {
        super(context);
    }

    public CameraPreviewSurface(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CameraPreviewSurface(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The layout must supply the SurfaceView as the only child.
        if (getChildCount() != 1) {
            throw new IllegalStateException("Must have exactly one child SurfaceView");
        }
        surface = (SurfaceView) getChildAt(0);
        holder = surface.getHolder();
        holder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                ready = true;
                listener.onReady();
            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
                // Nothing Needed
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                ready = false;
                listener.onDisconnected();
            }
        });
        if (Build.VERSION.SDK_INT < 11) {
            // Camera preview on API levels below 11 needs push-buffer surfaces.
            holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
    }

    @Override
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void start(CameraHandler camera) {
        this.camera = camera;
        camera.setSurfaceHolder(holder);
        camera.startPreview();
        staleOrientation = false;
        // requestLayout makes onMeasure resize the child to the camera's preview aspect ratio.
        requestLayout();
    }

    @Override
    public boolean isReady() {
        return ready;
    }

    @Override
    public void onStop() {
        // With no camera, the child is measured to exactly this view and layout skips the preview
        // restart.
        camera = null;
    }

    @Override
    public void onOrientationChanged() {
        staleOrientation = true;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (camera != null) {
            int previewWidth = camera.getPreviewWidth();
            int previewHeight = camera.getPreviewHeight();

            if (previewWidth == 0 || previewHeight == 0) {
                throw new IllegalStateException("Cannot measure, camera has invalid preview size: " + camera.previewSize);
            }

            //calculate aspect scale to fill this view
            float widthRatio = (float) getMeasuredWidth() / previewWidth;
            float heightRatio = (float) getMeasuredHeight() / previewHeight;
            // The larger ratio makes both sides cover the view. For example, a 1080x1800 view with
            // a 720x1280 preview gives ratios of 1.5 and 1.40625, so the child is 1080x1920 and
            // 120 pixels taller than the view.
            float scale = Math.max(widthRatio, heightRatio);
            surface.measure(MeasureSpec.makeMeasureSpec((int) (previewWidth * scale), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int) (previewHeight * scale), MeasureSpec.EXACTLY));
        } else {
            surface.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        //lay out the surface so it should fill this view
        int surfaceLeft = (int) ((r - l - surface.getMeasuredWidth()) / 2F);
        int surfaceTop = (int) ((b - t - surface.getMeasuredHeight()) / 2F);

        // A positive offset would mean the child is smaller than the view, which the cover scale
        // in onMeasure rules out.
        if (surfaceLeft > 0 || surfaceTop > 0) {
            throw new IllegalStateException("Cannot have a smaller surface than the view");
        }

        if (camera != null && staleOrientation) {
            // Restarting runs updateCameraOrientation with the new screen rotation.
            camera.startPreview();
            staleOrientation = false;
        }

        surface.layout(surfaceLeft, surfaceTop, surface.getMeasuredWidth() + surfaceLeft, surface.getMeasuredHeight() + surfaceTop);
    }
}
