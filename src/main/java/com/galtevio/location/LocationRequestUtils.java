/*
 * Requests one location fix from the best enabled provider that matches fine accuracy at medium
 * power, and ignores whatever it delivers.
 */
package com.galtevio.location;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

public class LocationRequestUtils {

	public static void requestSingleIgnoredUpdate(Context context) {
		final Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		criteria.setPowerRequirement(Criteria.POWER_MEDIUM);

		final LocationManager locationManager =
				(LocationManager) context.getApplicationContext()
						.getSystemService(Context.LOCATION_SERVICE);

		// With enabledOnly set to true, null means no enabled provider fits, and then nothing is
		// requested.
		final String provider = locationManager.getBestProvider(criteria, true);
		if (provider != null) {
			// A null looper makes the callbacks run on the calling thread's looper, so this must
			// be called from a thread that has one.
			locationManager.requestSingleUpdate(provider, new LocationListener() {
				public void onStatusChanged(String provider, int status,
						Bundle extras) {
					removeUpdates();
				}

				public void onProviderEnabled(String provider) {
					removeUpdates();
				}

				public void onProviderDisabled(String provider) {
					removeUpdates();
				}

				public void onLocationChanged(Location location) {
					removeUpdates();
				}

				// Every callback unregisters the listener, not only a delivered location, so it
				// stays registered for at most one event.
				private void removeUpdates() {
					locationManager.removeUpdates(this);
				}
			}, null);
		}
	}
}
