/*
 * Centers a single child and caps its height at the stable height reported by the nearest
 * KeyboardAwareFrameLayout ancestor. onFinishInflate caches the child and picks a translator by
 * API level. onAttachedToWindow finds the ancestor, which onMeasure relies on. onLayout computes
 * centered bounds and hands them to the translator. It asks for an animated vertical move only
 * when the display rotation matches the previous layout's, so rotations snap while other height
 * changes slide.
 */
package com.galtevio.camera;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import com.galtevio.utils.ViewUtils;

/**
 * Layout that measures its single child against the stable height of the
 * enclosing {@code KeyboardAwareFrameLayout} and centers it, animating vertical
 * shifts as long as the display rotation hasn't changed.
 *
 * Designed for use with {@code KeyboardAwareFrameLayout}.
 *
 * @see KeyboardAwareFrameLayout
 */
public class StableLayout extends ViewGroup {

  /**
   * Sentinel for lastRotation that no display rotation value equals, so the first layout after
   * construction or reset() never animates.
   */
  private static final int UNINITIALIZED = -1;

  private KeyboardAwareFrameLayout keyboardLayout;
  private YTranslator translator;
  private View child;
  /**
   * Rotation seen by the previous onLayout, compared with the current one to decide whether to
   * animate.
   */
  private int lastRotation = UNINITIALIZED;

  public StableLayout(Context context){
    super(context);
  }

  public StableLayout(Context context, AttributeSet attrs){
    super(context, attrs);
  }

  public StableLayout(Context context, AttributeSet attrs, int defStyle){
    super(context, attrs, defStyle);
  }

  /**
   * Valid only while attached: keyboardLayout is null before onAttachedToWindow and after
   * onDetachedFromWindow.
   */
  public boolean isKeyboardVisible() {
    return keyboardLayout.isKeyboardVisible();
  }

  /**
   * Makes the next onLayout place the child without animation.
   */
  public void reset() {
    lastRotation = UNINITIALIZED;
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();

    // Save a reference to the keyboard-aware parent we need.
    keyboardLayout = ViewUtils.findParentView(KeyboardAwareFrameLayout.class, this);

    // onMeasure dereferences keyboardLayout unconditionally, so a missing ancestor fails here at
    // attach instead of during measurement.
    if (keyboardLayout == null) {
      throw new IllegalStateException("Couldn't find a KeyboardAwareFrameLayout parent view");
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    keyboardLayout = null;
  }

  @Override
  protected void onFinishInflate() {
    // onMeasure and onLayout work only on the child cached below, so exactly one is required.
    if (getChildCount() != 1) {
      throw new IllegalStateException("Must have exactly 1 child view");
    }
    child = getChildAt(0);

    Interpolator interpolator = new DecelerateInterpolator();
    // API 12 and up moves the child with translation properties and View.animate(); older versions
    // use a view animation over real layout changes.
    if (Build.VERSION.SDK_INT >= 12) {
      translator = new HoneycombTranslator(child, interpolator);
    } else {
      translator = new GingerbreadTranslator(child, interpolator);
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Always use the largest dimensions provided; the child is limited to the stable height.
    int widthSize = getDefaultSize(0, widthMeasureSpec);
    // For AT_MOST and EXACTLY specs getDefaultSize returns the spec size; for UNSPECIFIED it
    // returns the minimum, 0.
    int heightSize = getDefaultSize(0, heightMeasureSpec);

    setMeasuredDimension(widthSize, heightSize);
    // The child's height bound comes from the ancestor, not from this layout, so the child can
    // measure taller than this view; onLayout then clamps its bounds.
    child.measure(
            MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.AT_MOST),
            MeasureSpec.makeMeasureSpec(keyboardLayout.getStableHeight(), MeasureSpec.AT_MOST));
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    int width = r - l;
    int height = b - t;
    int rotation = ViewUtils.getDisplay(this).getRotation();

    // Example: rotation 0 followed by 0 animates; 0 followed by 1 snaps into place.
    boolean animate = lastRotation == rotation;
    lastRotation = rotation;

    // Example: width 1080 and child width 800 give left 140.
    int left = (int) ((width - child.getMeasuredWidth()) / 2F);
    // Example: height 1600 and child 1200 give top 200 and bottom 1400; height 1000 and child 1200
    // give top 0 (not -100) and bottom clamped to 1000.
    int top = (int) Math.max(0, (height - child.getMeasuredHeight()) / 2F);
    int right = Math.min(width, left + child.getMeasuredWidth());
    int bottom = Math.min(height, top + child.getMeasuredHeight());

    translator.layout(animate, left, top, right, bottom);
  }

  /**
   * Places the child at bounds given in this layout's coordinates, optionally animating the
   * vertical change.
   */
  private interface YTranslator {
    void layout(boolean animate, int left, int top, int right, int bottom);
  }

  /**
   * Lays the child out at the origin with the target size and expresses position only through
   * translationX and translationY, so a vertical move needs no relayout.
   */
  @TargetApi(12)
  private static class HoneycombTranslator implements YTranslator {
    private final View view;
    private final Interpolator interpolator;

    HoneycombTranslator(View view, Interpolator interpolator) {
      this.view = view;
      this.interpolator = interpolator;
    }

    @Override
    public void layout(boolean animate, int left, int top, int right, int bottom) {
      view.layout(0, 0, right - left, bottom - top);
      view.setTranslationX(left);

      // Differences of one pixel or less, and non-animated layouts, are applied directly.
      if (animate && Math.abs(top - view.getTranslationY()) > 1) {
        // The property animator starts from the current translationY, so an interrupted slide
        // continues from where the child is drawn.
        view.animate().translationY(top).setInterpolator(interpolator);
      } else {
        view.setTranslationY(top);
      }
    }
  }

  /**
   * Lays the child out at its final bounds, then plays a TranslateYAnimation from the old
   * on-screen offset down to 0.
   */
  private static class GingerbreadTranslator implements YTranslator {
    private static final int ANIMATION_MS = 300;

    private final View view;
    private final Interpolator interpolator;
    /**
     * Running animation, kept so the next layout can read how far it got and cancel it.
     */
    private TranslateYAnimation anim;

    GingerbreadTranslator(View view, Interpolator interpolator) {
      this.view = view;
      this.interpolator = interpolator;
    }

    @Override
    public void layout(boolean animate, int left, int top, int right, int bottom) {
      int lastAnimOffset = 0;
      int lastTop = view.getTop();

      if (anim != null) {
        // Example: old top 200 with a running animation at -50 gives lastTop 150; a new top of 100
        // then starts a slide from +50 to 0, so there is no visible jump.
        lastAnimOffset = (int) anim.getCurrentYTransformation();
        view.clearAnimation();
        anim.cancel();
        anim = null;
      }

      lastTop += lastAnimOffset;

      view.layout(left, top, right, bottom);

      if (animate && Math.abs(lastTop - view.getTop()) > 1) {
        anim = new TranslateYAnimation(lastTop - view.getTop(), 0);
        anim.setDuration(ANIMATION_MS);
        anim.setInterpolator(interpolator);
        view.startAnimation(anim);
      }
    }
  }
}
