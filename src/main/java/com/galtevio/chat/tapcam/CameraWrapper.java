package com.galtevio.chat.tapcam;

import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.SurfaceHolder;

import com.galtevio.utils.CrashlyticsWrapper;

import java.io.File;
import java.io.IOException;

/**
 * A wrapper class around the android {@link Camera} interface that simplifies the following:
 * <ul>
 * <li>Opening the camera</li>
 * <li>Sizing the preview</li>
 * <li>Initializing the suppied preview's {@link SurfaceHolder}</li>
 * <li>Recording up to 1 second of video and saving to the specified {@link File}</li>
 * <li>Cancelling a recording before reaching 1 second</li>
 * <li>Closing the camera</li>
 * </ul>
 * 
 */
public class CameraWrapper {
	
	/**
	 * The static flags outlive each instance, so a new wrapper created after close() cannot open
	 * the camera while the previous one is still releasing it.
	 */
	private static CameraWrapper cameraWrapper = null;
	private static boolean openingCamera = false;
	private static boolean releasingCamera = false;
	private static CameraReleasedCallback cameraReleasedCallback = null;
	
	/**
	 * A new wrapper is created after close() sets the reference to null, because a released
	 * wrapper's camera thread has quit and cannot be reused.
	 */
	public static CameraWrapper getInstance() {
		if (cameraWrapper == null) {
			cameraWrapper = new CameraWrapper();
		}
		return cameraWrapper;
	}
	
	/**
	 * Returns false while an open or a release is in progress. Both flags are cleared only in
	 * main-thread posts.
	 */
	static boolean canOpenCamera() { 
		return !openingCamera && !releasingCamera;
	}
	
	/**
	 * If a recording is in progress, it is stopped first, and the camera is released only after
	 * the stop has been reported. With no wrapper, the callback runs at once on the calling
	 * thread.
	 */
	public static void close(CameraReleasedCallback callback) {
		if (cameraWrapper != null) {
			if (cameraWrapper.canRelease()) {
				cameraWrapper.release(callback);
				cameraWrapper = null;
			} else {
				cameraWrapper.stopRecording(new StopRecordingCallback() {
					@Override
					public void onStopRecording(boolean recordedVideoSuccessfully) {
						// An earlier close may have released the wrapper meanwhile.
						close(callback);
					}
				});
			}
		} else {
			if (callback != null) {
				callback.onCameraReleased();
			}
		}
	}
	
	static void setCameraReleasedCallback(CameraReleasedCallback callback) {
		cameraReleasedCallback = callback;
	}
	
	public interface CameraReleasedCallback {
		void onCameraReleased();
	}
	
	/**
	 * The 4:3 target aspect ratio for the camera preview and video capture
	 */
	private static final float CAMERA_TARGET_ASPECT_RATIO = 4f / 3f;

	/**
	 * The Camera object refers to the camera hardware. This provides the
	 * Camera.open() and Camera.release() methods to gain and release control of
	 * the camera for this application.
	 */
	private Camera camera;

	/**
	 * {@link #on} is true once the camera has been opened and configured
	 */
	private boolean on = false;

	/**
	 * {@link #previewRunning} keeps track of preview state
	 */
	private boolean previewRunning = false;

	/**
	 * {@link #recordingVideo} keeps track of recording state
	 */
	private boolean recordingVideo = false;
	
	/**
	 * The actual size of video capture
	 */
	private CameraSize videoSize;

	/**
	 * The {@link MediaRecorder} that will be used to encode recorded video
	 */
	private MediaRecorder mediaRecorder;
	
	/**
	 * Callbacks and state-flag changes are posted here. Camera and recorder calls run on
	 * cameraHandler, one at a time and in posting order.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	
	private final Handler cameraHandler;
	
	private final HandlerThread cameraHandlerThread = new HandlerThread(CameraWrapper.class.getSimpleName());

	/**
	 * Starts the background thread on which all camera operations are run
	 */
	private CameraWrapper() {
		cameraHandlerThread.start();
		cameraHandler = new Handler(cameraHandlerThread.getLooper());
	}

