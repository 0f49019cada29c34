/*
 * Follows a new camera photo from broadcast to the send screen. After the install id and an
 * uploaded secret are stored, the NEW_PICTURE broadcast reaches NewPictureBroadcastReceiver, which
 * starts NewPictureService, and the service posts a notification with three actions. Its first
 * action opens DispatchActivity, which starts MainActivity and NewPictureActivity.
 * NewPictureActivity forwards the photo to SharePhotoActivity and the notification is removed.
 */
package com.galtevio.notifications.newpicture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;

import com.galtevio.CurrentInstall;
import com.galtevio.DispatchActivity;
import com.galtevio.MainActivity;
import com.galtevio.backend.Await;
import com.galtevio.share.SharePhotoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class NewPictureTest {

    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void aNewPhotoRaisesTheNotificationWhoseSendActionSendsIt() throws Exception {
        // The install id, secret and uploaded flag are stored first, so the flow runs for an
        // install already set up.
        CurrentInstall.saveInstallId(context, "install");
        CurrentInstall.getOrCreateSecret(context);
        CurrentInstall.setSecretUploaded(context);
        Uri photo = Uri.fromFile(takePhoto());

        // The camera announces the photo; the receiver hands it to the service. (Robolectric
        // registers manifest receivers with their actions only, so a typed broadcast is addressed.)
        context.sendBroadcast(new Intent("android.hardware.action.NEW_PICTURE").setDataAndType(photo, "image/jpeg")
                .setComponent(new ComponentName(context, NewPictureBroadcastReceiver.class)));
        shadowOf(Looper.getMainLooper()).idle();
        // The receiver only starts the service; the test takes that start intent and runs the
        // service itself.
        Intent start = shadowOf(context).getNextStartedService();
        Robolectric.buildService(NewPictureService.class, start).create().startCommand(0, 1);
        // Advances the main looper clock by 3 s so work the service delayed can run, then polls
        // until exactly one notification is shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        Await.until(() -> shadowOf(notifications).size() == 1);
        // Tag new_picture_notification, id 1.
        Notification notification = shadowOf(notifications).getNotification("new_picture_notification", 1);
        assertEquals(3, notification.actions.length);

        // Send: the main screen, and the new-picture screen over it, which hands the photo on.
        notification.actions[0].actionIntent.send();
        Intent dispatch = shadowOf(context).getNextStartedActivity();
        assertEquals(DispatchActivity.class.getName(), dispatch.getComponent().getClassName());
        DispatchActivity dispatcher = Robolectric.buildActivity(DispatchActivity.class, dispatch).create().get();
        // Robolectric gives the last started first: the new-picture screen, then the main screen.
        Intent over = shadowOf(dispatcher).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), shadowOf(dispatcher).getNextStartedActivity().getComponent().getClassName());
        // Built from the intent DispatchActivity started last, the new-picture screen.
        NewPictureActivity newPicture = Robolectric.buildActivity(NewPictureActivity.class, over).create().get();
        Intent send = shadowOf(newPicture).getNextStartedActivity();
        assertEquals(SharePhotoActivity.class.getName(), send.getComponent().getClassName());
        assertEquals(photo, send.getParcelableExtra(Intent.EXTRA_STREAM));
        // Handing the photo on also cancels the notification.
        assertEquals(0, shadowOf(notifications).size());
    }

    private File takePhoto() throws Exception {
        File file = new File(context.getFilesDir(), "IMG_1.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Writes a real 64x48 JPEG; try-with-resources closes the stream before the file is
            // announced.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }
}
