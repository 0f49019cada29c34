/*
 * Checks that a received picture message appears as a panel over other apps, and that its service
 * stops itself once one of the app's screens comes to the front. The test stores a picture message
 * with a real JPEG, starts PopoverService on that message's thread, and waits for a view to reach
 * the shadow window manager. It then inspects the first window's single message row and opens
 * HelpActivity. Finally it idles the main looper so the service can react.
 */
package com.galtevio.notifications.popover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galtevio.R;
import com.galtevio.backend.Await;
import com.galtevio.help.HelpActivity;
import com.galtevio.host.SmsHost;
import com.galtevio.mmssms.MMSPduBuilder;
import com.galtevio.mmssms.MMSSMSUtils;
import com.galtevio.mmssms.MMSStorer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.ByteArrayOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PopoverServiceTest {

    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void anIncomingPhotoShowsOverOtherAppsUntilTheAppComesToTheFront() throws Exception {
        // Installed before the message is stored or the service is built, so both work against the
        // installed SMS host.
        SmsHost.install(context);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A 200×150 bitmap compressed at quality 90 gives real JPEG bytes for the image part; only
        // the photo view's visibility depends on it.
        Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // Only the stored message's threadId is kept, because the service is addressed by thread,
        // not by message.
        long threadId = MMSStorer.store(context, MMSPduBuilder.createMediaSmsRetrieveConf("+15550001111",
                new MMSPduBuilder.ImageData(jpeg.toByteArray(), "image/jpeg"), false, "a picture")).threadId;

        // startCommand(0, 1) delivers the intent with flags 0 and start id 1; the service instance
        // is kept to check later whether it stopped itself.
        PopoverService popover = Robolectric.buildService(PopoverService.class,
                PopoverService.newIntent(context, threadId)).create().startCommand(0, 1).get();
        ShadowWindowManagerImpl windows = Shadow.extract(context.getSystemService(Context.WINDOW_SERVICE));
        // The panel may be added after the start command returns, so this polls until the shadow
        // window manager holds a view instead of asserting at once.
        Await.until(() -> !windows.getViews().isEmpty());
        // Advances the paused main looper by one second of simulated time so work the service
        // posted runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // The first window's root holds the panel as its first child, and the panel holds one row
        // per message, so exactly one row is expected.
        ViewGroup panel = (ViewGroup) ((ViewGroup) windows.getViews().get(0)).getChildAt(0);
        assertEquals(1, panel.getChildCount());
        View message = panel.getChildAt(0);
        assertEquals(MMSSMSUtils.formatNumberForDisplay("+15550001111"), ((TextView) message.findViewById(R.id.title)).getText().toString());
        assertEquals("a picture", ((TextView) message.findViewById(R.id.message)).getText().toString());
        // For an image message with a caption, the photo view shows and the overlay stays gone.
        assertEquals(View.VISIBLE, message.findViewById(R.id.photo).getVisibility());
        assertEquals(View.GONE, message.findViewById(R.id.overlay).getVisibility());

        // Any of the app's screens coming to the front hides it (well before its 6 s are up).
        ActivityController<HelpActivity> screen = Robolectric.buildActivity(HelpActivity.class).setup();
        // Another simulated second lets the service see the activity coming to the front.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // isStoppedBySelf is true only if the service called stopSelf itself, not if the test tore
        // it down.
        assertTrue(shadowOf(popover).isStoppedBySelf());
        screen.pause().stop().destroy();
    }
}
