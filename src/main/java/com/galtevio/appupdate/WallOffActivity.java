package com.galtevio.appupdate;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.TaskStackBuilder;
import android.view.View;
import android.widget.TextView;

import com.galtevio.BaseFragmentActivity;
import com.galtevio.R;
import com.galtevio.utils.PlayStoreUtils;

/**
 * Static Activity that clears the back stack and notifies user they must update
 */
public class WallOffActivity extends BaseFragmentActivity {
	
	/**
	 * Cached result of updateWallOffState. It is null until first computed, so the first
	 * tryToShowWallOffActivity reads preferences.
	 */
	private static Boolean isWalledOff = null;
	
	/**
	 * Sets and saves a new minimum version and update message.
	 * @param minimumVersion The new minimum version.
	 * @param updateReason The message to display
	 */
	public static void saveWallOffState(Context context, int minimumVersion, String updateReason) {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putInt(context.getString(R.string.pref_minimum_version_key), minimumVersion);
		editor.putString(context.getString(R.string.pref_update_message_key), updateReason);
		// apply() updates the in-memory preferences at once, so updateWallOffState below already
		// sees the new minimum.
		editor.apply();
		
		// Refreshes the cache so a new minimum takes effect without a restart.
		updateWallOffState(context);
	}
	
	/**
	 * Show the activity to wall off the user if they are on a version below the minimum.
	 */
	public static void tryToShowWallOffActivity(Context context) {
		if (isWalledOff == null) {
			updateWallOffState(context);
		}
		
		if (isWalledOff) {
			// The built stack holds only this activity, so it replaces the current task's back
			// stack.
			TaskStackBuilder.create(context)
				.addNextIntent(new Intent(context, WallOffActivity.class))
				.startActivities();
		}
	}
	
	/**
	 * Check if the user is walled off.
	 */
	private static void updateWallOffState(Context context) {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		// With no saved minimum this is 0, so the user is never walled off. A saved minimum of 229
		// walls off, and 228 does not.
		int requiredVersion = sharedPrefs.getInt(context.getString(R.string.pref_minimum_version_key), 0);
		
		// 228 is this build's version code
		isWalledOff = 228 < requiredVersion;
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wall_off);
		
		View view = findViewById(android.R.id.content);
		// A click anywhere in the content area opens the store.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(PlayStoreUtils.createIntent());
			}
		});
		
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		// This is null if no message was saved, and the message view is then empty.
		String message = sharedPrefs.getString(getString(R.string.pref_update_message_key), null);
		
		TextView messageView = (TextView) view.findViewById(R.id.message);
		messageView.setText(message);
	}
	
}
