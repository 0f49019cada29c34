/*
 * Extracts one frame from a video Uri, either directly or in the background through Task's
 * doInBackground.
 */
package com.galtevio.chat.tapcam;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.galtevio.utils.CancelableAsyncTask;
import com.galtevio.utils.CrashlyticsWrapper;

import java.io.IOException;

public class ThumbnailExtractor {

	public static abstract class Task extends CancelableAsyncTask<Void, Void, Bitmap> {

		public Task(Context context, Uri uri) {
			this.uri = uri;
			this.context = context;
		}

		@Override
		protected Bitmap doInBackground(Void ... params) {
			return extractThumbnail(context, uri);
		}

		private final Uri uri;
		private final Context context;
	}

	public static Bitmap extractThumbnail(Context context, Uri uri) {
		// Stays null if the source can't be opened or yields no frame, so callers must handle a
		// null result.
		Bitmap frameAtTime = null;
		MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();

		try {
			mediaMetadataRetriever.setDataSource(context, uri);
			frameAtTime = mediaMetadataRetriever.getFrameAtTime();
		} catch (Exception ex) {
			CrashlyticsWrapper.logException(ex);
		} finally {
			// Release runs even after a failure, and its own exception is only logged.
			try {
				mediaMetadataRetriever.release();
			} catch (IOException ex) {
				CrashlyticsWrapper.logException(ex);
			}
		}

		return frameAtTime;
	}
}
