/*
 * Applies paired slide animations: entering slides the new screen in from the right and the old
 * one out to the left, and exiting reverses this. Call it right after startActivity or finish.
 */
package com.galtevio.utils;

import android.app.Activity;

import com.galtevio.R;

public class TransitionUtils {

	public static void setEnterTransition(Activity activity) {
		activity.overridePendingTransition(R.animator.activity_slide_in_right, R.animator.activity_slide_out_left);
	}

	public static void setExitTransition(Activity activity) {
		activity.overridePendingTransition(R.animator.activity_slide_in_left, R.animator.activity_slide_out_right);
	}
}
