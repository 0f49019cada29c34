/*
 * Handles a tap on the review notification without showing a screen. It records the tap so
 * ReviewAppService stops offering the prompt, opens the store, clears the notification and
 * finishes.
 */
package com.galtevio.notifications;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.galtevio.BaseFragmentActivity;
import com.galtevio.analytics.Event;
import com.galtevio.utils.PlayStoreUtils;

public class ReviewAppActivity extends BaseFragmentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		// Register this click in the shared preferences
		SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
		prefsEditor.putBoolean("clicked_review_notification", true);
		prefsEditor.apply();

		// Analytics
		Event.logEvent("Rate app notification tapped");

		// Launch the play store, dismiss the notification
		startActivity(PlayStoreUtils.createIntent());
		ReviewAppService.clearNotification(this);
		finish();
	}
}
