/*
 * Runs a bundled native video encoder as a child process on its own thread, to rotate, crop and
 * scale a recorded clip and re-encode it as an MP4 in the cache directory. The constructor
 * resolves the executable, input and output paths. run() picks a runnable executable with
 * getExecutableLib, builds the argument list in makeProcessCommand, drains the merged process
 * output through a StreamGobbler, and then waits for the exit code. The outcome goes to finish,
 * which posts Listener.onFinished to the main thread with the output Uri, or with null on failure.
 * Container and stream lines parsed from the captured output are sent as an analytics event in
 * both cases.
 */
package com.galtevio.chat.tapcam;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.flurry.android.FlurryAgent;
import com.galtevio.utils.CrashlyticsWrapper;
import com.galtevio.utils.FileUtils;
import com.galtevio.utils.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A one-shot Thread that is started once per encode; cancel() only marks the run as deliberately
 * stopped, so the caller must also interrupt() the thread to break out of the blocking waits in
 * run().
 */
public class TapVideoProcessor extends Thread {

    /**
     * Invoked on the main looper's thread; outputUri is null when the encoder failed or the wait
     * was interrupted.
     */
    interface Listener {
        void onFinished(Uri outputUri);
    }

    /**
     * Keys and values attached to the crash report when the encoder fails, describing which
     * executable was tried and whether it could run.
     */
    private static final String FILE_EXECUTABLE_KEY = "lib.canExecute";
    private static final String FILE_WHICH_LIB_KEY = "lib.which";
    private static final String FILE_WHICH_LIB_ORIGINAL = "original";
    private static final String FILE_WHICH_LIB_COPY = "copy";
    private static final String PERMISSIONS_ERROR_KEY = "lib.permissionsError";
    private static final String LIBTAPVIDEO = "libtapvideo.so";
    private static final String LIBTAPVIDEO_2 = "libtapvideo2.so";
    /**
     * Subdirectory of the app data dir that receives an executable copy when the file in the
     * native library dir cannot be executed.
     */
    private static final String ALTERNATE_LIB_PATH = "/bin";
    private static final String PERMISSION_DENIED = "Permission denied";

    /**
     * Fixed name, so every run writes the same cache file; OVERWRITE_FLAG lets the encoder replace
     * it.
     */
    private static final String PROCESSED_FILENAME = "processed_hellocam.tmp";

    private static final String CRF_FLAG = "-crf";
    private static final String CRF = "18";
    private static final String ENCODER_FLAG = "-c:v";
    private static final String ENCODER = "libx264";
    private static final String PROFILE_FLAG = "-profile:v";
    private static final String PROFILE = "baseline";
    private static final String FORMAT_FLAG = "-f";
    private static final String FORMAT = "mp4";
    private static final String VIDEO_FILTERS_FLAG = "-vf";
    private static final String INPUT_FLAG = "-i";
    private static final String OVERWRITE_FLAG = "-y";
    private static final String SCALE_FLAG = "-s";
    private static final String NO_AUDIO = "-an";

    /**
     * These options are added only when useVersion2() is true.
     */
    private static final String NO_STDIN_FLAG_2 = "-nostdin";
    private static final String HIDE_BANNER_FLAG_2 = "-hide_banner";
    private static final String METADATA_FLAG_2 = "-metadata:s:v";
    private static final String METADATA_2 = "rotate=";
    private static final String SCALE_2 = "scale=%d:%d";

    /**
     * Filter strings selected by makeProcessCommand for tapMetadata.degreesToRotateBy values of
     * 90, 180 and 270.
     */
    private static final String ROTATE_90 = "transpose=1";
    private static final String ROTATE_180 = "vflip,hflip";
    private static final String ROTATE_270 = "transpose=2";
    private static final String SCALE = "%dx%d";
    private static final String CROP = "crop=%d:%d:%d:%d";
    private static final String EXIT_CODE_KEY = "ExitCode";
    /**
     * Line prefixes and suffixes that logDetectedFormats uses to pick the input description out of
     * the encoder output.
     */
    private static final String OUTPUT_PREFIX_X264 = "[libx264";
    private static final String OUTPUT_PREFIX_STREAM = "    Stream #";
    private static final String OUTPUT_PREFIX_CONTAINER = "Input #0, ";
    private static final String OUTPUT_SUFFIX_STREAM = "), ";
    private static final String OUTPUT_SUFFIX_CONTAINER = ", from";
    private static final String LOG_STREAM_NUM = "stream %d";
    private static final String LOG_CONTAINER = "container";
    private static final String LOG_EVENT_SUCCESSFUL = "Tap Video Format";
    private static final String LOG_EVENT_UNSUCCESSFUL = "Tap Video Format Failed";
    private static final String EVENT_FFMPEG_ORIG_USED = "ffmpeg original used";
    private static final String EVENT_FFMPEG_COPY_USED = "ffmpeg copy used";
    private static final String EVENT_FFMPEG_COPY_SUCCEEDED = "ffmpeg copy succeeded";
    private static final String EVENT_FFMPEG_COPY_FAILED = "ffmpeg copy failed";

