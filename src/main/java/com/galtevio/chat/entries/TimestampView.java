/*
 * Text view for a message timestamp that fades in or out over 150 ms, or switches straight to
 * visible or gone when not animated.
 */
package com.galtevio.chat.entries;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.TextView;

public class TimestampView extends TextView {
  private static final long TIMESTAMP_ANIMATION_DURATION = 150L;

  public TimestampView(Context context) {
    super(context);
  }

  public TimestampView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public TimestampView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public void show(boolean animated) {
    // Drops any earlier fade, including the zero alpha kept after a finished fade-out, before
    // showing.
    clearAnimation();
    setVisibility(View.VISIBLE);

    if (animated) {
      final AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
      animation.setDuration(TIMESTAMP_ANIMATION_DURATION);
      // Keeps the end alpha once the fade finishes instead of snapping back.
      animation.setFillAfter(true);

      setAnimation(animation);
      animation.start();
      invalidate();
    }
  }

  public void hide(boolean animated) {
    clearAnimation();

    // An animated hide leaves visibility as VISIBLE, and the fill-after keeps the view at zero
    // alpha instead.
    if (animated) {
      final AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
      animation.setDuration(TIMESTAMP_ANIMATION_DURATION);
      animation.setFillAfter(true);
      setAnimation(animation);

      animation.start();
      invalidate();
    } else {
      setVisibility(View.GONE);
    }
  }
}
