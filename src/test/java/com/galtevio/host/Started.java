package com.galtevio.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;

import com.galtevio.backend.Await;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/**
 * Runs a service that the app started, as the system would: creates it and hands it the start
 * intent (an IntentService handles it on its own thread). Starts of other services are skipped.
 */
public class Started {

    public static <T extends Service> T run(Class<T> serviceClass) {
        final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        final Intent[] started = new Intent[1];
        Await.until(() -> {
            Intent intent;
            while (started[0] == null && (intent = app.getNextStartedService()) != null) {
                if (intent.getComponent().getClassName().equals(serviceClass.getName())) {
                    started[0] = intent;
                }
            }
            return started[0] != null;
        });
        return Robolectric.buildService(serviceClass, started[0]).create().startCommand(0, 1).get();
    }
}
