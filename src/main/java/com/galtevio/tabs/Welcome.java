/*
 * Shows the welcome fragment over the activity root and handles its callbacks. Scroll widths go
 * straight to the tabs layout. Finishing stores a dismissed flag and a timestamp in the default
 * shared preferences, removes the fragment and then runs two notification checks. The static
 * getters read those same preference keys, so other code can ask whether and when the welcome was
 * dismissed without holding an instance.
 */
package com.galtevio.tabs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.galtevio.MainActivity;
import com.galtevio.R;
import com.galtevio.appupdate.UpdateAppReceiver;
import com.galtevio.settings.ConflictingAppsActivity;

public class Welcome implements WelcomeFragment.Listener {

	private static final String PREF_WELCOME_MODAL_DISMISSED = "welcome_modal_dismissed";
	private static final String PREF_WELCOME_MODAL_DISMISSED_TIME = "welcome_modal_dismissed_time";
	/**
	 * The tag is shared by the add in showWelcome and the lookup in removeWelcomeFragment, so both
	 * must keep using it for the removal to find the fragment.
	 */
	public static final String WELCOME_FRAGMENT_TAG = "welcome_fragment";	
	private MainActivity mainActivity;
	private TabsLayout tabsLayout;

	public Welcome(MainActivity mainActivity, TabsLayout tabsLayout) {
		this.tabsLayout = tabsLayout;
		this.mainActivity = mainActivity;
	}
	
	/**
	 * Any fragment already under the tag is removed first, so calling this again queues a removal
	 * and then a fresh add rather than stacking a second copy; this instance becomes the new
	 * fragment's listener.
	 */
	public void showWelcome(){
		removeWelcomeFragment();
		WelcomeFragment welcomeFragment = new WelcomeFragment();
		welcomeFragment.setListener(this);
		FragmentTransaction fragmentTransaction = mainActivity.getSupportFragmentManager().beginTransaction();
	    fragmentTransaction.add(R.id.activity_root, welcomeFragment, WELCOME_FRAGMENT_TAG);
	    fragmentTransaction.commit();
	}
	
	private void removeWelcomeFragment(){
		Fragment welcomeFragment = mainActivity.getSupportFragmentManager().findFragmentByTag(WELCOME_FRAGMENT_TAG);
	    if (welcomeFragment != null) {
	        mainActivity.getSupportFragmentManager().beginTransaction().remove(welcomeFragment).commit();
	    }		
	}
	
	/**
	 * Returns 0 when the welcome has never been finished, because onWelcomeFinish is the only
	 * place shown that writes this key.
	 */
	public static long getModalDismissedTime(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getLong(PREF_WELCOME_MODAL_DISMISSED_TIME, 0);
	}
	
	public static boolean isModalDismissed(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_WELCOME_MODAL_DISMISSED, false);
	}
	
	@Override
	public void onWelcomeScroll(int width) {
		tabsLayout.onWelcomeScroll(width);
	}
	
	@Override
	public void onWelcomeFinish() {
		// commit() writes synchronously, so isModalDismissed already sees true by the time the
		// fragment is removed and the notification checks run.
		SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(mainActivity).edit();
		prefsEditor.putBoolean(PREF_WELCOME_MODAL_DISMISSED, true);
		prefsEditor.putLong(PREF_WELCOME_MODAL_DISMISSED_TIME, System.currentTimeMillis());
		prefsEditor.commit();
		removeWelcomeFragment();
		UpdateAppReceiver.clearNotificationIfDefaultSmsApp(mainActivity);
		ConflictingAppsActivity.tryToShowNotification(mainActivity);
	}
}
