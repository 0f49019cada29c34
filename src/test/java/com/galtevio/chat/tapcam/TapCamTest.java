/*
 * Robolectric tests of the tap camera under a one-person chat, with the device camera and recorder
 * shadowed. setUp runs several steps in order: it releases any camera left open, waits until the
 * camera can open, and installs the SMS and camera hosts. It also starts a backend server, signs
 * the app in, stores an incoming text from ANN, opens that chat and gives the viewfinder a
 * surface. tearDown ends the activity and waits for the camera to free up again. Each test records
 * a tap by clicking the viewfinder and runs TapVideoService by hand, then steps the main looper
 * across PendingTap.CANCELABLE_MILLIS to see whether SendService is started or the cancel wins.
 * Another test checks that the camera comes back after a pause.
 */
package com.galtevio.chat.tapcam;

import android.app.Application;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.telephony.SmsManager;
import android.view.SurfaceView;
import android.view.View;

import com.galtevio.MainActivity;
import com.galtevio.R;
import com.galtevio.backend.Await;
import com.galtevio.backend.BackendServer;
import com.galtevio.backend.Client;
import com.galtevio.host.CameraHost;
import com.galtevio.host.SmsHost;
import com.galtevio.mediasms.SendService;
import com.galtevio.mmssms.MMSSMSUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSmsManager;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Taps recorded by the tap camera under a one-person chat's composer. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { CameraHost.DeviceCamera.class, CameraHost.DeviceRecorder.class })
public class TapCamTest {

    // The chat partner, and so the recipient of every recorded tap.
    private static final String ANN = "+15551230001";

    private final Application context = RuntimeEnvironment.getApplication();
    private BackendServer server;
    private ActivityController<MainActivity> chat;
    // The view whose clicks record taps.
    private SurfaceView viewfinder;

    @Before
    public void setUp() throws Exception {
        // Another test's screen may have left the camera open in this process.
        CameraWrapper.close(null);
        Await.until(CameraWrapper::canOpenCamera);
        SmsHost.install(context);
        CameraHost.install(context, 1);
        server = BackendServer.start();
        // Signs the app in against the test server with its own number, which the send of a tap's
        // link relies on here.
        Client.signInApp(server, context, "+15550001111");
        ContentValues sms = new ContentValues();
        sms.put("address", ANN);
        sms.put("body", "Show me");
        // The incoming text from ANN gives the thread whose id opens the chat below.
        context.getContentResolver().insert(Uri.parse("content://sms/inbox"), sms);
        chat = Robolectric.buildActivity(MainActivity.class, new Intent(context, MainActivity.class)
                .putExtra(MainActivity.EXTRA_THREAD_ID, MMSSMSUtils.getOrCreateThreadId(ANN))).setup();
        viewfinder = chat.get().findViewById(R.id.tapcam_viewfinder);
        CameraHost.createSurface(viewfinder);
    }

    @After
    public void tearDown() {
        // Ends the activity's lifecycle so the camera it holds is released before the next test.
        chat.pause().stop().destroy();
        // The camera is released on its own thread; the next test opens it again.
        Await.until(CameraWrapper::canOpenCamera);
        server.stop();
    }

    /** Taps the viewfinder until the camera records, and returns the tap once it is recorded. */
    private PendingTap recordTap() {
        // The click is repeated on each poll because early clicks may come before the camera is
        // ready to record.
        Await.until(() -> {
            viewfinder.performClick();
            return PendingTapManager.getInstance().hasPendingTap();
        });
        return PendingTapManager.getInstance().getCurrentPendingTap();
    }

    /** The cancel button of the tap's preview at the end of the chat, or null if none shows. */
    private View previewCancelButton() {
        // Runs posted UI work first, so the list reflects the tap's current state.
        shadowOf(getMainLooper()).idle();
        return chat.get().findViewById(R.id.list_view).findViewById(R.id.cancel_button);
    }

    /** The next service start the app asked for of the given class, if any. */
    private Intent started(Class<? extends Service> service) {
        Intent intent;
        // getNextStartedService removes each intent it returns, so intents for other services are
        // dropped and a later call never sees them.
        while ((intent = shadowOf(context).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(service.getName())) {
                return intent;
            }
        }
        return null;
    }

    /** Runs a started service as the system would. */
    private <T extends Service> T run(Class<T> service, Intent intent) {
        // Started services are not run on their own here, so the test creates one and calls
        // onStartCommand with start id 1.
        T started = Robolectric.buildService(service, intent).create().get();
        started.onStartCommand(intent, 0, 1);
        return started;
    }

    @Test
    public void aTapIsEncodedTo168PixelsAndSentOnceItsCancelWindowHasPassed() throws Exception {
        PendingTap tap = recordTap();
        assertEquals(ANN, tap.recipient);
        run(TapVideoService.class, started(TapVideoService.class));
        // Encoding finishes off the main thread, so the test waits for the token to stop
        // processing.
        Await.until(() -> !TapVideoService.isProcessing(tap.processingToken));
        Uri video = TapVideoService.getOutputUri(tap.processingToken);
        // ffprobe prints the video stream's codec, width and height as one CSV line; 168 by 168 in
        // H.264 is expected.
        assertEquals("h264,168,168", CameraHost.run("ffprobe", "-v", "error", "-select_streams", "v",
                "-show_entries", "stream=codec_name,width,height", "-of", "csv=p=0", video.getPath()));

        // At 100 ms before the cancel window ends, the preview still offers cancel and nothing has
        // been sent; the last 100 ms then starts SendService with the video as its data.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(PendingTap.CANCELABLE_MILLIS - 100));
        assertEquals(View.VISIBLE, previewCancelButton().getVisibility());
        assertNull(started(SendService.class));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent send = started(SendService.class);
        assertEquals(video, send.getData());

        // Once the service stops itself, the sent text's first part is a link on the site's host,
        // the pending tap is gone and so is its preview.
        SendService sender = run(SendService.class, send);
        Await.until(() -> shadowOf(sender).isStoppedBySelf());
        ShadowSmsManager.TextMultipartParams sms = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        assertEquals(ANN, sms.getDestinationAddress());
        assertTrue(sms.getParts().get(0).startsWith("https://site-one.example/a/"));
        assertFalse(PendingTapManager.getInstance().hasPendingTap());
        assertNull(previewCancelButton());
    }

    @Test
    public void aTapCancelledFromItsPreviewInsideItsWindowIsNotSent() {
        PendingTap tap = recordTap();
        run(TapVideoService.class, started(TapVideoService.class));
        // Cancelling right after encoding starts is well inside the window, and the preview
        // disappears at once.
        previewCancelButton().performClick();
        assertNull(previewCancelButton());
        Await.until(() -> !TapVideoService.isProcessing(tap.processingToken));

        // Stepping a whole window past the cancel still starts no send.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(PendingTap.CANCELABLE_MILLIS));
        assertNull(started(SendService.class));
        assertFalse(PendingTapManager.getInstance().hasPendingTap());
    }

    @Test
    public void theTapCameraOpensAgainAfterAPause() {
        // A click listener on the viewfinder is what the test waits for, both before and after the
        // pause and resume.
        Await.until(() -> shadowOf(viewfinder).getOnClickListener() != null);
        chat.pause().resume();
        Await.until(() -> shadowOf(viewfinder).getOnClickListener() != null);
    }
}
