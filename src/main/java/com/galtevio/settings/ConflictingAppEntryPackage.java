/*
 * Row for one installed app found by the conflict check: it shows the app's label and icon and,
 * when tapped, opens a screen where the user can deal with that app. Label, icon and click
 * listener are set on every call, so a reused view never keeps the previous app.
 */
package com.galtevio.settings;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galtevio.R;

public class ConflictingAppEntryPackage extends ConflictingAppEntry {
	
	private static final String HANGOUTS_PACKAGE_NAME = "com.google.android.talk";

	private final ResolveInfo app;
	
	protected ConflictingAppEntryPackage(ResolveInfo app) {
		super(R.layout.conflicting_app_entry_package);
		this.app = app;
	}
	
	@Override
	public View getView(final Context context, View convertView) {
		View entryView = super.getView(context, convertView);
		PackageManager pm = context.getPackageManager();
		((TextView) entryView.findViewById(R.id.app_name)).setText(app.loadLabel(pm));
		((ImageView) entryView.findViewById(R.id.app_icon)).setImageDrawable(app.loadIcon(pm));
		entryView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				launchApp(context);
			}
		});
		return entryView;
	}
	
	/**
	 * The package name comes from whichever of activityInfo or serviceInfo is set. The
	 * HANGOUTS_PACKAGE_NAME package is launched directly, with a long instruction toast. With no
	 * package the general application settings list opens. Any other package opens its details
	 * page through a "package:" URI, e.g. "package:com.texty.sms".
	 */
	private void launchApp(Context context) {
		String packageName = null;
		if (app.activityInfo != null) {
			packageName = app.activityInfo.packageName;
		} else if (app.serviceInfo != null) {
			packageName = app.serviceInfo.packageName;
		}
		Intent intent;
		if (HANGOUTS_PACKAGE_NAME.equals(packageName)) {
			intent = context.getPackageManager().getLaunchIntentForPackage(HANGOUTS_PACKAGE_NAME);
			Toast.makeText(context, context.getString(R.string.conflicting_apps_hangout_instructions), Toast.LENGTH_LONG).show();
		} else if (packageName == null) {
			intent = new Intent(Settings.ACTION_APPLICATION_SETTINGS);
		} else {
			intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.setData(Uri.parse("package:" + packageName));
		}
		context.startActivity(intent);
	}

}
