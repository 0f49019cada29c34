/*
 * Picks a cache directory: the external one when storage is mounted, otherwise the app's internal
 * cache directory.
 */
package com.galtevio.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class FileUtils {
    public static File getCacheDir(Context context) {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return context.getExternalCacheDir();
        } else {
            return context.getCacheDir();
        }
    }
}