	/**
	 * Opens the camera if it isn't opening, hasn't already been opened,
	 * and isn't closing; otherwise reconfigures the already opened camera
	 * 
	 * @param minPreviewSize 
	 * 					The minimum size used to determine the optimal preview size
	 * @param setupCallback
	 * 					Callback to execute once the {@link Camera} is opened and configuration is complete
	 */
	void open(final int minPreviewSize, final SetupCallback setupCallback) {
		// A call made during an open or a release is dropped, and setupCallback is never called.
		if (openingCamera || releasingCamera) {
			return;
		}
		
		// If the camera is already on, only setupCamera runs again. Its success callback fires
		// only while openingCamera is set, so a reconfigure never calls onCameraSetupSuccess.
		if (!on) {
			/*
			 * Set the flag ensuring CameraWrapper will not be opening again. One should
			 * use callbacks to chain CameraWrapper public methods. This allows the
			 * features the developer is executing to be handled independently.
			 */
			openingCamera = true;
			
			// no-lag camera open
			cameraHandler.post(new Runnable() {
				@Override
				public void run() {
					try {
						// Camera.open() can block, so it runs on the camera thread rather than the
						// main thread.
						camera = Camera.open();
					} catch (final Exception e) {
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								// Clearing the flag lets a later open() retry after a failure.
								openingCamera = false;
								setupCallback.onCameraSetupError(e);
							}
						});
						return;
					}
	
					camera.setErrorCallback(new Camera.ErrorCallback() {
						@Override
						public void onError(int error, Camera camera) {
							CrashlyticsWrapper.setString("camera_error_callback", String.valueOf(error));
						}
					});
	
					setupCamera(minPreviewSize, setupCallback);
				}
			});
		} else {
			cameraHandler.post(new Runnable() {
				@Override
				public void run() {
					setupCamera(minPreviewSize, setupCallback);
				}
			});
		}
	}

	/**
	 * Attempts to initialize the camera preview to the given
	 * {@link SurfaceHolder}
	 * 
	 * @param holder
	 *            the {@link SurfaceHolder} used to initialize the preview
	 */
	void updatePreview(final SurfaceHolder holder, final int degreesToRotateBy, final UpdatePreviewCallback callback) {
		// Ignored while recording or before the open has finished, and the callback is not called
		// in that case.
		if (!recordingVideo && on) {
			// Cleared at once so that startRecording refuses until the new preview is confirmed as
			// running.
			previewRunning = false;
			cameraHandler.post(new Runnable() {
				@Override
				public void run() {
					// The preview is stopped so the orientation and the surface can be changed
					// before it restarts.
					camera.stopPreview();
					camera.setDisplayOrientation(degreesToRotateBy);
					
					try {
						camera.setPreviewDisplay(holder);
					} catch (final IOException e) {
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								callback.onCameraUpdateConfigurationError(e);
							}
						});
						return;
					}
					try {
						camera.startPreview();
					} catch (final Exception e) {
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								callback.onCameraUpdateConfigurationError(e);
							}
						});
						return;
					}
					// previewRunning becomes true only after startPreview succeeds. On either
					// error it stays false.
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							previewRunning = true;
						}
					});
				}
			});
			
		}
	}

	/**
	 * Starts recording if the camera is on, the preview is running and no
	 * recording is in progress
	 * 
	 * @param holder
	 *            the {@link SurfaceHolder} which sets the MediaRecorder's
	 *            preview
	 * @param orientation
	 *            sets the captured video orientation
	 */
	boolean startRecording(final SurfaceHolder holder, final int orientation, final File tempRawVideo, final RecordingCallback callback, final RecordingCanceler recordingCanceler) {
		// Returns false and posts nothing if a precondition fails. recordingVideo is set
		// synchronously so a second call is refused before the camera thread runs.
		if (!recordingVideo && on && previewRunning) {
			recordingVideo = true;
			cameraHandler.post(new Runnable() {
				@Override
				public void run() {
					// The camera must be unlocked before MediaRecorder can use it.
					// resetMediaRecorderAndReconnectCamera locks it again.
					camera.unlock();

					CamcorderProfile camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);

					mediaRecorder = new MediaRecorder();

					// Step 1: Set callbacks
					mediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
						@Override
						public void onInfo(final MediaRecorder mediaRecorder, final int what, final int extra) {
							// Fires when the 1000 ms limit is reached. After release() clears on,
							// the event is ignored.
							if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED && on) {
								stopMediaRecorder(new StopRecordingCallback() {
									@Override
									public void onStopRecording(boolean recordedVideoSuccessfully) {
										// A cancel takes priority over success. If the stop failed
										// and nothing was canceled, no callback is made.
										if (recordingCanceler.isCanceled()) {
											callback.onRecordingCanceled();
										} else if (recordedVideoSuccessfully) {
											callback.onRecordingSuccess(videoSize);
										}
									}
								});
							}
						}
					});

					// MediaRecorder requires this order: the source before the output format, the
					// format before the size and encoder, and everything before prepare().
					mediaRecorder.setOrientationHint(orientation);

					mediaRecorder.setCamera(camera);
					// Step 2: Set sources
					mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

					// Step 3: Set a CamcorderProfile
					mediaRecorder.setOutputFormat(camcorderProfile.fileFormat);
					mediaRecorder.setVideoFrameRate(camcorderProfile.videoFrameRate);
					// Uses the size chosen in setupCamera rather than the profile's own size.
					mediaRecorder.setVideoSize(videoSize.width, videoSize.height);
					mediaRecorder.setVideoEncodingBitRate(camcorderProfile.videoBitRate);
					mediaRecorder.setVideoEncoder(camcorderProfile.videoCodec);

					// Step 4: Set the max duration
					mediaRecorder.setMaxDuration(1000);
					
					// Step 5: Set the output file
					mediaRecorder.setOutputFile(tempRawVideo.getAbsolutePath());

					// Step 6: Set the preview output
					mediaRecorder.setPreviewDisplay(holder.getSurface());

					// Step 7: Prepare configured MediaRecorder
					try {
						mediaRecorder.prepare();
						mediaRecorder.start();
					} catch (final Exception e) {
						// The recorder is released and the camera is returned before the error is
						// reported. recordingVideo is cleared on the main thread after the error
						// callback.
						resetMediaRecorderAndReconnectCamera();
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								callback.onRecordingError(e);
								recordingVideo = false;
							}
						});
						CrashlyticsWrapper.logException(e);
						return;
					}
				}
			});
			return true;
		}
		return false;
	}
	
	/**
	 * Posted to the camera thread, so it runs after any start already queued there.
	 */
	void stopRecording(final StopRecordingCallback callback) {
		cameraHandler.post(new Runnable() {
			@Override
			public void run() {
				stopMediaRecorder(callback);
			}
		}); 
	}
	
	/**
	 * Runs on the camera thread. With no recorder, it still posts the callback with false, so a
	 * caller waiting on the stop always gets an answer.
	 */
	private void stopMediaRecorder(final StopRecordingCallback callback) {
		boolean success = false;
		
		// TODO check for state of MediaRecorder instead
		if (mediaRecorder != null) {
			try {
				mediaRecorder.stop();
				// Set only if stop() returned normally. MediaRecorder.stop() throws if no valid
				// data was recorded.
				success = true;
			} catch (Exception e) {
				// don't care if there's an error stopping, just clean up resources listed below
			}
			
			// This must be done if recording is canceled or stopped
			resetMediaRecorderAndReconnectCamera();
		}
		
		final boolean successful = success;
		
		mainHandler.post(new Runnable() {
			@Override
			public void run() {			
				recordingVideo = false;
				
				if (callback != null) {
					callback.onStopRecording(successful);
				}
			}
		});
	}

	/**
	 * Runs on the camera thread. Each failed size lookup posts its own error, and the parameters
	 * are still applied afterwards.
	 */
	private void setupCamera(int minPreviewSize, final SetupCallback setupCallback) {

		final Camera.Parameters cameraParameters = camera.getParameters();
		final Camera.Size cameraVideoSize = CameraSessionHelpers.findOptimalVideoSize(cameraParameters, CAMERA_TARGET_ASPECT_RATIO, 168);
		if (cameraVideoSize != null) {
			videoSize = new CameraSize(cameraVideoSize.width, cameraVideoSize.height);
		} else {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					setupCallback.onCameraSetupError(new SetupException("Failed setting up video size"));
				}
			});
		}
		final Camera.Size previewSize = CameraSessionHelpers.findOptimalCameraSize(cameraParameters.getSupportedPreviewSizes(), CAMERA_TARGET_ASPECT_RATIO, minPreviewSize);
		if (previewSize != null) {
			cameraParameters.setPreviewSize(previewSize.width, previewSize.height);
		} else {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					setupCallback.onCameraSetupError(new SetupException("Failed setting up preview size"));
				}
			});
		}
		CameraSessionHelpers.setRecordingHint(cameraParameters, true);
		CameraSessionHelpers.setFocusMode(cameraParameters);
		
		camera.setParameters(cameraParameters);
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				// Success is reported only for the open that set openingCamera. A release that
				// runs first clears the flag, which suppresses this callback and leaves on false.
				if (openingCamera) {
					openingCamera = false;
					// A failed size lookup has already posted its error.
					if (previewSize == null || cameraVideoSize == null) {
						return;
					}
					
					camera.setErrorCallback(new Camera.ErrorCallback() {
						@Override
						public void onError(int error, Camera camera) {
							CrashlyticsWrapper.setString("camera_error_callback", String.valueOf(error));
						}
					});
					
					// Set on the main thread after the parameters have been applied, so
					// updatePreview and startRecording wait for this point.
					on = true;
					setupCallback.onCameraSetupSuccess(new CameraSize(previewSize.width, previewSize.height));
				}
			}
		});
	}
	
	/**
	 * Only an active recording blocks an immediate release.
	 */
	private boolean canRelease() {
		return !recordingVideo;
	}
	
	/**
	 * The flags are cleared synchronously so other methods stop posting camera work at once.
	 * releasingCamera keeps canOpenCamera false until the hardware has been released.
	 */
	private void release(final CameraReleasedCallback callback) {
		recordingVideo = false;
		previewRunning = false;
		on = false;
		openingCamera = false;
		releasingCamera = true;
		cameraHandler.post(new Runnable() {
			@Override
			public void run() {
				// The camera is null if Camera.open() failed.
				if (camera != null) {
					camera.cancelAutoFocus();
					camera.stopPreview();
					camera.release();
				}
				
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						releasingCamera = false;
						// The thread quits only after the camera has been released. Later posts to
						// cameraHandler are not run.
						cameraHandlerThread.quit();
						if (callback != null) {
							callback.onCameraReleased();
						}
						if (cameraReleasedCallback != null) {
							cameraReleasedCallback.onCameraReleased();
							// One-shot: the callback is cleared after it fires.
							cameraReleasedCallback = null;
						}
					}
				});
				
			}
		});
		
		
	}

	/**
	 * Must run on the camera thread while mediaRecorder is non-null. reconnect() relocks the
	 * camera after the unlock in startRecording.
	 */
	private void resetMediaRecorderAndReconnectCamera() {
		mediaRecorder.reset();
		mediaRecorder.release();
		mediaRecorder = null;
		try {
			camera.reconnect();
		} catch (final IOException e) {
			CrashlyticsWrapper.logException(e);
		}
	}
	
	static class SetupException extends Exception {
		private static final long serialVersionUID = 1L;
		
		public SetupException() {
			super();
		}
		
		public SetupException(String detailMessage) {
			super(detailMessage);
		}
	}

	interface SetupCallback {
		void onCameraSetupSuccess(CameraSize previewSize);
		void onCameraSetupError(Exception setupException);
	}
	
	/**
	 * Read only when the maximum duration is reached.
	 */
	static class RecordingCanceler {
		private boolean recordingCanceled = false;
		
		public void cancel() {
			recordingCanceled = true;
		}
		
		public boolean isCanceled() {
			return recordingCanceled;
		}
	}
	
	interface RecordingCallback {
		/**
		 * Called once a recording has reached its maximum duration and was stopped successfully
		 */
		void onRecordingSuccess(CameraSize cameraSize);
		
		void onRecordingError(Exception error);
		
		void onRecordingCanceled();
	}
	
	interface StopRecordingCallback {
		void onStopRecording(boolean recordedVideoSuccessfully);
	}
	
	interface UpdatePreviewCallback {
		void onCameraUpdateConfigurationError(Exception updateConfigurationException);
	}

}
