/*
 * Shows a camera viewfinder that records a short video "tap" when clicked, and reports results to
 * its parent fragment, which the code casts to Listener. onResume attaches the pending-tap
 * listener and opens the camera through CameraWrapper, either at once or after the camera is
 * released elsewhere. When setup succeeds, a CameraSession is built and the viewfinder becomes
 * clickable. A click asks the parent, then starts recording with a fresh RecordingCanceler and
 * removes the click listener until SessionListener reports a cancel, an error or a new tap.
 * onPause cancels recording, drops the session and closes the camera.
 */
package com.galtevio.chat.tapcam;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Toast;

import com.galtevio.R;
import com.galtevio.utils.CrashlyticsWrapper;
import com.galtevio.utils.FileUtils;

import java.io.File;

public class TapCamFragment extends Fragment {

    /**
     * Name of the single output file that onCreate places in the app cache directory and hands to
     * every CameraSession.
     */
    private static final String FILENAME = "hellocam.tmp";

    /**
     * getParentFragment() is cast to this interface without a check, so the parent must implement
     * it; onStartRecording returning false vetoes a recording.
     */
    public static interface Listener {
        public boolean onStartRecording();

        public void onNewTap(Uri videoFile, TapMetadata metadata);

        public void onTapCamError(Throwable err);
    }

    public static TapCamFragment newInstance() {
        return new TapCamFragment();
    }

    /**
     * Set by SurfaceHolderCallback; the preview is attached immediately only when this is true,
     * otherwise surfaceChanged attaches it later.
     */
    private boolean surfaceExists = false;
    /**
     * Only decides whether onResume opens the camera; disable() does not close an open camera.
     */
    private boolean enabled = true;

    private SurfaceView viewfinder;
    private View shutterIndicator;
    private View disabledIndicator;

