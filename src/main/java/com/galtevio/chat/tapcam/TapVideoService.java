/*
 * Runs one tap-video encode at a time and keeps its status in static fields, so callers can poll
 * it by token without binding. start() cancels any running processor, creates a new token and a
 * PROCESSING TapVideo, and starts the service. onStartCommand launches a TapVideoProcessor
 * together with a watchdog thread that interrupts it after TIMEOUT milliseconds. The processor's
 * listener records ERROR or SUCCESS, saves the last successful token in the default
 * SharedPreferences, sends ACTION_PROCESSED as a local broadcast with the token, and stops the
 * service once no tokens remain. restore() rebuilds the state, treating the saved token as already
 * done.
 */
package com.galtevio.chat.tapcam;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.galtevio.utils.CrashlyticsWrapper;
import com.galtevio.utils.UnboundService;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.TimeoutException;

public class TapVideoService extends UnboundService {

    /**
     * Milliseconds the watchdog waits in join() before interrupting the processor.
     */
    private static final int TIMEOUT = 15000;

    private static final String PREFIX = TapVideoService.class.getPackage().getName();
    public static final String ACTION_PROCESSED = PREFIX + ".processed";
    public static final String EXTRA_TOKEN = PREFIX + ".token";

    private static final String PREF_LAST_SUCCESSFUL_TAP_VIDEO_TOKEN = "last_successful_tap_video_token";

    /**
     * Static so the status outlives the service instance; only the latest video is tracked.
     */
    private static TapVideo currentTapVideo;
    private static TapVideoProcessor currentProcessor;
    private static final Random random = new Random();

    /**
     * Added to in onStartCommand and removed from in the listener, both on the main thread, so no
     * locking is used.
     */
    private final Set<String> processingTokens = new HashSet<>();

    /**
     * The old processor is cancelled before being interrupted, so its interruption is not reported
     * as a crash; the token has the form "<millis>_<random long>".
     */
    public static String start(Context context, Uri videoUri, TapMetadata tapMetadata) {
        if (currentProcessor != null) {
            currentProcessor.cancel();
            currentProcessor.interrupt();
            currentProcessor = null;
        }

        String token = System.currentTimeMillis() + "_" + random.nextLong();
        currentTapVideo = new TapVideo(token, videoUri, tapMetadata, TapVideo.State.PROCESSING);
        context.startService(newIntent(context, token));

        return token;
    }

