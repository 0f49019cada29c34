package com.galtevio.chat.tapcam;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PointF;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import com.galtevio.host.TapVideoProgram;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TapVideoServiceTest {

    private Application app;
    private final List<String> processed = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        TapVideoProgram.install(app);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                processed.add(intent.getStringExtra(TapVideoService.EXTRA_TOKEN));
            }
        }, new IntentFilter(TapVideoService.ACTION_PROCESSED));
    }

    /** Runs a program of the host and returns what it printed. */
    static String run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(output, 0, process.waitFor());
        return output.trim();
    }

    /** What the recorder writes for a tap: one second of 640x480 video. */
    static File recording(Context context) throws Exception {
        File file = new File(context.getCacheDir(), "recording.mp4");
        run("/usr/bin/ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=640x480:rate=30", "-t", "1",
                "-pix_fmt", "yuv420p", file.getPath());
        return file;
    }

    /** Runs the service the way the system would start it, until the tap's processing ends. */
    private void process(String token) throws InterruptedException {
        Intent intent = shadowOf(app).getNextStartedService();
        Robolectric.buildService(TapVideoService.class, intent).create().get().onStartCommand(intent, 0, 1);
        long end = System.currentTimeMillis() + 20000;
        while (TapVideoService.isProcessing(token) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
    }

    @Test
    public void aOneSecondRecordingBecomesA168PixelHighMp4() throws Exception {
        TapMetadata portrait = new TapMetadata(640f / 480, new PointF(0f, 0.1f), 90);
        String token = TapVideoService.start(app, Uri.fromFile(recording(app)), portrait);
        process(token);

        assertTrue(TapVideoService.isSuccessful(token));
        assertEquals(token, processed.get(0));
        String output = TapVideoService.getOutputUri(token).getPath();
        assertEquals("h264,168,168", run("ffprobe", "-v", "error", "-select_streams", "v",
                "-show_entries", "stream=codec_name,width,height", "-of", "csv=p=0", output));
    }

    @Test
    public void aRecordingTheProgramCannotReadFails() throws Exception {
        File broken = new File(app.getCacheDir(), "broken.mp4");
        try (FileOutputStream out = new FileOutputStream(broken)) {
            out.write("not a video".getBytes(StandardCharsets.US_ASCII));
        }
        String token = TapVideoService.start(app, Uri.fromFile(broken), new TapMetadata(1f, new PointF(), 0));
        process(token);

        assertFalse(TapVideoService.isSuccessful(token));
        assertEquals(token, processed.get(0));
        assertNull(TapVideoService.getOutputUri(token));
    }
}
