/*
 * Installs home screen shortcuts, one per address, that open the conversation with that number. It
 * broadcasts the launcher install action with the contact's first name and picture, scaled to the
 * launcher's large icon size. isShortcutsEligible gates the feature on Honeycomb or later and on
 * the welcome modal having been dismissed.
 */
package com.galtevio.shortcut;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;

import com.galtevio.DispatchActivity;
import com.galtevio.contacts.Address;
import com.galtevio.tabs.Welcome;

import java.util.List;

public class Shortcut {

    public static final String EXTRA_PHONE_NUMBER = Shortcut.class.getName() + ".friends";

    /**
     * False asks the launcher not to add a second copy of a shortcut that already exists.
     */
    private static final String EXTRA_DUPLICATE = "duplicate";
    private static final String ACTION_INSTALL_SHORTCUT = "com.android.launcher.action.INSTALL_SHORTCUT";

    /**
     * getLauncherLargeIconSize needs Honeycomb, which isShortcutsEligible checks.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void create(Context context, List<Address> addresses) {
        Context appContext = context.getApplicationContext();
        ActivityManager activityManager = (ActivityManager)
                context.getSystemService(Context.ACTIVITY_SERVICE);
        int iconSize = activityManager.getLauncherLargeIconSize();

        for (Address address : addresses) {
            String phoneNumber = address.number;

            // Intent that launches the conversation.
            Intent shortcutIntent = DispatchActivity.newShortcutIntent(context, phoneNumber);

            // Scale the contact picture to the launcher icon size.
            Bitmap originalBitmap = address.getBitmap(context);
            // createScaledBitmap returns the same object when the size already matches, so the
            // original is recycled only when a new bitmap was made. E.g. a 96 px picture at a 96
            // px icon size is kept as is.
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(originalBitmap, iconSize, iconSize,
                    false);
            if (scaledBitmap != originalBitmap) {
                originalBitmap.recycle();
            }

            // Intent that installs the shortcut.
            Intent shortcutInstallIntent = new Intent();
            shortcutInstallIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
            shortcutInstallIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, address.getFirstName());
            shortcutInstallIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, scaledBitmap);
            shortcutInstallIntent.putExtra(EXTRA_DUPLICATE, false);
            shortcutInstallIntent.setAction(ACTION_INSTALL_SHORTCUT);
            // One broadcast per address, sent through the application context; an empty list sends
            // nothing.
            appContext.sendBroadcast(shortcutInstallIntent);
        }
    }

    public static boolean isShortcutsEligible(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Welcome.isModalDismissed(context);
    }

}
