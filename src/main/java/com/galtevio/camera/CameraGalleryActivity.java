/*
 * Hosts the camera and gallery fragment and turns its finished image into a message for the phone
 * numbers given to newIntent. With exactly one number and a non-null install id, the image goes to
 * a confirmation screen whose result is passed on. Otherwise the image is sent here as MMS to
 * every number and the activity finishes at once. Either way the caller gets a thread id and a
 * show-placeholder flag as RESULT_OK extras. Back presses go to the fragment first.
 */
package com.galtevio.camera;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.galtevio.BaseFragmentActivity;
import com.galtevio.CurrentInstall;
import com.galtevio.R;
import com.galtevio.mmssms.MMSSMSUtils;
import com.galtevio.mmssms.Messaging;
import com.galtevio.photoconfirmation.SelectableConfirmPhotoActivity;
import com.galtevio.utils.TransitionUtils;

public class CameraGalleryActivity extends BaseFragmentActivity implements CameraGalleryFragment.OnProducedImage {
    
    /**
     * Marks the confirmation screen's result in onActivityResult.
     */
    private static final int REQUEST_CODE = 100;

    private static final String PREFIX = CameraGalleryActivity.class.getPackage().getName();
    /**
     * Kept private, so newIntent is the only way to pass the recipient list.
     */
    private static final String  EXTRA_PHONE_NUMBERS = PREFIX + ".extra_phone_numbers";
    
    public static final String EXTRA_THREAD_ID = PREFIX + ".thread_id";
    public static final String EXTRA_SHOW_PLACEHOLDER = PREFIX + ".show_placeholder";

    public static Intent newIntent( Context context, String[] preselectPhoneNumbers ) {
        Intent result = new Intent( context, CameraGalleryActivity.class );
        result.putExtra( EXTRA_PHONE_NUMBERS, preselectPhoneNumbers );
        return result;
    }
    
    private HasCustomBackState backPressable;
    
    @Override
    public void onProducedImage( String caption, Uri uri ) {
        String[] phoneNumbers = getIntent().getStringArrayExtra( EXTRA_PHONE_NUMBERS );
        // For example, {"n1"} with an install id opens confirmation for n1, while {"n1", "n2"}
        // sends one MMS to both.
        if ( phoneNumbers.length == 1 && CurrentInstall.getInstallId( this ) != null ) {
            Intent confirmPhoto = SelectableConfirmPhotoActivity.newPhotoIntent( this, uri, phoneNumbers[0], caption );
            startActivityForResult( confirmPhoto, REQUEST_CODE );
            TransitionUtils.setEnterTransition( this );
        } else {
            Messaging.sendMmsImage( this, uri, caption, phoneNumbers );
            Intent result = new Intent();
            // The thread id is looked up for the recipients, or created, so the caller can open
            // that conversation.
            long threadId = MMSSMSUtils.getOrCreateThreadId( phoneNumbers );
            result.putExtra( EXTRA_THREAD_ID, threadId );
            result.putExtra( EXTRA_SHOW_PLACEHOLDER, true );
            setResult( RESULT_OK, result );
            finish();
            TransitionUtils.setEnterTransition( this );
        }
    }
    
    @Override
    public void onBackPressed() {
        // The fragment returns false only in camera mode. Only then does the activity close, with
        // the exit transition.
        if ( !backPressable.onBackPressed() ) {
            super.onBackPressed();
            TransitionUtils.setExitTransition( this );
        }
    }
    
    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_camera_gallery );
        // The fragment declared in the layout must implement HasCustomBackState, or this cast
        // fails.
        backPressable = (HasCustomBackState) getSupportFragmentManager().findFragmentById( R.id.camera_gallery_fragment );
    }
    
    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
        super.onActivityResult( requestCode, resultCode, data );
        // Other outcomes, including cancel, keep this activity open. Missing extras default to
        // thread id 0 and placeholder true.
        if ( requestCode == REQUEST_CODE && resultCode == RESULT_OK ) {
            Intent result = new Intent();
            result.putExtra( EXTRA_THREAD_ID, data.getLongExtra(
                SelectableConfirmPhotoActivity.EXTRA_THREAD_ID, 0
            ) );
            result.putExtra( EXTRA_SHOW_PLACEHOLDER, data.getBooleanExtra(
                SelectableConfirmPhotoActivity.EXTRA_SHOW_PLACEHOLDER, true
            ) );
            setResult( RESULT_OK, result );
            finish();
        }
    }
}
