package com.galtevio.camera;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.nio.file.Files;

/**
 * Robolectric's camera hands an empty picture to takePicture's callback; this one hands the JPEG a
 * device would have taken: a 1280x960 picture made with ffmpeg.
 */
@Implements(Camera.class)
public class ShadowPictureCamera extends ShadowCamera {

    @RealObject
    private Camera camera;

    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        try {
            File file = File.createTempFile("picture", ".jpg");
            Process ffmpeg = new ProcessBuilder("/usr/bin/ffmpeg", "-y", "-v", "error", "-f", "lavfi",
                    "-i", "testsrc=size=1280x960", "-frames:v", "1", file.getPath()).inheritIO().start();
            if (ffmpeg.waitFor() != 0) {
                throw new IllegalStateException("ffmpeg made no picture");
            }
            jpeg.onPictureTaken(Files.readAllBytes(file.toPath()), camera);
            file.delete();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