    private final SurfaceHolderCallback surfaceHolderCallback = new SurfaceHolderCallback();
    private final SessionListener sessionListener = new SessionListener();
    private final View.OnClickListener viewfinderClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Clicks are ignored while a pending tap exists, the same condition under which
            // disabledIndicator is shown.
            if (!pendingTaps.hasPendingTap()) {
                final boolean shouldRecord = ((Listener) getParentFragment()).onStartRecording();
                if (shouldRecord) {
                    recordingCanceler = new CameraWrapper.RecordingCanceler();
                    final boolean recordingStarted = cameraSession.startRecording(recordingCanceler,
                            viewfinder.getHolder());
                    if (recordingStarted) {
                        // Removing the listener blocks a second concurrent recording; each
                        // SessionListener outcome puts it back.
                        v.setOnClickListener(null);
                        startShutterAnimation();
                    }
                }
            }
        }

    };

    private CameraSession cameraSession;
    private File outputFile;

    /**
     * Non-null from a successful click until a SessionListener callback clears it.
     */
    private CameraWrapper.RecordingCanceler recordingCanceler;
    private PendingTapManager pendingTaps;

    private final PendingTapManager.Listener pendingTapListener = new PendingTapManager.Listener() {

        @Override
        public void onCurrentPendingTapSet() {
            disabledIndicator.setVisibility(View.VISIBLE);
        }

        @Override
        public void onCurrentPendingTapCompleted() {
            disabledIndicator.setVisibility(View.GONE);
        }

    };

    /**
     * A canceler that is canceled but not yet cleared by onRecordingCanceled counts as not busy.
     */
    public boolean isBusy() {
        return (recordingCanceler != null && !recordingCanceler.isCanceled())
                || pendingTaps.hasPendingTap();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate must run before onResume and isBusy, which dereference pendingTaps.
        outputFile = new File(FileUtils.getCacheDir(getActivity()), FILENAME);
        pendingTaps = PendingTapManager.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tapcam, container, false);
        viewfinder = (SurfaceView) view.findViewById(R.id.tapcam_viewfinder);
        viewfinder.getHolder().addCallback(surfaceHolderCallback);
        shutterIndicator = view.findViewById(R.id.shutter_indicator);
        disabledIndicator = view.findViewById(R.id.disabled_indicator);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        viewfinder.getHolder().removeCallback(surfaceHolderCallback);
        viewfinder = null;
        shutterIndicator = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        cancelRecording();
        // cancelRecording runs before cameraSession is nulled so it can still reach the session.
        viewfinder.setOnClickListener(null);
        cameraSession = null;
        CameraWrapper.close(null);
        // The listener is detached while paused, so onResume resyncs the indicator from
        // hasPendingTap to catch changes it missed.
        pendingTaps.setListener(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        disabledIndicator.setVisibility(pendingTaps.hasPendingTap() ? View.VISIBLE : View.GONE);
        pendingTaps.setListener(pendingTapListener);
        if (enabled) {
            reopenCamera();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (cameraSession != null) {
            if (surfaceExists) {
                //To update correct rotation
                cameraSession.updatePreview(viewfinder.getHolder());
            }
            // setViewfinderSize dereferences cameraSession, which the enclosing null check
            // guarantees.
            setViewfinderSize();
        }
    }

    private void reopenCamera() {
        if (CameraWrapper.canOpenCamera()) {
            openCamera();
        } else {
            // The camera is held elsewhere, so opening waits for its release; the isResumed check
            // skips opening if the fragment paused meanwhile.
            CameraWrapper.setCameraReleasedCallback(new CameraWrapper.CameraReleasedCallback() {

                @Override
                public void onCameraReleased() {
                    if (isResumed()) {
                        openCamera();
                    }
                }

            });
        }
    }

    private void openCamera() {
        // The dimension is converted to pixels and truncated to int for the minimum preview size.
        final int minPreviewSize = (int) getResources().getDimension(R.dimen.tapcam_preview_size);
        CameraWrapper.getInstance().open(minPreviewSize, new CameraWrapper.SetupCallback() {

            @Override
            public void onCameraSetupSuccess(CameraSize previewSize) {
                // Setup can finish after onPause; ignoring it then leaves cameraSession null and
                // the viewfinder unclickable.
                if (isResumed()) {
                    cameraSession = new CameraSession(sessionListener, previewSize, outputFile);
                    if (surfaceExists) {
                        cameraSession.updatePreview(viewfinder.getHolder());
                    }
                    viewfinder.setOnClickListener(viewfinderClickListener);
                    setViewfinderSize();
                }
            }

            @Override
            public void onCameraSetupError(Exception error) {
                // Errors are logged even when not resumed; only the parent notification depends on
                // isResumed.
                CrashlyticsWrapper.logException(error);
                if (isResumed()) {
                    ((Listener) TapCamFragment.this.getParentFragment()).onTapCamError(error);
                }
            }

        });
    }

    /**
     * Cancels the canceler first, then the session; recordingCanceler stays set until
     * onRecordingCanceled clears it.
     */
    public void cancelRecording() {
        if (recordingCanceler != null) {
            recordingCanceler.cancel();
            if (cameraSession != null) {
                cameraSession.cancelRecording();
            }
        }
    }

    public void enable() {
        enabled = true;
        // openCamera's success callback still checks isResumed, so enabling while paused opens no
        // session.
        reopenCamera();
    }

    public void disable() {
        enabled = false;
    }

    private void setViewfinderSize() {
        final Resources r = getResources();

        final float previewSize = r.getDimension(R.dimen.tapcam_preview_size);
        final float previewContainerWidth = r.getDimension(R.dimen.composer_cell_width);
        final float previewContainerHeight = r.getDimension(R.dimen.composer_cell_height);

        final CameraSize realCameraPreviewSize = cameraSession.getCorrectlyOrientedPreviewSize();
        // Orientation-independent ratio: a 640x480 or 480x640 preview both give 1.333.
        final float aspectRatio = (float) Math.max(realCameraPreviewSize.width, realCameraPreviewSize.height)
                / Math.min(realCameraPreviewSize.width, realCameraPreviewSize.height);

        final int smaller = (int) previewSize;
        final int larger = (int) (previewSize * aspectRatio);

        final ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) viewfinder.getLayoutParams();
        // With preview size 100 and a 120x100 container, portrait 480x640 gives 100x133 with left
        // margin (120-100)/2 = 10.
        if (realCameraPreviewSize.width < realCameraPreviewSize.height) {
            lp.width = smaller;
            lp.height = larger;
            lp.leftMargin = (int) ((previewContainerWidth - smaller) / 2);
            lp.topMargin = 0;
        } else {
            lp.width = larger;
            lp.height = smaller;
            // Landscape 640x480 gives 133x100; 120-133 is negative, so the margin clamps to 0 and
            // the view overflows to the right.
            lp.leftMargin = (int) (Math.max(previewContainerWidth - larger, 0) / 2);
            lp.topMargin = (int) ((previewContainerHeight - smaller) / 2);
        }

        //This is the fraction of the viewfinder's centered square bitmap 
        float x = ((Math.min(lp.width, previewContainerWidth) - previewSize) / 2) / previewSize;
        float y = ((Math.min(lp.height, previewContainerHeight) - previewSize) / 2) / previewSize;
        // For the landscape example x = ((min(133,120)-100)/2)/100 = 0.1 and y = 0; the portrait
        // example gives x = 0 and y = 0.
        cameraSession.setPreviewPosition(x, y);
        viewfinder.setLayoutParams(lp);
    }

    private void startShutterAnimation() {
        // Clearing first restarts the fade on each new recording instead of continuing an old one.
        shutterIndicator.clearAnimation();
        final Animation a = new AlphaAnimation(1f, 0f);
        a.setDuration(1000);
        a.setFillAfter(true);
        a.setInterpolator(new AccelerateInterpolator());
        shutterIndicator.startAnimation(a);
        // The view is made VISIBLE but fades from opaque to transparent over 1000 ms, and
        // setFillAfter keeps it transparent afterwards.
        shutterIndicator.setVisibility(View.VISIBLE);
    }

    private class SurfaceHolderCallback implements SurfaceHolder.Callback {

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            // Re-attaches the preview on every size or format change, once a session exists.
            if (cameraSession != null) {
                cameraSession.updatePreview(viewfinder.getHolder());
            }
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            surfaceExists = true;
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            surfaceExists = false;
        }

    }

    private class SessionListener implements CameraSession.Listener {

        @Override
        public int getRotation() {
            // Converts the display's Surface rotation constant to degrees; an unrecognised value
            // stays 0.
            final int rotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();
            int degrees = 0;
            switch (rotation) {
                case Surface.ROTATION_0:
                    degrees = 0;
                    break;
                case Surface.ROTATION_90:
                    degrees = 90;
                    break;
                case Surface.ROTATION_180:
                    degrees = 180;
                    break;
                case Surface.ROTATION_270:
                    degrees = 270;
                    break;
            }
            return degrees;
        }

        @Override
        public void onCameraConfigurationError(Throwable err) {
            if (isResumed()) {
                ((Listener) getParentFragment()).onTapCamError(err);
            }
        }

        @Override
        public void onRecordingCanceled() {
            // Clearing the canceler makes isBusy false; the preview and click listener are
            // restored only when resumed, and otherwise onResume restores them through openCamera.
            recordingCanceler = null;
            if (isResumed()) {
                cameraSession.updatePreview(viewfinder.getHolder());
                viewfinder.setOnClickListener(viewfinderClickListener);
            }
        }

        @Override
        public void onRecordingError(Throwable e) {
            recordingCanceler = null;
            if (isResumed()) {
                Toast.makeText(getActivity(), R.string.camera_capture_error, Toast.LENGTH_SHORT).show();
                cameraSession.updatePreview(viewfinder.getHolder());
                viewfinder.setOnClickListener(viewfinderClickListener);
            }
        }

        @Override
        public void onNewTap(Uri videoFile, TapMetadata metadata) {
            // The parent is notified and the click listener restored whether or not the fragment
            // is resumed.
            recordingCanceler = null;
            ((Listener) getParentFragment()).onNewTap(videoFile, metadata);
            viewfinder.setOnClickListener(viewfinderClickListener);
        }

    }

}
