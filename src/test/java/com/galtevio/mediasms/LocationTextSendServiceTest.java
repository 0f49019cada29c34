/*
 * Sends a text with location turned on and follows it through two services. The location service
 * handles the intent first, then the send service it started delivers the SMS. The passive
 * provider's last fix is set to the one point that PlaceGeocoder knows, so the place resolves to
 * Berlin.
 */
package com.galtevio.mediasms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.SmsManager;

import com.galtevio.backend.BackendServer;
import com.galtevio.backend.Client;
import com.galtevio.host.SmsHost;
import com.galtevio.location.LocationDatabase;
import com.galtevio.location.LocationStringUtils;
import com.galtevio.location.LocationTextUtils;
import com.galtevio.location.PlaceGeocoder;
import com.galtevio.location.RawLocation;
import com.galtevio.mmssms.MMSMessage;
import com.galtevio.mmssms.Messaging;
import com.galtevio.settings.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlaceGeocoder.class)
public class LocationTextSendServiceTest {
    private static final String TO = "+15550002222";

    private final Application context = RuntimeEnvironment.getApplication();
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        SmsHost.install(context);
        server = BackendServer.start();
        Client.signInApp(server, context, "+15550001111");
        // Granting the permission and setting a last known passive fix at the geocoder's point
        // means any position the send reads resolves to Berlin.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.PASSIVE_PROVIDER);
        fix.setLatitude(PlaceGeocoder.LATITUDE);
        fix.setLongitude(PlaceGeocoder.LONGITUDE);
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, fix);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void textWithLocationOnIsStoredWithItsLocationAndItsPlaceLabelShows() {
        Settings.locationText.setValue(context, true);
        // Any thread id works here, because it only feeds the per-thread setting lookup.
        long threadId = 7;
        Messaging.sendText(context, "Hi", TO, LocationTextUtils.getSetting(context, threadId));
        Intent intent = shadowOf(context).getNextStartedService();
        // onHandleIntent is called directly after create, so its work runs on the test thread. The
        // SendService it starts is then run separately.
        Robolectric.buildService(LocationTextSendService.class, intent).create().get().onHandleIntent(intent);
        SendServiceTest.runStartedService(context);

        String text = SendServiceTest.lastSms(shadowOf(SmsManager.getDefault()), TO);
        // The SMS carries the text, the place and a /map/ link, each on its own line.
        assertTrue(text, text.startsWith("Hi\nBerlin\nhttps://site-one.example/map/"));
        String[] row = SmsHost.lastMms(context, "_id", "thread_id", "tr_id");
        // The message is rebuilt from the provider row, so the lookups use the same id and
        // transaction id the send stored. Even with a null location passed, the label must still
        // come out as Berlin.
        MMSMessage message = new MMSMessage(context, Long.parseLong(row[0]), 2, true, 0, Long.parseLong(row[1]), row[2]);
        assertEquals("Berlin", LocationStringUtils.getLocationString(context, message, (RawLocation) null));
        assertEquals("Berlin", LocationDatabase.getInstance(context).getLabel(message.id, row[2], Locale.getDefault()));
    }
}
