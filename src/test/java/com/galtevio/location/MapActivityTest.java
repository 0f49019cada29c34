/*
 * Starts the map screen in Robolectric with an intent that carries a Berlin point, a place name, a
 * text and the current time. It then checks the place line, the text line and the one map marker,
 * and tears the screen down.
 */
package com.galtevio.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {

    @Test
    public void showsTheMessagesPlaceTimeAndTextWithItsMarker() {
        // setup() takes the activity through create, start and resume, so the views exist before
        // they are read.
        ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class,
                MapActivity.newIntent(RuntimeEnvironment.getApplication(), new RawLocation(52.52, 13.405),
                        "Berlin", "Here I am", System.currentTimeMillis())).setup();
        MapActivity activity = controller.get();

        String meta = ((TextView) activity.findViewById(com.galtevio.R.id.meta)).getText().toString();
        assertTrue(meta, meta.startsWith("Berlin"));
        // The meta line must begin with the place name and hold more than it, so something has to
        // follow the name.
        assertNotEquals("Berlin", meta);
        assertEquals("Here I am", ((TextView) activity.findViewById(com.galtevio.R.id.text)).getText().toString());
        LatLng marker = ((MapView) activity.findViewById(com.galtevio.R.id.map)).getMap().getMarkers().get(0).getPosition();
        assertEquals(52.52, marker.latitude, 0);
        assertEquals(13.405, marker.longitude, 0);
        controller.pause().stop().destroy();
    }
}