    /**
     * Reads the child's combined output into a StringWriter until end of stream, so the child
     * cannot block on a full pipe; a read failure is stored in exception rather than thrown.
     */
    private static class StreamGobbler extends Thread {

        private static final int DEFAULT_BUFFER_SIZE = 4096;

        private final InputStream IS;
        private final StringWriter IO_WRITABLE;

        /**
         * Read by run() only after join(), which makes the write from the gobbler thread visible.
         */
        IOException exception;

        StreamGobbler(InputStream is, StringWriter ioWritable) {
            IS = is;
            IO_WRITABLE = ioWritable;
        }

        @Override
        public void run() {
            try {
                IOUtils.copy(IS, IO_WRITABLE, DEFAULT_BUFFER_SIZE);
            } catch (IOException e) {
                exception = e;
            }
        }

    }

    private final TapMetadata tapMetadata;
    private final Listener listener;

    private final File libFile;
    private final File alternateLibFile;
    private final File inputFile;
    private final File outputFile;

    /**
     * Volatile because cancel() is called from another thread while run() reads the flag on this
     * one.
     */
    private volatile boolean isCancelled = false;

    TapVideoProcessor(Context context, Uri inputUri, TapMetadata tapMetadata, Listener listener) {

        this.tapMetadata = tapMetadata;
        this.listener = listener;

        // The same API-level test is used again in makeProcessCommand, so the chosen library and
        // its argument set always match.
        String libName = useVersion2() ? LIBTAPVIDEO_2 : LIBTAPVIDEO;
        libFile = new File(context.getApplicationInfo().nativeLibraryDir, libName);

        alternateLibFile = new File(context.getApplicationInfo().dataDir + ALTERNATE_LIB_PATH, libName);
        inputFile = new File(inputUri.getPath());
        outputFile = new File(FileUtils.getCacheDir(context), PROCESSED_FILENAME);
    }

    @Override
    public void run() {

        // Sentinel meaning waitFor() never returned, so no exit code is attached to a failure
        // report.
        int exitCode = Integer.MIN_VALUE;
        Process process = null;
        StringWriter stringWriter = new StringWriter();
        File exeFile = getExecutableLib();

        try {
            // Merging stderr into stdout lets a single gobbler drain everything and keeps all
            // diagnostics in one string.
            process = new ProcessBuilder(makeProcessCommand(exeFile))
                    .redirectErrorStream(true)
                    .start();

            StreamGobbler streamGobbler = new StreamGobbler(process.getInputStream(), stringWriter);
            streamGobbler.start();
            // join() returns once the child closes its output; only then is waitFor() called for
            // the exit code.
            streamGobbler.join();

            if (streamGobbler.exception != null) {
                CrashlyticsWrapper.logException(streamGobbler.exception);
            }

            exitCode = process.waitFor();

            // A non-zero exit is turned into an IOException carrying the full output, so it takes
            // the same failure path as a launch error.
            if (exitCode != 0) {
                throw new IOException(stringWriter.toString());
            }

            logDetectedFormats(true, stringWriter.toString());
            finish(Uri.fromFile(outputFile));
        } catch (InterruptedException e) {
            if (!isCancelled) {
                if (exitCode != Integer.MIN_VALUE) {
                    CrashlyticsWrapper.setString(EXIT_CODE_KEY, Integer.toString(exitCode));
                }
                CrashlyticsWrapper.setString("os.arch", System.getProperty("os.arch"));
                CrashlyticsWrapper.logException(new InterruptedException(stringWriter.toString()));
            }
            logDetectedFormats(false, stringWriter.toString());
            finish(null);
        } catch (IOException e) {
            CrashlyticsWrapper.setString(PERMISSIONS_ERROR_KEY, Boolean.toString(isPermissionsError(e)));
            CrashlyticsWrapper.setString(FILE_EXECUTABLE_KEY, Boolean.toString(exeFile.canExecute()));
            // Reference comparison works because getExecutableLib returns one of the two field
            // objects itself.
            CrashlyticsWrapper.setString(FILE_WHICH_LIB_KEY, exeFile == libFile ? FILE_WHICH_LIB_ORIGINAL : FILE_WHICH_LIB_COPY);

            if (exitCode != Integer.MIN_VALUE) {
                CrashlyticsWrapper.setString(EXIT_CODE_KEY, Integer.toString(exitCode));
            }
            CrashlyticsWrapper.setString("os.arch", System.getProperty("os.arch"));
            CrashlyticsWrapper.logException(e);

            logDetectedFormats(false, stringWriter.toString());
            finish(null);
        } finally {
            // Kills the child if it is still running after an interrupt or error; after a normal
            // exit it has no effect on the result.
            if (process != null) {
                process.destroy();
            }
        }
    }

