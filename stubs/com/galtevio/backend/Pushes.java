package com.galtevio.backend;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The stand-in backend's push outbox (part of BackendServer): the messages it would send through
 * GCM, kept until a run or a test delivers them to the app as the GCM broadcast (action
 * com.google.android.c2dm.intent.RECEIVE with the data as string extras).
 */
public class Pushes {

    public static class Push {
        public final String registrationId;
        public final Map<String, String> data;

        Push(String registrationId, Map<String, String> data) {
            this.registrationId = registrationId;
            this.data = data;
        }
    }

    private final List<Push> outbox = new ArrayList<>();

    public synchronized void send(String registrationId, Map<String, String> data) {
        outbox.add(new Push(registrationId, data));
    }

    /**
     * Takes the pushes sent to this registration id, oldest first.
     */
    public synchronized List<Push> take(String registrationId) {
        List<Push> taken = new ArrayList<>();
        for (Iterator<Push> it = outbox.iterator(); it.hasNext();) {
            Push push = it.next();
            if (push.registrationId.equals(registrationId)) {
                taken.add(push);
                it.remove();
            }
        }
        return taken;
    }

    /**
     * Delivers the pushes sent to this registration id to the app, as the push service would: one
     * broadcast each, action com.google.android.c2dm.intent.RECEIVE with the data as string extras,
     * to the app's package (gcm.GcmBroadcastReceiver). Returns how many were delivered.
     */
    public int deliver(Context context, String registrationId) {
        List<Push> pushes = take(registrationId);
        for (Push push : pushes) {
            Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
            intent.setPackage(context.getPackageName());
            for (Map.Entry<String, String> entry : push.data.entrySet()) {
                intent.putExtra(entry.getKey(), entry.getValue());
            }
            context.sendBroadcast(intent);
        }
        return pushes.size();
    }
}
