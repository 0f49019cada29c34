package com.galtevio.tabs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.galtevio.utils.ImageUtils;
import com.nineoldandroids.animation.ValueAnimator;

/**
 * The tab column at the left of the main screen. Closed, it is as wide as an avatar; open, it
 * widens over the content pane so that the names show. Swiping the welcome away pulls it open.
 */
public class TabsLayout extends FrameLayout {
    private static final int CLOSED_WIDTH_DP = 72;
    private static final int OPEN_WIDTH_DP = 240;
    private static final int ANIMATION_DURATION = 180;

    public TabsLayout(Context context) {
        super(context);
    }

    public TabsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TabsLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void toggle() {
        animate(getLayoutParams().width <= ImageUtils.dpToPx(CLOSED_WIDTH_DP));
    }

    /**
     * Opens the column when open is true, closes it otherwise.
     */
    public void animate(boolean open) {
        ValueAnimator animator = ValueAnimator.ofInt(getLayoutParams().width,
                ImageUtils.dpToPx(open ? OPEN_WIDTH_DP : CLOSED_WIDTH_DP));
        animator.setDuration(ANIMATION_DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setWidth((Integer) animation.getAnimatedValue());
            }
        });
        animator.start();
    }

    /**
     * width is how far the welcome has been swiped, in pixels; the column opens by as much.
     */
    public void onWelcomeScroll(int width) {
        int closedWidth = ImageUtils.dpToPx(CLOSED_WIDTH_DP);
        setWidth(Math.max(closedWidth, Math.min(ImageUtils.dpToPx(OPEN_WIDTH_DP), closedWidth + width)));
    }

    private void setWidth(int width) {
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        layoutParams.width = width;
        setLayoutParams(layoutParams);
    }
}
