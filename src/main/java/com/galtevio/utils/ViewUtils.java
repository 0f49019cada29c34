/*
 * View helpers that find the nearest ancestor of a given class, get the Display a view is on, with
 * a window-manager fallback below API 17, and measure the height from the top of the window's
 * visible frame down to the bottom of the display.
 */
package com.galtevio.utils;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.view.Display;
import android.view.View;
import android.view.ViewParent;
import android.view.WindowManager;

public class ViewUtils {

	public static <T> T findParentView(Class<T> clazz, View view) {
		ViewParent parent = view.getParent();
		while (parent != null) {
			if (clazz.isInstance(parent)) {
				// The unchecked cast cannot fail, because isInstance was checked just before.
				return (T) parent;
			}
			else {
				parent = parent.getParent();
			}
		}
		// Returns null when no ancestor matches, including for a view with no parent.
		return null;
	}
	
	@SuppressWarnings("deprecation")
	public static Display getDisplay(View view) {
		Display display;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			display = view.getDisplay();
		}
		else {
			WindowManager wm = (WindowManager) view.getContext().getSystemService(Context.WINDOW_SERVICE);
			display = wm.getDefaultDisplay();
		}
		return display;
	}
	
	public static int getMaxHeight(View view) {
		Rect r = new Rect();
		Point p = new Point();
		view.getWindowVisibleDisplayFrame(r);
		Display d = getDisplay(view);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			d.getSize(p);
		}
		else {
			int y;
			// Before API 13 only the deprecated height getter exists; x is left 0 because only y
			// is read.
			y = d.getHeight();
			p.set(0, y);
		}
		
		// Display height minus the frame's top; for example, a 1920-pixel display with a 72-pixel
		// status bar gives 1848.
		return p.y - r.top;
	}
	
}
