/*
 * Holds an immutable latitude/longitude pair and flattens it into a Parcel so it can travel in
 * intent extras. The parcel carries exactly two doubles, latitude first.
 */
package com.galtevio.location;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A latitude/longitude pair in degrees, as stored with a message and passed in intents.
 */
public class RawLocation implements Parcelable {
	public final double latitude;
	public final double longitude;

	public RawLocation(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// CREATOR reads the two doubles back in this same order; swapping either side would
		// silently exchange latitude and longitude rather than fail.
		dest.writeDouble(latitude);
		dest.writeDouble(longitude);
	}

	public static final Parcelable.Creator<RawLocation> CREATOR = new Parcelable.Creator<RawLocation>() {
		public RawLocation createFromParcel(Parcel source) {
			double latitude = source.readDouble();
			double longitude = source.readDouble();
			return new RawLocation(latitude, longitude);
		}

		public RawLocation[] newArray(int size) {
			return new RawLocation[size];
		}
	};
}
