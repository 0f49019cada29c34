/*
 * Reports screen rotation changes to a Listener by reading the display rotation on each sensor
 * orientation callback, and fires only when that rotation differs from the last one seen. start
 * enables the sensor listener and fires once at once. stop disables it and forgets the last
 * rotation, so the first sensor callback after the next start fires again.
 */
package com.galtevio.camera;

import android.app.Activity;
import android.content.Context;
import android.view.OrientationEventListener;
import android.view.WindowManager;

class OrientationEvents {

	private static final int UNKNOWN_ROTATION = -1;

	private final OrientationEventListener orientationChanges;
	private final WindowManager windowManager;
	private final Listener listener;

	OrientationEvents(Activity activity, Listener listener) {
		this.listener = listener;
		this.windowManager = activity.getWindowManager();
		orientationChanges = new OrientationChanges(activity);
	}

	void start() {
		orientationChanges.enable();
		listener.onOrientationChanged();
	}

	void stop() {
		orientationChanges.disable();
	}

	interface Listener {
		void onOrientationChanged();
	}

	private class OrientationChanges extends OrientationEventListener {
		private int lastScreenRotation = UNKNOWN_ROTATION;
		/**
		 * Guards against callbacks that arrive while the listener is disabled.
		 */
		private boolean running;

		public OrientationChanges(Context context) {
			super(context);
		}
		
		@Override
		public void onOrientationChanged(int orientation) {
			// OrientationEventListener reports -1 when the orientation is unknown, such as with
			// the device lying flat; those callbacks are skipped.
			if (running && orientation != UNKNOWN_ROTATION) {
				// only notify when the screen rotation actually changes
				final int currentScreenRotation = windowManager.getDefaultDisplay().getRotation();
				if (currentScreenRotation != lastScreenRotation) {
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
			lastScreenRotation = UNKNOWN_ROTATION;
		}
	}

}
