package com.galtevio.ott;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.galtevio.backend.Await;
import com.galtevio.backend.BackendServer;
import com.galtevio.gcm.GcmIntentService;
import com.galtevio.gcm.GcmRegistration;
import com.galtevio.host.Started;
import com.galtevio.ott.readreceipts.AlarmRetryer;
import com.galtevio.ott.readreceipts.ReadReceiptDatabase;

import java.time.Duration;

import org.robolectric.util.ReflectionHelpers;

/**
 * The phone around the app in the in-app message tests: a new process for each test, and the push
 * service delivering what the stand-in backend pushed.
 */
public class Phone {

    /**
     * Forgets the app's per-process singletons, which would otherwise outlive a test's application.
     */
    public static void newProcess() {
        ReflectionHelpers.setStaticField(SentMessages.class, "instance", null);
        ReflectionHelpers.setStaticField(SendingMessages.class, "instance", null);
        ReflectionHelpers.setStaticField(ReadReceiptDatabase.class, "instance", null);
        ReflectionHelpers.setStaticField(AlarmRetryer.class, "instance", null);
    }

    /**
     * Delivers the pushes sent to the app and runs the GCM service each starts.
     */
    public static void deliverPushes(BackendServer server, Context context) {
        int pushes = server.pushes.deliver(context, new GcmRegistration(context).getId());
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < pushes; i++) {
            Started.run(GcmIntentService.class);
        }
    }

    /**
     * Delivers the pushes and runs the message check they start to its end.
     */
    public static void checkMessages(BackendServer server, Context context) {
        deliverPushes(server, context);
        final CheckService check = Started.run(CheckService.class);
        // The check ends half a second after its last answer.
        Await.until(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return shadowOf(check).isStoppedBySelf();
        });
    }
}
