/*
 * A camera tab that keeps the capture in progress (its draft, Uri, in-memory bitmap and pending
 * save task) in static fields so that it survives the fragment being recreated. When a draft
 * arrives as a bitmap without a Uri, the bitmap is saved to a temporary file in the background. On
 * success the Uri replaces the bitmap; on failure the draft is dropped and the current instance
 * shows an error and returns to camera mode. A finished image opens the confirmation screen, and a
 * successful result shows a toast and resets to camera mode, which clears all the static state and
 * cancels any pending save.
 */
package com.galtevio.camera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galtevio.R;
import com.galtevio.photoconfirmation.SelectableConfirmPhotoActivity;
import com.galtevio.utils.ToastUtils;
import com.galtevio.utils.TransitionUtils;

public class CameraTabFragment extends BaseCameraGalleryFragment {

    private static final String CAPTURE_FILENAME = "tmp_camera_image";
    private static final int REQUEST_SEND_PHOTO = 200;

    private static Uri draftUri;
    private static CaptionView.Draft draft;
    private static SaveTask saveCapturedTask;
    private static Bitmap capturedImage;
    private static CameraTabFragment currentFragment;

    public static CameraTabFragment newInstance() {
        return new CameraTabFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // This is recorded as the live instance so that the static save task can reach a recreated
        // fragment.
        currentFragment = this;
        if (draft != null && inCameraMode()) {
            onDraftRestored(draft, draftUri);
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        // The field is cleared only if it still points here, so a newer instance that has already
        // registered is not unset.
        if (currentFragment == this) {
            currentFragment = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SEND_PHOTO && resultCode == Activity.RESULT_OK) {
            ToastUtils.showLongTopToast(getActivity(), R.string.camera_tab_photo_sent);
            forceCameraMode();
        }
    }

    @Override
    protected void setDraft(CaptionView.Draft d, Bitmap bitmap, Uri uri) {
        super.setDraft(d, bitmap, uri);
        draft = d;
        draftUri = uri;
        // A null Uri means the image exists only in memory; a non-null Uri is already saved, so no
        // save is started.
        if (uri == null) {
            saveBitmap(bitmap);
        }
    }

    @Override
    protected void onDraftRestored(CaptionView.Draft restoredDraft, Uri restoredUri) {
        // The static values win over the restored ones because they are kept for as long as the
        // process lives.
        CaptionView.Draft actualDraft = draft != null ? draft : restoredDraft;
        Uri actualUri = draftUri != null ? draftUri : restoredUri;

        // An in-memory bitmap is checked first, and re-entering setDraft with it reaches
        // saveBitmap, which waits on the task already running. Next comes a saved Uri, with an
        // empty Draft if none was restored. Otherwise the fragment resets.
        if (capturedImage != null) {
            setDraft(actualDraft, capturedImage, null);
        } else if (actualUri != null) {
            if (actualDraft == null) {
                actualDraft = new CaptionView.Draft();
            }
            loadUri(actualUri, actualDraft);
        } else {
            forceCameraMode();
        }
    }

    @Override
    protected void onProducedImage(String caption, Uri uri) {
        Intent intent = SelectableConfirmPhotoActivity.newPhotoIntent(getActivity(), uri, caption);
        // Starting for a result routes the confirmation result to onActivityResult under
        // REQUEST_SEND_PHOTO.
        startActivityForResult(intent, REQUEST_SEND_PHOTO);
        TransitionUtils.setEnterTransition(getActivity());
    }

    @Override
    protected void forceCameraMode() {
        super.forceCameraMode();
        draft = null;
        draftUri = null;
        capturedImage = null;
        if (saveCapturedTask != null) {
            // Cancelling matters because draft was nulled above, and onPostExecute throws if draft
            // no longer matches the one captured for the task.
            saveCapturedTask.cancel(true);
            saveCapturedTask = null;
        }
    }

    private void saveBitmap(Bitmap bitmap) {
        if (saveCapturedTask != null) {
            // The same bitmap means a restore of the save already in flight; a different bitmap
            // means a second capture while the first is still saving.
            if (saveCapturedTask.bitmap == bitmap) {
                // No need to run the same save task twice
                // Just wait for the appropriate result
            } else {
                throw new IllegalStateException("Should not be able to take a picture while saving a capture");
            }
        } else {
            capturedImage = bitmap;
            // This is a snapshot of the draft the save belongs to, which onPostExecute compares
            // against.
            final CaptionView.Draft capturedDraft = draft;
            saveCapturedTask = new SaveTask(getActivity(), CAPTURE_FILENAME, capturedImage) {
                @Override
                protected void onPostExecute(Uri uri) {
                    if (CameraTabFragment.draft != capturedDraft) {
                        throw new IllegalStateException("Static save task must be cancelled appropriately");
                    }
                    // The bitmap and task are cleared whether or not the save succeeded.
                    CameraTabFragment.capturedImage = null;
                    CameraTabFragment.saveCapturedTask = null;
                    if (uri != null) {
                        // Later restores load the image from this Uri.
                        CameraTabFragment.draftUri = uri;
                    } else {
                        CameraTabFragment.draft = null;
                        // The fragment that started the task may have been recreated by now, so the
                        // current one is used, and the toast and reset need an activity.
                        CameraTabFragment fragment = CameraTabFragment.currentFragment;
                        if (fragment != null && fragment.getActivity() != null) {
                            ToastUtils.showLongTopToast(fragment.getActivity(), R.string.camera_capture_error);
                            fragment.forceCameraMode();
                        }
                    }
                }
            };
            saveCapturedTask.executeInParallel();
        }
    }
}
