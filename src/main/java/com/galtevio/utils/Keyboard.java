/*
 * Detects whether the soft keyboard is open by watching layout passes of a root view and comparing
 * the bottom of the visible window frame with the display height. It also offers static helpers
 * that show or hide the keyboard through the input method service. A layout listener feeds
 * setKeyboardUp, which notifies the listener only when the state flips, and it records the last
 * positive keyboard height. Detection runs only between startLayoutListener and
 * stopLayoutListener. updateKeyboardSize replaces the stored height with an estimate based on the
 * screen size.
 */
package com.galtevio.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

public class Keyboard {

	private static final float DEFAULT_KEYBOARD_ASPECT_RATIO_LANDSCAPE = 0.55f;
	private static final float DEFAULT_KEYBOARD_ASPECT_RATIO_PORTRAIT = 0.72f;
	
	public static void hide(View view) {
		getIMM(view).hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
	
	public static void show(View view) {
		// The view takes focus first, because showSoftInput acts on the focused view.
		view.requestFocus();
		getIMM(view).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
	}
	
	private static InputMethodManager getIMM(View view) {
		return (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
	}
	
	private final ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
		private final Rect rect = new Rect();
		private int lastBottom = -1;
		@Override
		public void onGlobalLayout() {
			rootView.getWindowVisibleDisplayFrame(rect);
			// Skips the work while the frame bottom has not moved since the last pass; lastBottom
			// starts at -1, so the first pass always computes.
			if (lastBottom != rect.bottom) {
				lastBottom = rect.bottom;
				
				int displayHeight = resources.getDisplayMetrics().heightPixels;
				// For example, a 1920-pixel display with a visible frame ending at 1100 gives 820;
				// a result of zero or less counts as closed.
				int keyboardHeight = displayHeight - rect.bottom;
				boolean isKeyboardShowing = keyboardHeight > 0;
					
				if (isKeyboardShowing) {
					// Only positive heights are stored, so the last open height survives after the
					// keyboard closes.
					lastOpenKeyboardHeight = keyboardHeight;
				}

				setKeyboardUp(isKeyboardShowing);
			}
		}
	};
	
	private final Resources resources;
	private int lastOpenKeyboardHeight = 0;
	private final View rootView;
	private boolean keyboardUp = false;
	private final OnStateChangedListener onStateChangedListener;

	public Keyboard(View rootView, OnStateChangedListener onStateChangedListener) {
		resources = rootView.getResources();
		this.rootView = rootView;
		this.onStateChangedListener = onStateChangedListener;
	}
	
	public void updateKeyboardSize() {
		DisplayMetrics dm = resources.getDisplayMetrics();
		
		float aspectRatio = dm.widthPixels < dm.heightPixels ? DEFAULT_KEYBOARD_ASPECT_RATIO_PORTRAIT : DEFAULT_KEYBOARD_ASPECT_RATIO_LANDSCAPE;
		
		// Takes the shorter screen side times the ratio: a 1080x1920 portrait screen gives 1080 *
		// 0.72 = 777 after truncation, and the same screen in landscape gives 1080 * 0.55 = 594.
		lastOpenKeyboardHeight = (int) (Math.min(dm.widthPixels, dm.heightPixels) * aspectRatio);
	}
	
	public void startLayoutListener() {
		rootView.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
	}
	
	public void stopLayoutListener() {
		ViewTreeObserverUtils.removeOnGlobalLayoutListener(rootView.getViewTreeObserver(), globalLayoutListener);
	}
	
	public int getLastOpenKeyboardHeight() {
		return lastOpenKeyboardHeight;
	}

	public boolean isKeybaordUp() {
		return keyboardUp;
	}

	private void setKeyboardUp(boolean isKeyboardUp) {
		// Notifies only on a transition, so repeated layouts in the same state produce one
		// callback.
		if (keyboardUp != isKeyboardUp) {
			keyboardUp = isKeyboardUp;
			notifyKeyboardStateChanged();
		}
	}
	
	private void notifyKeyboardStateChanged() {
		if (onStateChangedListener != null) {
			onStateChangedListener.onKeyboardStateChanged(keyboardUp);
		}
	}

	public interface OnStateChangedListener {
		
		public void onKeyboardStateChanged(boolean isKeyboardUp);
	
	}
	
}
