/*
 * Draws a circular countdown ring over an image button. Each unpressed draw asks the
 * ProgressProvider for a fraction, strokes an arc of that share of a full circle ending at the
 * top, and invalidates itself so the ring updates frame by frame. While the button is pressed, it
 * paints a filled circle instead and stops that redraw loop. setProgressProvider must be called
 * before the view first draws unpressed, otherwise onDraw throws a NullPointerException.
 */
package com.galtevio.chat.entries;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.galtevio.R;
import com.galtevio.utils.ThemeUtils;

public class CountdownView extends ImageView {

    /**
     * Android measures arc angles clockwise from three o'clock, so 270 degrees is the top of the
     * circle.
     */
    private static final float ARC_TOP = 270;

    private final Paint arcPaint = new Paint();
    private final Paint pressedBgPaint = new Paint();
    private final Rect intBounds = new Rect();
    private final RectF bounds = new RectF();
    private final RectF padding = new RectF();
    private float strokeWidth;
    private ProgressProvider progressProvider;

    public interface ProgressProvider {
        float getProgress();
    }

    public CountdownView(Context context) {
        super(context);
        init(context);
    }

    public CountdownView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CountdownView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        int buttonColor = ThemeUtils.getColor(context, R.attr.color_button_primary);
        // onDraw reuses the stroke width to inset the arc and to enlarge the pressed circle.
        strokeWidth = getResources().getDimensionPixelSize(R.dimen.button_outline_width);

        arcPaint.setColor(buttonColor);
        arcPaint.setAntiAlias(true);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        arcPaint.setStrokeWidth(strokeWidth);

        pressedBgPaint.setColor(buttonColor);
        pressedBgPaint.setAntiAlias(true);
        pressedBgPaint.setStyle(Paint.Style.FILL);

        // Padding is captured once here, so onDraw subtracts these stored values rather than the
        // view's current padding.
        padding.left = getPaddingLeft();
        padding.top = getPaddingTop();
        padding.right = getPaddingRight();
        padding.bottom = getPaddingBottom();
    }

    public void setProgressProvider(ProgressProvider progressProvider) {
        this.progressProvider = progressProvider;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.getClipBounds(intBounds);
        bounds.set(intBounds);
        bounds.left += padding.left;
        bounds.top += padding.top;
        bounds.right -= padding.right;
        bounds.bottom -= padding.bottom;
        // Half the stroke is inset because a stroke is centred on its path, which keeps the whole
        // ring inside the padded bounds.
        bounds.inset(strokeWidth / 2, strokeWidth / 2);

        if (isPressed()) {
            // The radius adds half the stroke back, so the filled circle reaches the ring's outer
            // edge.
            canvas.drawCircle(bounds.centerX(),
                    bounds.centerY(),
                    (bounds.width() / 2) + (strokeWidth / 2),
                    pressedBgPaint);
        } else {
            float fraction = progressProvider.getProgress();
            canvas.drawArc(bounds,
                    getStartDegrees(fraction),
                    getSweepDegrees(fraction),
                    false,
                    arcPaint);
        }

        super.onDraw(canvas);
        if (!isPressed()) {
            // Invalidating from inside onDraw schedules the next frame, so the arc keeps following
            // the provider until the button is pressed.
            invalidate();
        }
    }

    private float getStartDegrees(float fraction) {
        // Offsets the start so the arc always ends at the top: a fraction of 0.25 gives (270 +
        // 270) % 360 = 180, and a 90-degree sweep from 180 ends at 270.
        return (ARC_TOP + (360 - (fraction * 360))) % 360;
    }

    private float getSweepDegrees(float fraction) {
        return fraction * 360;
    }
}
