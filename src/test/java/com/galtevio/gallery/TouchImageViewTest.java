/*
 * Drives TouchImageView with synthetic multi-touch events in a 400×400 layout holding a 200×100
 * bitmap, which fits at a drawn scale of 2. The listener records every reported scale, which is
 * relative to that fit, while drawnScale reads the real matrix. touch and pinch are
 * package-visible so GalleryActivityTest can pinch the gallery's image too.
 */
package com.galtevio.gallery;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TouchImageViewTest {

    private TouchImageView view;
    /**
     * Every reported scale is appended; tests read only the last one.
     */
    private final List<Float> scales = new ArrayList<>();

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new TouchImageView(activity);
        activity.setContentView(view);
        view.layout(0, 0, 400, 400);
        view.setImageBitmap(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
        view.setOnScaleChangedListener(new TouchImageView.OnScaleChangedListener() {
            @Override
            public void onScaleChanged(float scale) {
                scales.add(scale);
            }
        });
    }

    /** Fingers at the given x positions on the line y = 200. */
    static void touch(View view, long downTime, int action, float... xs) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            // Pointer ids 0, 1, … match the pointer indexes used in the action codes.
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 200;
        }
        // After the pointer arrays: meta state 0, button state 0, x and y precision 1, then device
        // id, edge flags, source and flags all 0.
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, xs.length,
                properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        view.dispatchTouchEvent(event);
        // The event is dispatched synchronously, so it can be recycled right after.
        event.recycle();
    }

    /** Two fingers around x = 200 spread from one span through the others and lift. */
    static void pinch(View view, float fromSpan, float... spans) {
        long downTime = SystemClock.uptimeMillis();
        float last = spans[spans.length - 1];
        // With fromSpan 200 the first finger goes down at x = 100 and the second at x = 300.
        touch(view, downTime, MotionEvent.ACTION_DOWN, 200 - fromSpan / 2);
        // Shifting 1 into the pointer index bits marks pointer 1 as the one going down.
        touch(view, downTime, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 200 - fromSpan / 2, 200 + fromSpan / 2);
        for (float span : spans) {
            touch(view, downTime, MotionEvent.ACTION_MOVE, 200 - span / 2, 200 + span / 2);
        }
        // The second finger lifts at the last span, then the first, ending the gesture.
        touch(view, downTime, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 200 - last / 2, 200 + last / 2);
        touch(view, downTime, MotionEvent.ACTION_UP, 200 - last / 2);
    }

    /**
     * MSCALE_X is the total drawn scale, fit included, while the listener reports scale relative
     * to the fit.
     */
    private float drawnScale() {
        float[] values = new float[9];
        view.getImageMatrix().getValues(values);
        return values[Matrix.MSCALE_X];
    }

    @Test
    public void spreadingTwoFingersZoomsInFromTheFittedImageUpToFourTimes() {
        // The 200-wide bitmap is fitted into 400 px, so it is drawn at 2.
        assertEquals(2f, drawnScale(), 0.01f);

        // Spreading and closing back to the starting span leaves the reported scale at 1 and the
        // drawn scale at 2.
        pinch(view, 200, 400, 200);
        assertEquals(1f, scales.get(scales.size() - 1), 0.001f);
        assertEquals(2f, drawnScale(), 0.01f);

        pinch(view, 200, 400, 600);
        // The reported scale is 1.5, so the drawn scale is 2 × 1.5 = 3.
        assertEquals(1.5f, scales.get(scales.size() - 1), 0.01f);
        assertEquals(3f, drawnScale(), 0.01f);

        pinch(view, 200, 400, 1200, 2400);
        // The reported scale stops at 4, giving a drawn scale of 2 × 4 = 8.
        assertEquals(4f, scales.get(scales.size() - 1), 0.001f);
        assertEquals(8f, drawnScale(), 0.01f);
    }

    @Test
    public void aZoomedImageIsPannedButNotPastItsEdge() {
        pinch(view, 200, 400, 800);
        float[] values = new float[9];

        long downTime = SystemClock.uptimeMillis();
        touch(view, downTime, MotionEvent.ACTION_DOWN, 200);
        touch(view, downTime, MotionEvent.ACTION_MOVE, 250);
        // A drag far to the right would pull the zoomed image's left edge into view, but the
        // translation stays clamped at 0.
        touch(view, downTime, MotionEvent.ACTION_MOVE, 2000);
        touch(view, downTime, MotionEvent.ACTION_UP, 2000);

        view.getImageMatrix().getValues(values);
        assertEquals(0f, values[Matrix.MTRANS_X], 0.01f);
    }

    @Test
    public void aTapIsAClick() {
        final boolean[] clicked = { false };
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clicked[0] = true;
            }
        });
        long downTime = SystemClock.uptimeMillis();
        // Down and up at the same point with no move in between must reach the click listener.
        touch(view, downTime, MotionEvent.ACTION_DOWN, 200);
        touch(view, downTime, MotionEvent.ACTION_UP, 200);
        assertTrue(clicked[0]);
    }
}
