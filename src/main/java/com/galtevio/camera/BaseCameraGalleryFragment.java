/*
 * Runs a screen with three modes, decided by the draft and isLoadingDraft fields. updateVisibility
 * shows one container, checked in order: a spinner while a LoadDraftTask decodes a picked image,
 * then the camera preview and photo gallery when there is no draft, otherwise the CaptionView over
 * the image. A camera capture or a finished load feeds setDraft. Approving renders a composite
 * bitmap that a SaveTask writes to a cache JPEG, and its uri goes to the subclass through
 * onProducedImage. Starting a load or save task cancels the previous one of that kind,
 * forceCameraMode cancels both and clears the draft, and the draft and its uri survive in instance
 * state.
 */
package com.galtevio.camera;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.galtevio.R;
import com.galtevio.camera.CaptionView.Draft;
import com.galtevio.photogallery.AutoSizingGridLayoutManager;
import com.galtevio.photogallery.GridDividers;
import com.galtevio.photogallery.PhotoAdapter;
import com.galtevio.photogallery.PhotoThumbnailLoader;
import com.galtevio.photogallery.SquareThumbnailView;
import com.galtevio.utils.AsyncDataProvider;
import com.galtevio.utils.BitmapLruCache;
import com.galtevio.utils.CancelableAsyncTask;
import com.galtevio.utils.CrashlyticsWrapper;
import com.galtevio.utils.FileUtils;
import com.galtevio.utils.IOUtils;
import com.galtevio.utils.ImageUtils;
import com.galtevio.utils.ToastUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public abstract class BaseCameraGalleryFragment extends Fragment
        implements OrientationEvents.Listener, KeyboardAwareFrameLayout.Listener, HasCustomBackState {
    
    /**
     * Prefix for the approved composite's temp file; createTempFile adds a random part to make
     * each name unique.
     */
    private static final String COMPOSITE_FILENAME = "tmp_camera_image_composite";
    /**
     * Bundle keys are prefixed with the class name so they cannot collide with keys a subclass or
     * the framework puts in the same Bundle.
     */
    private static final String SAVED_DRAFT       = BaseCameraGalleryFragment.class.getName() + ".draft";
    private static final String SAVED_DRAFT_URI   = BaseCameraGalleryFragment.class.getName() + ".draft_uri";

    private KeyboardAwareFrameLayout keyboardLayout;
    private OrientationEvents orientationEvents;
    private PhotoAdapter galleryAdapter;
    private CameraView cameraPreview;
    private CaptionView captionView;

    /**
     * At most one load and one save run at once; each start method cancels the running task before
     * storing the new one.
     */
    private LoadDraftTask loadTask;
    private SaveTask saveOutputTask;
    /**
     * A non-null draft means caption mode, unless a load is also running.
     */
    private Draft draft;
    /**
     * Uri of the image behind the draft. It is null for a camera capture until setUri attaches
     * one, and it is compared by reference when a load finishes.
     */
    private Uri draftUri;

    private View captionContainer;
    private View captionApprove;
    private View loadingContainer;
    private View chooserContainer;
    private View gradient;
    /**
     * True while the composite save runs: the approve button is disabled, shown pressed, and its
     * taps are ignored.
     */
    private boolean hasApproved;
    /**
     * Takes priority over draft in the mode checks, so a load started from caption mode shows the
     * spinner.
     */
    private boolean isLoadingDraft = false;
    
    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        ViewGroup root = (ViewGroup)inflater.inflate( R.layout.fragment_camera_gallery, container, false );
        keyboardLayout = (KeyboardAwareFrameLayout)root.findViewById( R.id.keyboard_layout );
        keyboardLayout.setListener( this );
        
        chooserContainer = root.findViewById( R.id.chooser_container );
        
        cameraPreview = (CameraView)root.findViewById( R.id.camera_view );
        // A capture becomes a fresh empty Draft with a null uri, which switches the screen
        // straight to caption mode.
        cameraPreview.setListener( new CameraView.Listener() {
            
            @Override
            public void onCapturedImage( Bitmap bitmap ) {
                setDraft( new Draft(), bitmap, null );
            }
            
            @Override
            public void onCameraConnectionFailed() {
                ToastUtils.showLongTopToast( getActivity(), R.string.camera_gallery_connect_error );
            }
        } );
        
        RecyclerView gallery = (RecyclerView)root.findViewById( R.id.gallery );
        AutoSizingGridLayoutManager galleryManager = new AutoSizingGridLayoutManager( getActivity(), R.dimen.camera_tab_max_gallery_column );
        AsyncDataProvider<Integer, Bitmap> bitmapProvider = new AsyncDataProvider<Integer, Bitmap>(
            new PhotoThumbnailLoader( getActivity().getContentResolver() ),
            new BitmapLruCache<Integer>( 0.125 )
        );
        galleryAdapter = new PhotoAdapter<SquareThumbnailView>( bitmapProvider ) {

            @Override
            protected SquareThumbnailView createView( ViewGroup parent ) {
                return new SquareThumbnailView( parent.getContext() );
            }

            @Override
            protected void onItemClick( Uri uri ) {
                // Picking a gallery photo loads it with a new, empty draft, so the screen shows
                // the spinner until the decode finishes.
                loadUri( uri, new Draft() );
            }
        };
        gallery.setAdapter( galleryAdapter );
        gallery.setLayoutManager( galleryManager );
        gallery.addItemDecoration( new GridDividers(
            gallery.getPaddingLeft(), getResources().getColor( R.color.camera_background )
        ) );
        gallery.setHasFixedSize( true );
        
        loadingContainer = root.findViewById( R.id.loading );
        
        captionContainer = root.findViewById( R.id.caption_container );
        // Tapping the area around the caption drops the caption's focus.
        captionContainer.setOnClickListener( new View.OnClickListener() {
            public void onClick( View v ) { captionView.clearFocus(); }
        } );
        captionView = (CaptionView)root.findViewById( R.id.preview_caption );
        captionApprove = root.findViewById( R.id.preview_approve );
        // The first tap while the keyboard is up only drops the caption's focus. A later tap
        // approves, unless a save is already running.
        captionApprove.setOnClickListener( new View.OnClickListener() {
            public void onClick( View v ) {
                if ( keyboardLayout.isKeyboardVisible() )
                    captionView.clearFocus();
                else if ( !hasApproved )
                    approvePreview();
            }
        } );
        gradient = root.findViewById( R.id.gradient );
        orientationEvents = new OrientationEvents( getActivity(), this );

        // Restoration reaches the subclass only when at least one of draft and uri was saved, so a
        // fresh start leaves the fragment in camera mode.
        if ( savedInstanceState != null ) {
            Draft    savedDraft = savedInstanceState.getParcelable( SAVED_DRAFT );
            Uri savedDraftUri   = savedInstanceState.getParcelable( SAVED_DRAFT_URI );
            if ( savedDraft != null || savedDraftUri != null )
                onDraftRestored( savedDraft, savedDraftUri );
        }
        return root;
    }
    
    @Override
    public boolean onBackPressed() {
        // In loading or caption mode, Back returns to the camera and consumes the event. In camera
        // mode it returns false so the host handles Back.
        if ( !inCameraMode() ) {
            forceCameraMode();
            return true;
        }
        return false;
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The save task is not touched here; onPause, which runs earlier in teardown, cancels it.
        clearLoadTask();
    }

    public void onResume() {
        super.onResume();
        // The camera is re-enabled on every resume, but the gallery is refreshed only in camera
        // mode, the only mode that shows it.
        cameraPreview.enableCamera();
        updateVisibility();
        orientationEvents.start();
        if ( inCameraMode() )
            galleryAdapter.refreshData( getActivity().getContentResolver() );
    }

    public void onPause() {
        super.onPause();
        // Cancelling the save here also resets hasApproved, so after a pause the approve button is
        // enabled again.
        orientationEvents.stop();
        galleryAdapter.cancelRefresh();
        cameraPreview.disableCamera();
        clearSaveOutputTask();
    }
    
    @Override
    public void onConfigurationChanged( Configuration newConfig ) {
        super.onConfigurationChanged( newConfig );
        // Configuration changes reuse the orientation path so the button and gradient follow the
        // new rotation.
        onOrientationChanged();
    }
    
    @Override
    public void onSaveInstanceState( Bundle outState ) {
        super.onSaveInstanceState( outState );
        outState.putParcelable( SAVED_DRAFT, draft );
        outState.putParcelable( SAVED_DRAFT_URI, draftUri );
    }
    
    @Override
    public void onOrientationChanged() {
        if ( inCameraMode() )
            cameraPreview.onOrientationChanged();
        
        // The layout params are changed in place, which is why both views call requestLayout
        // below. For example, ROTATION_90 is not portrait, so the button sits centred on the right
        // edge and the gradient becomes a strip gradientSize wide running the full height.
        FrameLayout.LayoutParams          approveParams = (FrameLayout.LayoutParams)captionApprove.getLayoutParams();
        FrameLayout.LayoutParams          gradientParams = (FrameLayout.LayoutParams)gradient.getLayoutParams();
        int      gradientSize = getResources().getDimensionPixelSize( R.dimen.camera_tab_gradient );
        int     whichGradient;
        if ( portraitLayout() ) {
            approveParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
            gradientParams.gravity = Gravity.BOTTOM;
            gradientParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            gradientParams.height = gradientSize;
            whichGradient = R.drawable.camera_tab_gradient_down;
        } else {
            approveParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
            gradientParams.gravity = Gravity.RIGHT;
            gradientParams.width = gradientSize;
            gradientParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            whichGradient = R.drawable.camera_tab_gradient_right;
        }
        captionApprove.requestLayout();
        gradient.setBackgroundResource( whichGradient );
        gradient.requestLayout();
    }
    
    @Override
    public void onKeyboardChanged( boolean shown ) {
        // The button art changes while the keyboard is shown, to match the click handler, where
        // that tap only closes the keyboard.
        captionApprove.setBackgroundResource( shown ? R.drawable.btn_confirm_photo : R.drawable.btn_send_photo );
    }
    
    /**
     * Called from onCreateView when at least one of the two saved values is non-null; either one
     * may still be null.
     */
    protected abstract void onDraftRestored( Draft draft, Uri draftUri );
    /**
     * Called after the composite is saved. The caption is null when empty, and the uri points to
     * the cache JPEG.
     */
    protected abstract void onProducedImage( String caption, Uri uri );

    protected void loadUri( Uri uri, Draft draft ) {
        // draftUri is set before the task is built, and the task keeps the same reference, so the
        // identity check in LoadDraftTask.onPostExecute passes.
        draftUri = uri;
        startLoadTask( new LoadDraftTask( draftUri, draft ) );
    }
    
    protected void setUri( Uri uri ) {
        // Lets a subclass attach a file uri to a draft that was built from an in-memory bitmap.
        if ( !inCaptionMode() )
            throw new IllegalStateException( "Cannot set a uri when there is no active draft" );
        this.draftUri = uri;
    }
    
    /**
     * Enters caption mode. A null uri means the image exists only as the bitmap.
     */
    protected void setDraft( Draft draft, Bitmap bitmap, Uri uri ) {
        this.draft = draft;
        this.draftUri = uri;
        captionView.setDraft( draft, bitmap );
        updateVisibility();
    }
    
    protected void forceCameraMode() {
        // Both tasks are cancelled before draft and draftUri are cleared, so no late task result
        // sees the cleared state. The gallery is refreshed because camera mode shows it again.
        hasApproved = false;
        clearSaveOutputTask();
        clearLoadTask();
        captionView.reset();
        draft = null;
        draftUri = null;
        galleryAdapter.refreshData( getActivity().getContentResolver() );
        updateVisibility();
    }
    
    protected boolean inCameraMode() {
        // A running load counts as not-camera even when draft is null.
        return draft == null && !isLoadingDraft;
    }
    
    protected boolean inLoadingMode() {
        return isLoadingDraft;
    }
    
    protected boolean inCaptionMode() {
        return draft != null;
    }
    
    private boolean portraitLayout() {
        int rotation = getScreenRotation();
        // Rotations 0 and 180 count as portrait, and 90 and 270 count as landscape, based on the
        // display's current rotation.
        return rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180;
    }
    
    private int getScreenRotation() {
        return getActivity().getWindowManager().getDefaultDisplay().getRotation(); 
    }
    
    private void updateVisibility() {
        if ( inLoadingMode() ) {
            chooserContainer.setVisibility( View.GONE );
            loadingContainer.setVisibility( View.VISIBLE );
            captionContainer.setVisibility( View.GONE );
        } else if ( inCameraMode() ) {
            chooserContainer.setVisibility( View.VISIBLE );
            loadingContainer.setVisibility( View.GONE );
            captionContainer.setVisibility( View.GONE );
        } else {
            chooserContainer.setVisibility( View.GONE );
            loadingContainer.setVisibility( View.GONE );
            captionContainer.setVisibility( View.VISIBLE );
        }
        // The button state is refreshed on every call, so each mode change also restores the
        // button after a save ends.
        captionApprove.setEnabled( !hasApproved );
        captionApprove.setPressed( hasApproved );
    }
    
    private void approvePreview() {        
        // Caption and bitmap are captured on the main thread before the task starts, so the
        // background work only compresses and writes.
        final String caption = captionView.getCaption();
        final Bitmap bitmap = captionView.generateBitmap();
        startSaveOutputTask( new SaveTask( getActivity(), COMPOSITE_FILENAME, bitmap ) {
                                    
            @Override
            protected void onPostExecute( Uri uri ) {
                // The flag is cleared on both success and failure. A failure leaves the user in
                // caption mode to try again.
                hasApproved = false;
                if ( uri == null ) 
                    ToastUtils.showTopToast( getActivity(), R.string.generic_failure_try_again, Toast.LENGTH_SHORT );
                else
                    onProducedImage( TextUtils.isEmpty( caption ) ? null : caption, uri );
                updateVisibility();
                saveOutputTask = null;
            }
        } );
        // This must come after startSaveOutputTask, because clearSaveOutputTask inside it resets
        // hasApproved to false.
        hasApproved = true;
        updateVisibility();
    }

    private void startSaveOutputTask( SaveTask task ) {  
        clearSaveOutputTask();
        saveOutputTask = task;
        saveOutputTask.executeInParallel();
    }
    
    private void clearSaveOutputTask() {
        if ( saveOutputTask != null ) {
            saveOutputTask.cancel( true );
            saveOutputTask = null;
        }
        // The flag is reset even when no task exists, so callers can use this to re-enable the
        // approve button.
        hasApproved = false;
    }
    
    private void startLoadTask( LoadDraftTask task ) {  
        clearLoadTask();
        // The flag is set before updateVisibility, so the spinner appears right away.
        isLoadingDraft = true;
        loadTask = task;
        loadTask.executeInParallel();
        updateVisibility();
    }
    
    private void clearLoadTask() {
        // The flag is cleared even if no task is stored, which takes the mode checks out of
        // loading mode.
        isLoadingDraft = false;
        if ( loadTask != null ) {
            loadTask.cancel( true );
            loadTask = null;
        }
    }
    
    /**
     * Writes a bitmap to a uniquely named cache JPEG at quality 92 and returns its file uri, or
     * null on failure. Subclasses supply onPostExecute to handle the result.
     */
    protected static abstract class SaveTask extends CancelableAsyncTask<Void, Void, Uri> {
        
        final private String filename;
        final private Context context;
        final protected Bitmap bitmap;

        public SaveTask( Context context, String filename, Bitmap bitmap ) {
            this.context = context;
            this.filename = filename;
            this.bitmap = bitmap;
        }

        @Override
        protected Uri doInBackground( Void... args ) {
            try {
                // The file name ends in ".jpg" after the random part. Any IOException yields a null
                // uri, which callers treat as failure.
                File output = File.createTempFile( filename, ".jpg", FileUtils.getCacheDir( context ) );
                FileOutputStream out = new FileOutputStream( output );
                try {
                    // A false return from compress also yields null. The stream is closed in
                    // finally on every path.
                    if ( !bitmap.compress( Bitmap.CompressFormat.JPEG, 92, out ) )
                        return null;
                    return Uri.fromFile( output );
                } finally {
                    IOUtils.closeQuietly( out );
                }
            } catch ( IOException e ) {
                CrashlyticsWrapper.logException( e );
                return null;
            }
        }
    }
    
    /**
     * A non-static inner class, because its completion updates the fragment's draft, mode flag and
     * views.
     */
    private class LoadDraftTask extends CancelableAsyncTask<Void, Void, Bitmap> {
        
        final private Uri uri;
        final private Draft draft;
        
        public LoadDraftTask( Uri uri, Draft draft ) {
            this.uri = uri;
            this.draft = draft;
        }
        
        @Override
        protected Bitmap doInBackground( Void... args ) {
            try {
                // The image is rotated upright and scaled to fit within 1600 by 1200.
                return ImageUtils.getOrientedImageResizedToFit( uri, 1600, 1200 );
            } catch ( IOException e ) {
                CrashlyticsWrapper.logException( e );
            }
            return null;
        }
        
        @Override
        protected void onPostExecute( Bitmap bitmap ) {
            // The check compares Uri references, not contents. Every path that changes draftUri or
            // leaves loading goes through clearLoadTask, so a result for an old uri means a task
            // was not cancelled.
            if ( draftUri != uri )
                throw new IllegalStateException( "Must cancel load tasks appropriately" );
            isLoadingDraft = false;
            if ( bitmap != null ) 
                setDraft( draft, bitmap, uri );
            else {
                // The toast appears only while resumed, but the return to camera mode always
                // happens.
                if ( isResumed() )
                    ToastUtils.showLongTopToast( getActivity(), R.string.error_loading_photo );
                forceCameraMode();
            }
        }
    }
   
}
