/*
 * Shows one message's location on a map with a marker, along with the message text and a
 * location-and-time line. All of these come from the extras that newIntent builds. onCreate
 * creates the MapView and the activity forwards its lifecycle callbacks to it, as MapView requires
 * of its host. If no GoogleMap is available, the activity shows a toast and finishes.
 */
package com.galtevio.location;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.MarkerOptions;
import com.galtevio.BaseFragmentActivity;
import com.galtevio.R;
import com.galtevio.chat.ChatUtils;
import com.galtevio.chat.TimestampFormatting;

public class MapActivity extends BaseFragmentActivity {
	private static final String ACTION_VIEW;
	private static final String EXTRA_LOCATION;
	private static final String EXTRA_LOCATION_LABEL;
	private static final String EXTRA_TEXT;
	private static final String EXTRA_TIMESTAMP;

	static {
		// Intent keys are prefixed with the class name, for example
		// "com.galtevio.location.MapActivity.location".
		final String prefix = MapActivity.class.getName();

		ACTION_VIEW = prefix + ".view";
		EXTRA_LOCATION = prefix + ".location";
		EXTRA_LOCATION_LABEL = prefix + ".location_label";
		EXTRA_TEXT = prefix + ".text";
		EXTRA_TIMESTAMP = prefix + ".timestamp";
	}

	/**
	 * Set in onCreate, before any of the forwarded lifecycle calls use it.
	 */
	private MapView mapView;

	public static Intent newIntent(Context context, RawLocation location,
			String locationLabel, String text, long timestamp) {
		final Intent i = new Intent(context, MapActivity.class);
		i.setAction(ACTION_VIEW);
		// The location goes in as a Parcelable and onCreate reads it back with getParcelableExtra.
		i.putExtra(EXTRA_LOCATION, location);
		i.putExtra(EXTRA_LOCATION_LABEL, locationLabel);
		i.putExtra(EXTRA_TEXT, text);
		i.putExtra(EXTRA_TIMESTAMP, timestamp);
		return i;
	}

	@Override
	public void onResume() {
		super.onResume();
		mapView.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		mapView.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		mapView.onLowMemory();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_map);

		final Intent intent = getIntent();

		mapView = (MapView) findViewById(R.id.map);
		// MapView must receive onCreate with the saved state before getMap is called.
		mapView.onCreate(savedInstanceState);

		// getMap may return null; the activity then shows an error toast and closes without
		// building the rest of the screen.
		final GoogleMap map = mapView.getMap();
		if (map == null) {
			Toast.makeText(this, R.string.map_get_map_failed,
					Toast.LENGTH_LONG).show();
			finish();
		} else {
			MapUtils.initMap(this, map);

			final MarkerOptions marker = MapUtils.makeMarker();
			MapUtils.addMarkerAndAnimate(map, marker,
					(RawLocation) intent.getParcelableExtra(EXTRA_LOCATION));

			final String locationLabel = intent.getStringExtra(EXTRA_LOCATION_LABEL);
			// A missing timestamp reads as -1, and that value still goes to both the formatter and
			// the label helper.
			final long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, -1);
			// The meta line combines the location label with the time, formatted by a formatter
			// chosen for that timestamp.
			final String label = ChatUtils.locationAndTimestampLabel(timestamp,
					new TimestampFormatting(this).getFormatter(timestamp),
					locationLabel);
			((TextView) findViewById(R.id.meta)).setText(label);

			((TextView) findViewById(R.id.text)).setText(intent.getStringExtra(EXTRA_TEXT));
		}
	}
}
