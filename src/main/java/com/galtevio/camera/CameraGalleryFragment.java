/*
 * Forwards finished images to the host activity, which must implement OnProducedImage. A camera
 * capture enters caption mode at once with no uri. Meanwhile a SaveTask writes the raw capture to
 * a cache JPEG and attaches its uri with setUri; if that save fails, an error shows and the screen
 * returns to camera mode. On restore, a saved uri is reloaded with the saved or a new draft, and
 * with no uri the screen returns to camera mode.
 */
package com.galtevio.camera;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;

import com.galtevio.R;
import com.galtevio.camera.CaptionView.Draft;
import com.galtevio.utils.ToastUtils;

public class CameraGalleryFragment extends BaseCameraGalleryFragment {
    
    /**
     * Temp-file prefix for the raw capture. The composite the base class saves uses a separate
     * prefix.
     */
    private static final String CAPTURE_FILENAME = "tmp_camera_image_2";
    
    public static interface OnProducedImage {
        void onProducedImage( String caption, Uri uri );
    }
    
    /**
     * This is separate from the base class's composite save, so the two can run at the same time.
     */
    private SaveTask saveTask;
    private OnProducedImage onProducedImageHandler;
    
    @Override
    public void onAttach( Activity activity ) {
        super.onAttach( activity );
        // The cast fails at attach time if the host does not implement OnProducedImage.
        onProducedImageHandler = (OnProducedImage)activity;
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if ( saveTask != null ) {
            saveTask.cancel( true );
            saveTask = null;
        }
    }
    
    @Override
    public void onDetach() {
        super.onDetach();
        onProducedImageHandler = null;
    }
    
    @Override
    protected void setDraft( Draft draft, Bitmap bitmap, Uri uri ) {
        super.setDraft( draft, bitmap, uri );
        if ( uri == null )  // It was generated from camera
            saveBitmap( bitmap );
    }

    @Override
    protected void onDraftRestored( Draft draft, Uri draftUri ) {
        // A capture whose raw save had not finished has no uri and cannot be rebuilt, so it falls
        // back to camera mode.
        if ( draftUri != null ) 
            loadUri( draftUri, draft == null ? new Draft() : draft );
        else
            forceCameraMode();
    }
    
    @Override
    protected void onProducedImage( String caption, Uri uri ) {
        onProducedImageHandler.onProducedImage( caption, uri );
    }
    
    @Override
    protected void forceCameraMode() {
        super.forceCameraMode();
        // Cancels the raw capture save too, so its completion cannot call setUri, which throws
        // when there is no draft.
        if ( saveTask != null ) {
            saveTask.cancel( true );
            saveTask = null;
        }
    }
    
    private void saveBitmap( Bitmap bitmap ) {
        saveTask = new SaveTask( getActivity(), CAPTURE_FILENAME, bitmap ) {
            
            @Override
            protected void onPostExecute( Uri uri ) {              
                // Cleared first, so the forceCameraMode call below finds no task to cancel.
                saveTask = null;
                if ( uri != null )
                    setUri( uri );
                else {
                    ToastUtils.showLongTopToast( getActivity(), R.string.camera_capture_error );
                    forceCameraMode();
                }
            }
        };
        saveTask.executeInParallel();
    }

}
