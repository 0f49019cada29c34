/*
 * Persists the flash mode and camera index in a private SharedPreferences file so that a
 * CameraHandler can be recreated in its last state. The index is stored and read only where
 * CameraHandler.newCameraApi allows indexed cameras; otherwise it reads as 0. Flash defaults to
 * off.
 */
package com.galtevio.camera;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;

class CameraPreferences {

    private static final String FLASH_STATE = "flashState";
    private static final String CAMERA_INDEX = "cameraIndex";

    private final SharedPreferences prefs;

    CameraPreferences(Context context) {
        prefs = context.getSharedPreferences("camera", Context.MODE_PRIVATE);
    }

    String getFlashState() {
        return prefs.getString(FLASH_STATE, Camera.Parameters.FLASH_MODE_OFF);
    }

    int getCameraIndex() {
        return deviceSupportsCameraIndex() ? prefs.getInt(CAMERA_INDEX, 0) : 0;
    }

    void saveCurrentState(CameraHandler camera) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(FLASH_STATE, camera.getFlash());
        if (deviceSupportsCameraIndex()) {
            editor.putInt(CAMERA_INDEX, camera.getCameraIndex());
        }
        // apply writes to disk asynchronously.
        editor.apply();
    }

    private boolean deviceSupportsCameraIndex() {
        return CameraHandler.newCameraApi();
    }
}
