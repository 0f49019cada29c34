package com.galtevio.camera;

import android.view.View;

/**
 * Abstraction of the camera preview.
 * Multiple different implementations offer different options
 * between {@link android.view.SurfaceView} and {@link android.view.TextureView}
 */
public interface CameraPreview {

    /**
     * Set the listener for preview readiness.
     * Required because Surface/Texture won't be created at the time of calling start()
     * @param listener Listener to receive connectivity events
     */
    void setListener(Listener listener);

    /**
     * Inform this preview that it should start up a preview for the given camera
     * @param camera The camera to preview
     */
    void start(CameraHandler camera);

    /**
     * Test if this is ready to create a preview
     * @return true if the underlying Surface/Texture is available
     */
    boolean isReady();

    /**
     * Inform this preview that it is no longer relevant and can discard the camera
     */
    void onStop();

    /**
     * Inform this preview that the device has been rotated and it should adjust
     * to keep the preview fitting
     */
    void onOrientationChanged();

    /**
     * Set the OnClickListener so visibility doesn't need to be checked for child types
     * during an invisibility or gone transition.
     * @param listener Listener to receive clicks on the preview
     */
    void setOnClickListener(View.OnClickListener listener);

    /**
     * Listener to be informed of Surface/Texture Connect/Disconnect events
     */
    public static interface Listener {
        /**
         * Called when the underlying Surface/Texture has been created and we can create a preview
         */
        void onReady();

        /**
         * Called when the underlying Surface/Texture has been destroyed and we should destroy
         * the preview
         */
        void onDisconnected();
    }
}
