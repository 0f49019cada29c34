/*
 * Watches a root view for soft-keyboard changes and the device for screen-rotation changes, and
 * reports both to a Listener. A layout-change listener on the root measures how far the window's
 * visible frame falls short of the display's bottom and treats that gap as keyboard height. An
 * OrientationEventListener reads the display rotation on each sensor event. start() registers both
 * and sends one orientation callback at once, stop() unregisters both, and isKeyboardVisible reads
 * the last measured height.
 */
package com.galtevio.camera;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.WindowManager;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
class CameraTabLayoutEvents {

	private final View root;
	private final Listener listener;
	private final WindowManager windowManager;
	private final LayoutChanges layoutChanges;
	private final OrientationChanges orientationChanges;

	CameraTabLayoutEvents(Activity activity, View root, Listener listener) {
		this.root = root;
		this.listener = listener;
		windowManager = activity.getWindowManager();
		layoutChanges = new LayoutChanges();
		orientationChanges = new OrientationChanges(activity);
	}
	
	void start() {
		root.addOnLayoutChangeListener(layoutChanges);
		orientationChanges.enable();
		// Reports the current orientation right away, so the listener can lay out before any
		// sensor event arrives.
		listener.onOrientationChanged();
	}

	void stop() {
		root.removeOnLayoutChangeListener(layoutChanges);
		// disable also resets the remembered rotation to -1, so after a restart the first valid
		// sensor event reports again even if the rotation is unchanged.
		orientationChanges.disable();
	}
	
	boolean isKeyboardVisible() {
		return layoutChanges.isKeyboardVisible();
	}
	
	private class LayoutChanges implements View.OnLayoutChangeListener {

		private final Rect outFrame = new Rect();
		private final Rect outDisplay = new Rect();

		/**
		 * -1 means nothing has been measured yet, so isKeyboardVisible stays false until a
		 * bottom-edge change occurs.
		 */
		private int lastKeyboardHeight = -1;

		@Override
		public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
			// Only a change to the bottom edge triggers a measurement; changes to the other edges
			// are ignored.
			if(bottom != oldBottom) {
				root.getWindowVisibleDisplayFrame(outFrame);
				windowManager.getDefaultDisplay().getRectSize(outDisplay);
				// Example: display bottom 1920 and visible frame bottom 1200 give 720; a frame
				// reaching the display bottom gives 0.
				int keyboardHeight = outDisplay.bottom - outFrame.bottom;
				
				// Layouts that yield the same height as before send no callback.
				if(keyboardHeight != lastKeyboardHeight) {
					lastKeyboardHeight = keyboardHeight;
					listener.onKeyboardChanged();
				}
			}
		}
		
		boolean isKeyboardVisible() {
			// Zero or negative heights count as hidden.
			return lastKeyboardHeight > 0;
		}

	}

	private class OrientationChanges extends OrientationEventListener {

		private boolean running;
		private int lastScreenRotation = -1;

		public OrientationChanges(Context context) {
			super(context);
		}

		@Override
		public void onOrientationChanged(int orientation) {
			// Sensor events are ignored while disabled or while the angle is unknown, for example
			// when the device lies flat.
			if(running && orientation != ORIENTATION_UNKNOWN) {
				// The display rotation constant is compared rather than the raw degrees, so the
				// callback fires once per screen rotation and not on every sensor tick.
				int currentScreenRotation = windowManager.getDefaultDisplay().getRotation();
				if(currentScreenRotation != lastScreenRotation) {
					listener.onOrientationChanged();
					lastScreenRotation = currentScreenRotation;
				}
			}
		}

		@Override
		public void enable() {
			super.enable();
			running = true;
		}

		@Override
		public void disable() {
			super.disable();
			running = false;
			lastScreenRotation = -1;
		}

	}
	
	interface Listener {
		
		void onKeyboardChanged();
		
		void onOrientationChanged();
		
	}

}
