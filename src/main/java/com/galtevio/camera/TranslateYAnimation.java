/*
 * A vertical-only TranslateAnimation that records, on each frame, the y offset its matrix applies,
 * so a caller can read where an interrupted slide had reached.
 */
package com.galtevio.camera;

import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;

class TranslateYAnimation extends TranslateAnimation {
  private final float[] points = new float[2];

  private float lastTranslation;

  TranslateYAnimation(float fromYValue, float toYValue) {
    super(TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0,
            TranslateAnimation.ABSOLUTE, fromYValue, TranslateAnimation.ABSOLUTE, toYValue);
    // Until the first frame runs, the reported offset is the start value.
    lastTranslation = fromYValue;
  }

  @Override
  protected void applyTransformation(float interpolatedTime, Transformation t) {
    super.applyTransformation(interpolatedTime, t);

    points[1] = points[0] = 0;
    // Mapping the origin through the frame's matrix yields the current translation.
    t.getMatrix().mapPoints(points);
    lastTranslation = points[1];
  }

  float getCurrentYTransformation() {
    return lastTranslation;
  }
}
