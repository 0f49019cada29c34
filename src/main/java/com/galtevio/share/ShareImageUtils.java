/*
 * Deletes files older than 48 hours from the shared_images folder in the app's external cache, on
 * a background thread. It runs at most once per ten minutes in a process, using a static
 * timestamp.
 */
package com.galtevio.share;

import android.content.Context;

import com.galtevio.utils.BackgroundThread;

import java.io.File;

public class ShareImageUtils {

    public static final String SHARED_FILE_CACHE_DIR = "shared_images";
    /**
     * 48 h = 172,800,000 ms, which still fits in an int.
     */
    private static final int CACHE_FILE_TTL = 48 * 60 * 60 * 1000;
    private static final int CACHE_CLEAN_INTERVAL = 10 * 60 * 1000;

    /**
     * Kept only in memory, so it is zero in each new process and the first call there passes the
     * interval check.
     */
    private static long cacheCleanedAt = 0L;

    public static void cleanImagesCache(final Context context) {
        final long currentTime = System.currentTimeMillis();
        final File cacheDir = context.getExternalCacheDir();
        // Neither early return updates the timestamp.
        if (currentTime - cacheCleanedAt < CACHE_CLEAN_INTERVAL || cacheDir == null) {
            return;
        }

        final File cache = new File(cacheDir, SHARED_FILE_CACHE_DIR);
        Runnable cleanCacheRunnable = new Runnable() {
            @Override
            public void run() {
                File[] files = cache.listFiles();
                if (files != null) {
                    for (File file : files) {
                        // Age is measured against the time of the call, not of the thread run; a
                        // file modified 49 hours earlier is deleted.
                        if (file.lastModified() + CACHE_FILE_TTL < currentTime) {
                            file.delete();
                        }
                    }
                }
            }
        };
        new BackgroundThread(cleanCacheRunnable, "Clean images cache").start();
        // Stamped when the task is started, not when it finishes.
        cacheCleanedAt = currentTime;
    }

}
