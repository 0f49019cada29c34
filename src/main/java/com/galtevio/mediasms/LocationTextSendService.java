/*
 * Runs on the IntentService worker thread, one intent at a time. newIntent packs the message text
 * and recipient number into extras. onHandleIntent looks up the passive provider's last fix, wraps
 * it as a RawLocation when there is one, and hands text, recipient and location to
 * Messaging.sendText.
 */
package com.galtevio.mediasms;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.galtevio.location.RawLocation;
import com.galtevio.mmssms.Messaging;

/**
 * Sends a text with the phone's location: the passive provider's last fix, as the picture send
 * takes it. Without a fix the text goes without a location.
 */
public class LocationTextSendService extends IntentService {
    /**
     * The package name prefix keeps these extra keys apart from extras defined elsewhere.
     */
    private static final String PREFIX = LocationTextSendService.class.getPackage().getName();
    private static final String EXTRA_MESSAGE = PREFIX + ".MESSAGE";
    private static final String EXTRA_RECIPIENT = PREFIX + ".RECIPIENT";

    public static Intent newIntent(Context context, String message, String recipientNumber) {
        Intent i = new Intent(context, LocationTextSendService.class);
        i.putExtra(EXTRA_MESSAGE, message);
        i.putExtra(EXTRA_RECIPIENT, recipientNumber);
        return i;
    }

    public LocationTextSendService() {
        super(LocationTextSendService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // The passive provider returns a fix that something else already obtained and does not
        // request a new one. It may return null, which becomes a null location here.
        Location location = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
        RawLocation rawLocation = (location == null) ? null : new RawLocation(location.getLatitude(), location.getLongitude());

        Messaging.sendText(this, intent.getStringExtra(EXTRA_MESSAGE),
                intent.getStringExtra(EXTRA_RECIPIENT), rawLocation);
    }
}
