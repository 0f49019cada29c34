package com.galtevio.utils;

import android.view.View;
import android.view.animation.Animation;

/** An {@link android.view.animation.Animation.AnimationListener} which makes the animation repeat and, when the first
 * iteration of the animation has finished, clears the animation from the view and calls <code>onAnimationAnimated()</code>. */
public abstract class AnimationAnimatedListener implements Animation.AnimationListener {
    private final View view;

    public AnimationAnimatedListener(View view, Animation animation) {
        this.view = view;
        // Infinite repeat makes onAnimationRepeat fire once the first iteration is done, so that
        // callback is used in place of onAnimationEnd.
        animation.setRepeatCount(Animation.INFINITE);
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
        // Clearing first stops the repeating animation before the subclass callback runs.
        view.clearAnimation();

        onAnimationAnimated();
    }

    @Override
    public void onAnimationEnd(Animation animation) {
    }

    public abstract void onAnimationAnimated();
}
