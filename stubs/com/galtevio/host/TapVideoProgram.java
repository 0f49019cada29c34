package com.galtevio.host;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Stands in for the encoder program that the app ships in its native library folder as
 * libtapvideo.so and libtapvideo2.so (run by chat.tapcam.TapVideoProcessor), which the repository
 * does not hold: it links the host's ffmpeg (Debian's /usr/bin/ffmpeg) there under both names.
 * Robolectric gives the app no native library folder, so one is made beside its data folder, as
 * Android keeps it outside the data folder. The start and the tests call install once the
 * application exists.
 */
public class TapVideoProgram {

    private static final String FFMPEG = "/usr/bin/ffmpeg";
    private static final String[] NAMES = { "libtapvideo.so", "libtapvideo2.so" };

    public static void install(Context context) throws IOException {
        ApplicationInfo info = context.getApplicationInfo();
        if (info.nativeLibraryDir == null) {
            info.nativeLibraryDir = new File(new File(info.dataDir).getParentFile(), info.packageName + "-lib").getPath();
        }
        File dir = new File(info.nativeLibraryDir);
        dir.mkdirs();
        for (String name : NAMES) {
            Path link = new File(dir, name).toPath();
            Files.deleteIfExists(link);
            Files.createSymbolicLink(link, Paths.get(FFMPEG));
        }
    }
}
