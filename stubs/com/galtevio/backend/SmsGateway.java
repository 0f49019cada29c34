package com.galtevio.backend;

import java.util.ArrayList;
import java.util.List;

/**
 * The stand-in backend's SMS gateway (part of BackendServer). It has no phone network: a message
 * it sends stays queued until a run or a test delivers it to the phone (deliver) or reports that
 * the network refused it (refuse).
 */
public class SmsGateway {

    /** The number the gateway's messages come from. */
    public static final String SENDER = "+12025550143";

    public static final String QUEUED = "queued";
    public static final String SENT = "sent";
    public static final String FAILED = "failed";
    public static final String IMPOSSIBLE = "impossible";

    public static class Sms {
        public final String from;
        public final String to;
        public final String body;
        String status = QUEUED;

        Sms(String to, String body) {
            this.from = SENDER;
            this.to = to;
            this.body = body;
        }
    }

    private final List<Sms> outbox = new ArrayList<>();

    synchronized void send(String to, String body) {
        outbox.add(new Sms(to, body));
    }

    /**
     * The status of the last message to this number, or null if none was sent to it.
     */
    synchronized String status(String to) {
        for (int i = outbox.size() - 1; i >= 0; i--) {
            if (outbox.get(i).to.equals(to)) {
                return outbox.get(i).status;
            }
        }
        return null;
    }

    /**
     * Takes the oldest queued message to this number for delivery to the phone (it counts as
     * sent), or null if none is queued.
     */
    public synchronized Sms deliver(String to) {
        for (Sms sms : outbox) {
            if (sms.to.equals(to) && QUEUED.equals(sms.status)) {
                sms.status = SENT;
                return sms;
            }
        }
        return null;
    }

    /**
     * The network refused the messages queued for this number: FAILED for a passing fault,
     * IMPOSSIBLE for a number that no SMS can reach.
     */
    public synchronized void refuse(String to, String status) {
        for (Sms sms : outbox) {
            if (sms.to.equals(to) && QUEUED.equals(sms.status)) {
                sms.status = status;
            }
        }
    }
}
