/*
 * A Robolectric test of TapVideoService given a file it cannot read as video. It registers a local
 * receiver for ACTION_PROCESSED and writes plain text into a .mp4 file. It starts the service
 * through TapVideoService.start, which returns a token and queues a service start, then runs that
 * start by hand and waits for the broadcast. The failure is expected to show three ways: the
 * broadcast carries the same token, the token is not successful and there is no output URI.
 */
package com.galtevio.chat.tapcam;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PointF;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import com.galtevio.backend.Await;
import com.galtevio.host.TapVideoProgram;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TapVideoServiceTest {

    @Test
    public void aRecordingTheProgramCannotReadFails() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TapVideoProgram.install(app);
        // Filled with each processed broadcast's token; the test polls it until the first one
        // arrives.
        final List<String> processed = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                processed.add(intent.getStringExtra(TapVideoService.EXTRA_TOKEN));
            }
        }, new IntentFilter(TapVideoService.ACTION_PROCESSED));
        // A file in the cache directory holding only ASCII text, so it has a video name but no
        // video content.
        File broken = new File(app.getCacheDir(), "broken.mp4");
        try (FileOutputStream out = new FileOutputStream(broken)) {
            out.write("not a video".getBytes(StandardCharsets.US_ASCII));
        }

        // start only asks for the service and returns the token; the next two lines run the queued
        // start as the system would.
        String token = TapVideoService.start(app, Uri.fromFile(broken), new TapMetadata(1f, new PointF(), 0));
        Intent intent = shadowOf(app).getNextStartedService();
        Robolectric.buildService(TapVideoService.class, intent).create().get().onStartCommand(intent, 0, 1);
        Await.until(() -> !processed.isEmpty());

        // The first broadcast names the same token that start returned.
        assertEquals(token, processed.get(0));
        // A failed run is marked not successful and leaves no output URI.
        assertFalse(TapVideoService.isSuccessful(token));
        assertNull(TapVideoService.getOutputUri(token));
    }
}