    /**
     * Does nothing while any video is tracked, even one with a different token. A token matching
     * the saved successful one becomes SUCCESS without re-encoding, and its output Uri stays null.
     */
    public static void restore(Context context, Uri videoUri, TapMetadata tapMetadata, String token) {
        if (currentTapVideo != null) {
            return;
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String lastSuccessfulToken = preferences.getString(PREF_LAST_SUCCESSFUL_TAP_VIDEO_TOKEN, null);
        TapVideo.State state = token.equals(lastSuccessfulToken) ? TapVideo.State.SUCCESS : TapVideo.State.PROCESSING;
        currentTapVideo = new TapVideo(token, videoUri, tapMetadata, state);

        if (TapVideo.State.PROCESSING.equals(state)) {
            context.startService(newIntent(context, token));
        }
    }

    /**
     * Leaves the TapVideo in PROCESSING; it becomes ERROR only when the interrupted processor's
     * listener runs.
     */
    public static void cancel(String token) {
        if (isCurrentToken(token) && currentProcessor != null) {
            currentProcessor.cancel();
            currentProcessor.interrupt();
            currentProcessor = null;
        }
    }

    public static boolean isProcessing(String token) {
        return isCurrentToken(token) && currentTapVideo.isProcessing();
    }

    public static boolean isSuccessful(String token) {
        return isCurrentToken(token) && currentTapVideo.isSuccessful();
    }

    /**
     * Null for an unknown token, and also before a successful finish.
     */
    public static Uri getOutputUri(String token) {
        return isCurrentToken(token) ? currentTapVideo.getOutputUri() : null;
    }

    private static boolean isCurrentToken(String token) {
        return currentTapVideo != null && currentTapVideo.token.equals(token);
    }

    private static Intent newIntent(Context context, String token) {
        Intent intent = new Intent(context, TapVideoService.class);
        intent.putExtra(EXTRA_TOKEN, token);
        return intent;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String token = intent.getStringExtra(EXTRA_TOKEN);
        // Drops intents for stale tokens; if start() runs twice in quick succession, only the
        // intent carrying the newer token launches a processor.
        if (!isProcessing(token)) {
            return START_NOT_STICKY;
        }

        final Context appContext = getApplicationContext();
        // Captured so that a later start() replacing currentTapVideo does not redirect this run's
        // result.
        final TapVideo tapVideo = currentTapVideo;
        processingTokens.add(tapVideo.token);

        TapVideoProcessor.Listener processorListener = new TapVideoProcessor.Listener() {
            @Override
            public void onFinished(Uri outputUri) {
                if (outputUri == null) {
                    tapVideo.setState(TapVideo.State.ERROR);
                } else {
                    tapVideo.setOutputUri(outputUri);
                    tapVideo.setState(TapVideo.State.SUCCESS);

                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString(PREF_LAST_SUCCESSFUL_TAP_VIDEO_TOKEN, tapVideo.token);
                    editor.apply();
                }

                Intent processedIntent = new Intent(ACTION_PROCESSED);
                processedIntent.putExtra(EXTRA_TOKEN, tapVideo.token);
                LocalBroadcastManager.getInstance(appContext).sendBroadcast(processedIntent);
                processingTokens.remove(tapVideo.token);

                if (processingTokens.isEmpty()) {
                    stopSelf();
                }
            }
        };
        final TapVideoProcessor processor = new TapVideoProcessor(appContext, tapVideo.inputUri, tapVideo.tapMetadata, processorListener);
        currentProcessor = processor;
        processor.start();

        // Watchdog that interrupts the processor if it runs past the timeout
        new Thread() {
            @Override
            public void run() {
                try {
                    // join() returns early when the processor ends, so isAlive() is true only on a
                    // timeout; the interrupt then makes the processor report the failure itself.
                    processor.join(TIMEOUT);
                    if (processor.isAlive()) {
                        processor.interrupt();
                        CrashlyticsWrapper.setString("os.arch", System.getProperty("os.arch"));
                        CrashlyticsWrapper.logException(new TimeoutException());
                    }
                } catch (InterruptedException e) {
                    // If the watchdog itself is interrupted, the interrupt is forwarded to the
                    // processor.
                    processor.interrupt();
                }
            }
        }.start();

        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Only drops the reference; a processor that is still running is neither cancelled nor
        // interrupted here.
        if (currentProcessor != null) {
            currentProcessor = null;
        }
    }

    /**
     * Holds one encode's inputs and mutable result; the state and output Uri are written by the
     * listener on the main thread.
     */
    private static class TapVideo {

        enum State {
            PROCESSING,
            ERROR,
            SUCCESS
        }

        final String token;
        final Uri inputUri;
        final TapMetadata tapMetadata;

        private State state;
        private Uri outputUri;

        TapVideo(String token, Uri inputUri, TapMetadata tapMetadata, State state) {
            this.token = token;
            this.inputUri = inputUri;
            this.tapMetadata = tapMetadata;
            this.state = state;
        }

        boolean isProcessing() {
            return state == State.PROCESSING;
        }

        boolean isSuccessful() {
            return state == State.SUCCESS;
        }

        Uri getOutputUri() {
            return outputUri;
        }

        void setOutputUri(Uri outputUri) {
            this.outputUri = outputUri;
        }

        void setState(State state) {
            this.state = state;
        }

    }

}
