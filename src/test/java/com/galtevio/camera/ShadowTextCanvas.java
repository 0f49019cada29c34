package com.galtevio.camera;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric's legacy canvas draws no text runs (how a text layout draws its lines); this one
 * writes their text into the description of the bitmap drawn on, where the pixels would hold it,
 * and keeps that bitmap for the test to look at.
 */
@Implements(Canvas.class)
public class ShadowTextCanvas extends ShadowLegacyCanvas {

    /** The last bitmap that text was drawn on. */
    static Bitmap lastWithText;

    @Implementation
    protected void drawTextRun(CharSequence text, int start, int end, int contextStart, int contextEnd, float x, float y,
            boolean isRtl, Paint paint) {
        Bitmap bitmap = ReflectionHelpers.getField(this, "targetBitmap");
        if (bitmap != null) {
            appendDescription("\ntext " + text.subSequence(start, end));
            lastWithText = bitmap;
        }
    }
}
