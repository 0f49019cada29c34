/*
 * Produces a place name for a message. It prefers a label cached per locale in LocationDatabase.
 * Otherwise it reverse-geocodes the supplied or stored coordinates and caches the new label. The
 * overload that takes a listener runs the same lookup in a Task and passes the result, possibly
 * null, to that listener.
 */
package com.galtevio.location;

import android.content.Context;
import android.location.Geocoder;

import com.galtevio.mmssms.Message;
import com.galtevio.utils.CancelableAsyncTask;

import java.util.Locale;

public abstract class LocationStringUtils {
	public static Task getLocationString(Context context, Message message,
			final LocationStringListener l) {
		final Task task = new Task(context, message) {
			@Override
			protected void onPostExecute(String result) {
				l.onLocationStringLoaded(result);
			}
		};
		task.executeInParallel();
		return task;
	}

	public static String getLocationString(Context context, Message message,
			RawLocation providedLocation) {
		final LocationDatabase db = LocationDatabase.getInstance(context);
		final Locale locale = Locale.getDefault();

		final long messageId = message.id;
		final String transactionId = message.getTransactionId();
		final String dbLabel = db.getLabel(messageId, transactionId, locale);

		// Geocoding runs only when nothing is cached and a geocoder backend exists; coordinates
		// supplied by the caller take precedence over stored ones.
		if (dbLabel == null && Geocoder.isPresent()) {
			final RawLocation location = providedLocation != null
					? providedLocation
					: db.getLocation(messageId, transactionId);
			if (location != null) {
				final String newLabel = GeocoderHelper.getLocationString(context, location, locale);
				// A failed geocode is not cached, so a later call retries; this call falls through
				// and returns the null dbLabel.
				if (newLabel != null) {
					db.storeLabel(messageId, transactionId, locale, newLabel);
					return newLabel;
				}
			}
		}

		return dbLabel;
	}

	public static abstract class Task extends CancelableAsyncTask<Void, Void, String> {
		private final Context context;
		private final Message message;

		Task(Context context, Message message) {
			this.context = context;
			this.message = message;
		}

		@Override
		protected String doInBackground(Void... params) {
			// The cast selects the overload that takes a RawLocation rather than the listener one;
			// passing null makes it fall back to the stored coordinates.
			return LocationStringUtils.getLocationString(context, message,
					(RawLocation) null);
		}
	}

	public interface LocationStringListener {
		public void onLocationStringLoaded(String locationString);
	}
}
