/*
 * Keeps two matrices: zoom holds the user's accumulated scale and pan, and drawn is rebuilt on
 * each change as the fit-to-view transform followed by zoom, then clamped by updateMatrix. Touch
 * events go to the scale detector first and reach the gesture detector only when no pinch is under
 * way, so a pinch never pans. A new bitmap resets zoom to identity.
 */
package com.galtevio.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Shows its image fitted and centred; two fingers zoom it in (up to four times) and one finger
 * pans the zoomed image. A tap is a click. The scale handed to the listener is relative to the
 * fitted image, so 1.0 means fitted.
 */
public class TouchImageView extends ImageView {

    public interface OnScaleChangedListener {
        void onScaleChanged(float scale);
    }

    private static final float MAX_SCALE = 4f;

    private final Matrix zoom = new Matrix();
    private final Matrix drawn = new Matrix();
    private final RectF bounds = new RectF();
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    private OnScaleChangedListener onScaleChangedListener;
    /**
     * Mirrors the scale held in zoom, relative to the fitted image, and onScale keeps it between 1
     * and MAX_SCALE.
     */
    private float scale = 1f;

    public TouchImageView(Context context) {
        super(context);
        init();
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
        gestureDetector = new GestureDetector(getContext(), new PanListener());
    }

    public void setOnScaleChangedListener(OnScaleChangedListener listener) {
        onScaleChangedListener = listener;
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        // The old pan and zoom were worked out for the previous image's size.
        zoom.reset();
        scale = 1f;
        updateMatrix();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        if (!scaleDetector.isInProgress()) {
            gestureDetector.onTouchEvent(event);
        }
        // Returning true keeps the rest of the gesture coming even when neither detector used this
        // event.
        return true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The fit depends on the view's size. Before the first layout the width is 0 and
        // updateMatrix returns early, so this call is what applies an image set earlier.
        updateMatrix();
    }

    /**
     * Fits the image to the view, applies the zoom, then moves it so that it covers the view where
     * it is larger than the view and is centred where it is smaller.
     */
    private void updateMatrix() {
        final Drawable drawable = getDrawable();
        // Skipped until there is both an image and a laid-out view.
        if (drawable == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        bounds.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawn.setRectToRect(bounds, new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        drawn.postConcat(zoom);
        // bounds now holds the image's rectangle on screen.
        drawn.mapRect(bounds);

        final float dx = correction(bounds.left, bounds.right, getWidth());
        final float dy = correction(bounds.top, bounds.bottom, getHeight());
        // The correction also goes into zoom, so it persists and later pans and pinches start from
        // the corrected place.
        zoom.postTranslate(dx, dy);
        drawn.postTranslate(dx, dy);
        setImageMatrix(drawn);
    }

    private float correction(float start, float end, int size) {
        if (end - start <= size) {
            // Example: an image spanning 100..300 in a view 1000 wide is 200 wide, which fits, so
            // dx = (1000 - 200) / 2 - 100 = 300 and it moves to 400..600, centred.
            return (size - (end - start)) / 2 - start;
        } else if (start > 0) {
            // The image is larger than the view but leaves a gap at the start: for 50..1550 in a
            // view of 1000 the shift is -50.
            return -start;
        } else if (end < size) {
            // The image leaves a gap at the end: for -800..700 in a view of 1000 the shift is 300,
            // lining up its right edge.
            return size - end;
        }
        return 0;
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // The factor is derived from the clamped scale, which keeps zoom and scale in step: at
            // scale 3.5 a pinch of 1.5 gives newScale 4 and a factor of about 1.14.
            final float newScale = Math.max(1f, Math.min(MAX_SCALE, scale * detector.getScaleFactor()));
            final float factor = newScale / scale;
            scale = newScale;
            zoom.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
            updateMatrix();
            if (onScaleChangedListener != null) {
                onScaleChangedListener.onScaleChanged(scale);
            }
            return true;
        }
    }

    private class PanListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return performClick();
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // The scroll distances run from the new position back to the old one, opposite to the
            // finger, hence the negation. updateMatrix then pulls back any edge that would leave a
            // gap.
            zoom.postTranslate(-distanceX, -distanceY);
            updateMatrix();
            return true;
        }
    }
}
