/*
 * Background task that turns a message's stored location into a readable label. It first looks for
 * a cached label for the current locale in LocationDatabase. Otherwise, if a geocoder exists, it
 * geocodes the stored raw location and caches the result. Instances are created only through
 * getLocationString, which starts the task and passes the result, possibly null, to the listener.
 */
package com.galtevio.location;

import android.content.Context;
import android.location.Geocoder;

import com.galtevio.mmssms.Message;
import com.galtevio.utils.CancelableAsyncTask;

import java.util.Locale;

public abstract class LocationStringTask extends CancelableAsyncTask<Void, Void, String> {

	private final Context context;
	private final Message message;

	public static LocationStringTask getLocationString(Context context, Message message, final LocationStringListener listener) {
		// The class is abstract and its constructor is private, so this anonymous subclass is the
		// only way to make one.
		LocationStringTask task = new LocationStringTask(context, message) {
			@Override
			protected void onPostExecute(String result) {
				listener.onLocationStringLoaded(result);
			}
		};

		task.executeInParallel(new Void[0]);
		return task;

	}

	public interface LocationStringListener {

		void onLocationStringLoaded(String label);

	}

	private LocationStringTask(Context context, Message message) {
		this.context = context;
		this.message = message;
	}

	@Override
	protected String doInBackground(Void... params) {
		LocationDatabase db = LocationDatabase.getInstance(context);

		Locale locale = Locale.getDefault();
		long messageId = message.id;
		String transactionId = message.getTransactionId();

		// Labels are keyed by message id, transaction id and locale, so a locale change reads and
		// stores a separate label.
		String locationString = db.getLabel(messageId, transactionId, locale);

		// only proceed if the db does not have a location string
		if(locationString == null) {
			// only proceed if geocoder is present
			if(Geocoder.isPresent()) {
				RawLocation rawLocation = db.getLocation(messageId, transactionId);
				
				// only proceed if we found a location in the database for the message
				if(rawLocation != null) {
					locationString = GeocoderHelper.getLocationString(context, rawLocation, locale);
					
					if(locationString != null) {
						// Only successful lookups are stored, so a failed geocode is tried again
						// on the next request.
						db.storeLabel(messageId, transactionId, locale, locationString);
					}
				}
			}
		}

		// This is null when there is no cached label and either no geocoder, no stored location or
		// no geocoding result.
		return locationString;
	}

}
