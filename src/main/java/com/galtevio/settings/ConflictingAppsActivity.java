/*
 * Lists apps whose package is in BLACKLIST and that receive SMS_RECEIVED at the highest priority,
 * and posts a notification leading here at most MAX_NOTIF_COUNT times. tryToShowNotification keeps
 * a counter in default shared preferences, and onCreate sets that counter to the maximum once the
 * screen opens. entries is rebuilt in onStart and read by the anonymous adapter, so the list is
 * refreshed whenever the user comes back.
 */
package com.galtevio.settings;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.galtevio.BaseFragmentActivity;
import com.galtevio.R;
import com.galtevio.utils.MultiTypeBaseAdapter;
import com.galtevio.utils.TransitionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

public class ConflictingAppsActivity extends BaseFragmentActivity {

	/**
	 * Package names that getConflictingApps accepts; wrapped unmodifiable so the shared static set
	 * cannot be changed at runtime.
	 */
	private static final Set<String> BLACKLIST;
	static {
		Set<String> tmpSet = new HashSet<String>();
		tmpSet.add("com.bl.smsflash");
		tmpSet.add("com.google.android.talk");
		tmpSet.add("com.handcent.nextsms");
		tmpSet.add("com.jb.gosms");
		tmpSet.add("com.ninja.sms.promo");
		tmpSet.add("com.texty.sms");
		BLACKLIST = Collections.unmodifiableSet(tmpSet);
	}
	
	private static final String PREF_NOTIF_COUNT = "conflicting_apps_notif_count";
	private static final int MAX_NOTIF_COUNT = 3;
	private static final int NOTIFICATION_ID = 101;
	private static final String NOTIFICATION_TAG = "conflicting_apps_notif";
	
	private BaseAdapter adapter;
	private final List<ConflictingAppEntry> entries = new ArrayList<ConflictingAppEntry>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_conflicting_apps);
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		// The adapter reads entries directly, so every change to entries must be followed by
		// notifyDataSetChanged.
		this.adapter = new MultiTypeBaseAdapter(ConflictingAppEntryPackage.class, ConflictingAppEntryInstructions.class) {
			@Override
			public int getCount() {
				return entries.size();
			}
			
			@Override
			public Object getItem(int position) {
				return entries.get(position);
			}
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				return entries.get(position).getView(ConflictingAppsActivity.this, convertView);
			}
		};
		ListView listView = (ListView) findViewById(R.id.list_view);
		listView.setAdapter(adapter);
		listView.setEmptyView(findViewById(R.id.empty));
		
		// The user has seen this screen, so no further notifications are shown
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		editor.putInt(PREF_NOTIF_COUNT, MAX_NOTIF_COUNT);
		editor.apply();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Runs on every start, not only on creation, so returning from an app settings page
		// rebuilds the list.
		addConflictingAppEntries();
	}
	
	@Override
	public void finish() {
		super.finish();
		TransitionUtils.setExitTransition(this);
	}
	
	/********************************************************************************************
	 * Static methods
	 ********************************************************************************************/
	
	public static void tryToShowNotification(Context context) {
		// The counter is 0 when absent; with MAX_NOTIF_COUNT 3, counts 0, 1 and 2 each post and
		// increment, and count 3 stops further posts. The && short-circuits, so the package query
		// is skipped once the limit is reached.
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		int notifCount = PreferenceManager.getDefaultSharedPreferences(context).getInt(PREF_NOTIF_COUNT, 0);
		if ((notifCount < MAX_NOTIF_COUNT) && hasConflictingApps(context)) {
			showNotification(context);
			SharedPreferences.Editor editor = sharedPrefs.edit();
			editor.putInt(PREF_NOTIF_COUNT, notifCount + 1);
			editor.apply();
		}
	}
	
	public static boolean hasConflictingApps(Context context) {
		boolean hasConflicts = false;
		// Only checked below KITKAT; on KITKAT and later this returns false, so no notification is
		// ever posted there.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			List<ResolveInfo> apps = getConflictingApps(context);
			if (!apps.isEmpty()) {
				hasConflicts = true;
			}
		}
		return hasConflicts;
	}
	
	private static List<ResolveInfo> getConflictingApps(Context context) {
		List<ResolveInfo> conflictingApps = new ArrayList<ResolveInfo>();
		String helloPackage = context.getPackageName();
		Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
		List<ResolveInfo> apps = context.getPackageManager().queryBroadcastReceivers(intent, PackageManager.GET_ACTIVITIES);
		for (ResolveInfo app : apps) {
			ApplicationInfo appInfo = null;
			if (app.activityInfo != null) {
				appInfo = app.activityInfo.applicationInfo;
			} else if (app.serviceInfo != null) {
				appInfo = app.serviceInfo.applicationInfo;
			}
			// An app counts only if its package is in BLACKLIST, its priority equals
			// Integer.MAX_VALUE (the >= can hold only there), and it is not this app; a
			// blacklisted receiver at priority 999 is left out. Results with neither activityInfo
			// nor serviceInfo are skipped.
			if (appInfo != null &&
				BLACKLIST.contains(appInfo.packageName) &&
				app.priority >= Integer.MAX_VALUE &&
				!helloPackage.equals(appInfo.packageName)) {
				conflictingApps.add(app);
			}
		}
		return conflictingApps;
	}
	
	/**
	 * Posted under the fixed NOTIFICATION_TAG and NOTIFICATION_ID, so a new post replaces one
	 * still showing rather than adding another.
	 */
	private static void showNotification(Context context) {
		
		String title = context.getResources().getString(R.string.conflicting_apps_notif_title);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
			.setSmallIcon(R.drawable.ic_stat_notify)
			.setContentTitle(title)
			.setContentText(context.getResources().getString(R.string.conflicting_apps_notif_text));
		
		PendingIntent pendingSettingsIntent = PendingIntent.getActivity(
				context,
				new Random().nextInt(),
				new Intent(context, ConflictingAppsActivity.class),
				0);
		builder.setContentIntent(pendingSettingsIntent);
		
		Notification notif = builder.build();
		// FLAG_AUTO_CANCEL dismisses the notification once it is tapped.
		notif.flags = Notification.FLAG_AUTO_CANCEL;
		
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_TAG, NOTIFICATION_ID, notif);
	}
	
	/********************************************************************************************
	 * Methods for adding to listview
	 ********************************************************************************************/
	
	private void addConflictingAppEntries() {
		// The list is rebuilt from scratch, with the instructions header first and then one row
		// per app; with no conflicts it stays empty and the list's empty view is shown.
		List<ResolveInfo> apps = getConflictingApps(this);
		entries.clear();
		if (!apps.isEmpty()) {
			entries.add(new ConflictingAppEntryInstructions());
			for (ResolveInfo app : apps) {
				entries.add(new ConflictingAppEntryPackage(app));
			}
	    }
		adapter.notifyDataSetChanged();
	}

}