    public void cancel() {
        isCancelled = true;
    }

    /**
     * Order of preference: the original if it is executable, else an existing copy in the data dir
     * (reused without rechecking), else a new copy made now; if copying fails, the original is
     * returned so run() still attempts it.
     */
    private File getExecutableLib() {
        if (libFile.canExecute()) {
            FlurryAgent.logEvent(EVENT_FFMPEG_ORIG_USED);

            return libFile;
        }

        // The bundled library is not executable, so copy it into the app's data dir and mark the copy executable
        if (!alternateLibFile.exists()) {
            try {
                alternateLibFile.getParentFile().mkdirs();

                InputStream is = new FileInputStream(libFile);
                try {
                    OutputStream os = new FileOutputStream(alternateLibFile);
                    try {
                        IOUtils.copy(is, os, 1024);
                    } finally {
                        os.close();
                    }
                } finally {
                    is.close();
                }

                alternateLibFile.setExecutable(true);
                FlurryAgent.logEvent(EVENT_FFMPEG_COPY_SUCCEEDED);

                return alternateLibFile;
            } catch (IOException e) {
                CrashlyticsWrapper.logException(e);
                FlurryAgent.logEvent(EVENT_FFMPEG_COPY_FAILED);
                // Removes a partial copy so the exists() check above does not reuse a truncated
                // file on the next run.
                alternateLibFile.delete();

                return libFile;
            }
        }
        FlurryAgent.logEvent(EVENT_FFMPEG_COPY_USED);

        return alternateLibFile;
    }

    private List<String> makeProcessCommand(File libFile) throws IOException {
        String rotateFilter = null;
        // Any other value, including 0, leaves rotateFilter null, and joinSkipNull then drops it
        // from the filter chain.
        switch (tapMetadata.degreesToRotateBy) {
            case 90:
                rotateFilter = ROTATE_90;
                break;
            case 180:
                rotateFilter = ROTATE_180;
                break;
            case 270:
                rotateFilter = ROTATE_270;
                break;
        }

        // Output height is fixed at 168 and width follows the aspect ratio; for example,
        // aspectRatio 0.75 gives round(126.0) = 126, and previewPosition.x 0.25 gives cropLeft
        // (int) 42.0 = 42.
        int outputWidth = Math.round(168.0F * tapMetadata.aspectRatio);
        int cropLeft = (int) (168.0F * tapMetadata.previewPosition.x);
        int cropTop = (int) (168.0F * tapMetadata.previewPosition.y);
        // Locale.US keeps the digits ASCII whatever the device locale; with the numbers above and
        // y = 0 this yields "crop=168:168:42:0".
        String cropFilter = String.format(Locale.US, CROP, 168, 168, cropLeft, cropTop);

        List<String> cmds = new ArrayList<>();
        // getCanonicalPath can throw IOException, which run() treats as a failed encode.
        cmds.add(libFile.getCanonicalPath());
        cmds.add(OVERWRITE_FLAG);
        cmds.add(INPUT_FLAG);
        cmds.add(inputFile.getCanonicalPath());
        cmds.add(VIDEO_FILTERS_FLAG);

        if (useVersion2()) {
            String scale = String.format(Locale.US, SCALE_2, outputWidth, 168);
            // Scale comes first in this chain, for example
            // "scale=126:168,transpose=1,crop=168:168:42:0", or without the transpose part when
            // there is no rotation.
            cmds.add(joinSkipNull(scale, rotateFilter, cropFilter));
            // Clear the rotation metadata since the rotation is applied by the filters
            cmds.add(METADATA_FLAG_2);
            cmds.add(METADATA_2);
            cmds.add(HIDE_BANNER_FLAG_2);
            cmds.add(NO_STDIN_FLAG_2);
        } else {
            // Here the chain holds only the rotation and crop, and the output size is set
            // separately with the -s option below.
            cmds.add(joinSkipNull(rotateFilter, cropFilter));
            cmds.add(SCALE_FLAG);
            cmds.add(String.format(Locale.US, SCALE, outputWidth, 168));
        }

        // Common tail for both variants: libx264 with the baseline profile at CRF 18, audio
        // dropped, MP4 container, and the output path last.
        cmds.add(ENCODER_FLAG);
        cmds.add(ENCODER);
        cmds.add(PROFILE_FLAG);
        cmds.add(PROFILE);
        cmds.add(CRF_FLAG);
        cmds.add(CRF);
        cmds.add(NO_AUDIO);
        cmds.add(FORMAT_FLAG);
        cmds.add(FORMAT);
        cmds.add(outputFile.getCanonicalPath());

        return cmds;
    }

