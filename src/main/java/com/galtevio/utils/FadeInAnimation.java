/*
 * Fades a view from transparent to opaque over 200 ms, easing in and out, and leaves it opaque;
 * all instances share one interpolator.
 */
package com.galtevio.utils;

import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;

public class FadeInAnimation extends AlphaAnimation {
    private static final int DURATION = 200;
    private static final AccelerateDecelerateInterpolator interpolator = new AccelerateDecelerateInterpolator();

    public FadeInAnimation() {
        super(0, 1);

        setDuration(DURATION);
        setFillAfter(true);
        setInterpolator(interpolator);
    }
}
