package com.galtevio.appupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.galtevio.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowTelephony;

@RunWith(RobolectricTestRunner.class)
public class UpdateAppReceiverTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    @Before
    public void addThePackageSchemeOfTheManifestFilter() {
        // Robolectric registers a manifest receiver with its actions only.
        for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (wrapper.broadcastReceiver instanceof UpdateAppReceiver) {
                wrapper.intentFilter.addDataScheme("package");
            }
        }
    }

    private void packageReplaced(String packageName) {
        context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + packageName)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void anUpdateOfThisAppAsksToOpenItWhileItIsNotTheDefaultSmsApp() {
        packageReplaced(context.getPackageName());
        Notification notification = shadowOf(notifications).getNotification("update_notification", 101);
        assertEquals(context.getString(R.string.app_updated_notification_title),
                notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void noNoticeForAnotherPackageNorForTheDefaultSmsApp() {
        packageReplaced("org.example.other");
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(context.getPackageName());
        packageReplaced(context.getPackageName());
        assertNull(shadowOf(notifications).getNotification("update_notification", 101));
    }
}
