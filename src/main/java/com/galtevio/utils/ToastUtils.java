/*
 * Shows a toast from a string resource anchored to the top of the screen with a 100-pixel vertical
 * offset; showLongTopToast fixes the duration to long.
 */
package com.galtevio.utils;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

public class ToastUtils {

	private static final int MARGIN_TOP = 100;

	public static void showLongTopToast(Context context, int errorStringId) {
		showTopToast(context, errorStringId, Toast.LENGTH_LONG);
	}

	public static void showTopToast(Context context, int errorStringId, int duration) {
		Toast toast = Toast.makeText(context, errorStringId, duration);
		toast.setGravity(Gravity.TOP, 0, MARGIN_TOP);
		toast.show();

	}
}