    /**
     * Posting to the main looper means the listener always runs on the UI thread, whichever thread
     * calls finish.
     */
    private void finish(final Uri outputUri) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onFinished(outputUri);
            }
        });
    }

    /**
     * API 16 (Jelly Bean) and above use libtapvideo2.so with the extra options; older devices use
     * libtapvideo.so.
     */
    private boolean useVersion2() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    /**
     * Joins the non-null arguments with commas, for example (null, "crop=...") gives "crop=...";
     * all nulls give an empty string.
     */
    private String joinSkipNull(String... strings) {
        StringBuilder sb = new StringBuilder();
        for (String string : strings) {
            if (string == null) {
                continue;
            }
            if (sb.length() != 0) {
                sb.append(",");
            }
            sb.append(string);
        }
        return sb.toString();
    }

    /**
     * Takes the first "Input #0, " line as the container and every "    Stream #" line before the
     * first "[libx264" line. It stores the container text before ", from" and, for each stream
     * line, the text up to and including the ")" of the first "), ". Keys are numbered "stream 0",
     * "stream 1" and so on only for lines that contain that suffix, and nothing is sent when no
     * line matched.
     */
    private void logDetectedFormats(boolean successful, String allOutput) {
        Map<String, String> logMap = new HashMap<>();

        String containerLine = null;
        List<String> streamLines = new ArrayList<>();

        for (String line : allOutput.split("\n")) {
            if (containerLine == null && line.startsWith(OUTPUT_PREFIX_CONTAINER)) {
                containerLine = line;
            } else if (line.startsWith(OUTPUT_PREFIX_STREAM)) {
                streamLines.add(line);
            } else if (line.startsWith(OUTPUT_PREFIX_X264)) {
                break;
            }
        }

        if (containerLine != null) {
            int index = containerLine.indexOf(OUTPUT_SUFFIX_CONTAINER);
            if (index != -1) {
                logMap.put(LOG_CONTAINER, containerLine.substring(0, index));
            }
        }

        int streamIndex = 0;
        for (String streamLine : streamLines) {
            int index = streamLine.indexOf(OUTPUT_SUFFIX_STREAM);
            if (index != -1) {
                logMap.put(String.format(LOG_STREAM_NUM, streamIndex++), streamLine.substring(0, index + 1));
            }
        }

        if (!logMap.isEmpty()) {
            FlurryAgent.logEvent(successful ? LOG_EVENT_SUCCESSFUL : LOG_EVENT_UNSUCCESSFUL, logMap);
        }
    }

    /**
     * Searches the whole printed stack trace, including causes, rather than only the message, for
     * "Permission denied".
     */
    private boolean isPermissionsError(Throwable throwable) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        throwable.printStackTrace(pw);
        return sw.toString().contains(PERMISSION_DENIED);
    }

}
