/*
 * Bitmap and playback helpers for taps: a blur that shrinks, center-crops, blurs and re-enlarges
 * an image to a target size, alpha masking, vertical center cropping, and device and message
 * checks. MediaPlayerErrorListener reports player errors together with the class name of the
 * context that created it.
 */
package com.galtevio.chat.tapcam;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.media.MediaPlayer;
import android.os.Build;

import com.enrique.stackblur.StackBlurManager;
import com.galtevio.mmssms.MMSMessage;
import com.galtevio.utils.CrashlyticsWrapper;

import java.util.Locale;

public class TapUtils {

	public static class MediaPlayerErrorListener implements MediaPlayer.OnErrorListener {

		public MediaPlayerErrorListener(Context context) {
			// Only the class name is kept, not the context itself.
			this.contextName = context.getClass().getName();
		}

		/**
		 * Returning true marks the error handled, so MediaPlayer does not go on to call its
		 * completion listener.
		 */
		@Override public boolean onError(MediaPlayer mp, int what, int extra) {
			String info = String.format(Locale.getDefault(), ERROR_LOG_FORMAT, contextName, what, extra);
			CrashlyticsWrapper.setString(MEDIA_PLAYER_ERROR_LISTENER_KEY, info);
			CrashlyticsWrapper.logException(new MediaPlayerTapPlaybackException());
			return true;
		}

		private final String contextName;

		private static final String MEDIA_PLAYER_ERROR_LISTENER_KEY = "MediaPlayerErrorListener_info";
		private static final String ERROR_LOG_FORMAT = "in: %s, what: %d, extra: %d";

		private static class MediaPlayerTapPlaybackException extends Exception {
			private static final long serialVersionUID = 0L;
		}
	}

	public static Bitmap getBlurredBitmap(Bitmap bitmap, int width, int height) {
		Matrix matrix = new Matrix();
		// For example, width 840 and a 336-pixel-wide source give scale 840 / 5 / 336 = 0.5.
		float scale = width / REDUCTION_FACTOR / bitmap.getWidth();
		matrix.postScale(scale, scale);

		// With height 600, 600 / 5 / 0.5 = 240 source rows starting at row (336 - 240) / 2 = 48
		// are scaled to 168 x 120; a crop taller than the source makes createBitmap throw.
		int bitmapCroppedHeight = (int) (height / REDUCTION_FACTOR / scale);
		int yOrigin = (bitmap.getHeight() - bitmapCroppedHeight) / 2;
		Bitmap croppedBitmap = Bitmap.createBitmap(bitmap, 0, yOrigin, bitmap.getWidth(), bitmapCroppedHeight, matrix, false);

		int blurRadius = (int) (BLUR_RADIUS * croppedBitmap.getWidth());
		Bitmap blurredBitmapCropped = StackBlurManager.process(croppedBitmap, blurRadius);
		// The intermediates are recycled, but the caller's input bitmap is not.
		croppedBitmap.recycle();

		Bitmap fullSizeBlurredBitmap = Bitmap.createScaledBitmap(blurredBitmapCropped, width, height, true);
		blurredBitmapCropped.recycle();

		return fullSizeBlurredBitmap;
	}

	public static Bitmap getMaskedBitmap(Bitmap bitmap, Bitmap mask) {
		Bitmap maskedBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas();
		canvas.setBitmap(maskedBitmap);

		Paint paint = new Paint();
		canvas.drawBitmap(bitmap, 0, 0, paint);
		// DST_IN keeps the drawn pixels only where the unscaled mask has alpha.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		canvas.drawBitmap(mask, 0, 0, paint);

		return maskedBitmap;
	}

	public static Bitmap getCenterVerticalCroppedBitmap(Bitmap bitmap, int newHeight) {
		// Cropping height 300 to 168 starts at row 66; a newHeight larger than the source gives a
		// negative origin and createBitmap throws.
		int yOrigin = (bitmap.getHeight() - newHeight) / 2;
		return Bitmap.createBitmap(bitmap, 0, yOrigin, bitmap.getWidth(), newHeight);
	}

	public static boolean deviceSupportsTapPlayback() {
		return Build.VERSION.SDK_INT >= 14;
	}

	public static boolean isTapVideo(MMSMessage mmsMessage) {
		return mmsMessage.isTap() && mmsMessage.getTapPart().type == MMSMessage.Part.Type.VIDEO;
	}

	public static final float REDUCTION_FACTOR = 5f;
	private static final float BLUR_RADIUS = 0.065476194f;
}
