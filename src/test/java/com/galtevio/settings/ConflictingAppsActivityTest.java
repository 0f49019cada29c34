/*
 * Checks that the conflicting-apps screen lists the SMS receivers that would run ahead of the app,
 * and opens the system app-details page for the one tapped. Three receivers for SMS_RECEIVED are
 * registered on the package manager shadow, two at Integer.MAX_VALUE and one at 10. The screen
 * must show the instructions plus one app, and clicking that app must start
 * ACTION_APPLICATION_DETAILS_SETTINGS for its package.
 */
package com.galtevio.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import com.galtevio.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ConflictingAppsActivityTest {

    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void listsTheMessagingAppsThatTakeSmsFirstAndOpensTheirSettings() {
        // Of the two at the top priority only the first package ends up listed, so priority alone
        // doesn't decide which apps appear.
        installSmsReceiver("com.jb.gosms", Integer.MAX_VALUE);
        installSmsReceiver("com.example.other", Integer.MAX_VALUE);
        // At priority 10 this receiver is not expected in the list.
        installSmsReceiver("com.texty.sms", 10);

        ActivityController<ConflictingAppsActivity> screen = Robolectric.buildActivity(ConflictingAppsActivity.class).setup();
        ConflictingAppsActivity activity = screen.get();
        ListView list = activity.findViewById(R.id.list_view);
        // The instructions, then the one listed app that runs first.
        assertEquals(2, list.getAdapter().getCount());
        // Position 1 is the app row; position 0 holds the instructions.
        View app = list.getAdapter().getView(1, null, list);
        app.performClick();

        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The details page is addressed by a package: uri for the tapped app.
        assertEquals(Uri.parse("package:com.jb.gosms"), settings.getData());
        screen.pause().stop().destroy();
    }

    /**
     * Gives each receiver only a priority, a package, a class name of package + ".SmsReceiver" and
     * application info, all answered for the SMS_RECEIVED intent.
     */
    private void installSmsReceiver(String packageName, int priority) {
        ResolveInfo receiver = new ResolveInfo();
        receiver.priority = priority;
        receiver.activityInfo = new ActivityInfo();
        receiver.activityInfo.packageName = packageName;
        receiver.activityInfo.name = packageName + ".SmsReceiver";
        receiver.activityInfo.applicationInfo = new ApplicationInfo();
        receiver.activityInfo.applicationInfo.packageName = packageName;
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(
                new Intent("android.provider.Telephony.SMS_RECEIVED"), receiver);
    }
}
