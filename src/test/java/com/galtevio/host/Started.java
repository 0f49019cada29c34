package com.galtevio.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;

import com.galtevio.backend.Await;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.Objects;

/**
 * What the app started: a service run as the system would, and the check of a started intent.
 */
public class Started {

    /**
     * Creates the service and hands it the start intent (an IntentService handles it on its own
     * thread). Starts of other services are skipped.
     */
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

    /**
     * Asserts that an intent the app started names the component and carries the extras of the
     * one the app's own factory makes.
     */
    public static void assertSameExtras(Intent expected, Intent actual) {
        assertEquals(expected.getComponent(), actual.getComponent());
        for (String key : expected.getExtras().keySet()) {
            assertTrue(key, Objects.deepEquals(expected.getExtras().get(key), actual.getExtras().get(key)));
        }
    }
}
