/*
 * Infers whether a soft keyboard is showing by subtracting its laid-out height from a stable
 * height taken from ViewUtils.getMaxHeight, and notifies a Listener when that difference changes.
 * onMeasure recomputes the stable height only when the height spec or display rotation changes. On
 * the first layout, onLayout forces a measure so a stable height exists before it is read. Any
 * positive difference counts as a visible keyboard.
 */
package com.galtevio.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.galtevio.utils.ViewUtils;

public class KeyboardAwareFrameLayout extends FrameLayout {

	/**
	 * Shared sentinel meaning a field has not been computed yet.
	 */
	private static final int UNINITIALIZED = -1;
	public static interface Listener {
		void onKeyboardChanged(boolean keyboardVisible);
	}

	private Listener listener;
	private int lastMeasureSpec = UNINITIALIZED;
	private int lastRotation = UNINITIALIZED;
	private int stableHeight = UNINITIALIZED;
	private int keyboardSize = UNINITIALIZED;
	
	public KeyboardAwareFrameLayout(Context context) {
		super(context);
	}

	public KeyboardAwareFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public KeyboardAwareFrameLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}
	
	public boolean isKeyboardVisible() {
		return keyboardSize > 0;
	}
	
	public int getStableHeight() {
		if (stableHeight == UNINITIALIZED) {
			throw new IllegalStateException("Cannot get the stable height before layout");
		}
		return stableHeight;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// recompute the stable height when the height spec or the rotation changes
        final int currentRotation = getCurrentRotation();
        if (heightMeasureSpec != lastMeasureSpec || currentRotation != lastRotation)  {
            this.stableHeight = ViewUtils.getMaxHeight(this);
            lastMeasureSpec = heightMeasureSpec;
            lastRotation = currentRotation;
        }
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		if (keyboardSize == UNINITIALIZED) {
			// force re-measure
			lastMeasureSpec = UNINITIALIZED; 
			measure(MeasureSpec.makeMeasureSpec(right - left, MeasureSpec.EXACTLY), 
					MeasureSpec.makeMeasureSpec(bottom - top,  MeasureSpec.EXACTLY));
		}
		// Example: a stable height of 1920 laid out at 1100 gives 820, which counts as visible;
		// laid out at 1920 it gives 0. Since keyboardSize starts at -1, the first layout always
		// notifies.
		final int currentSize = getStableHeight() - (bottom - top);
		if (currentSize != keyboardSize) {
			keyboardSize = currentSize;
			if (listener != null) {
				listener.onKeyboardChanged(isKeyboardVisible());
			}
		}
		super.onLayout(changed, left, top, right, bottom);
	}

	private int getCurrentRotation() {
		return ViewUtils.getDisplay(this).getRotation();
	}
}
