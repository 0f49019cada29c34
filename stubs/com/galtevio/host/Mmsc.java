package com.galtevio.host;

import com.galtevio.google.android.mms.InvalidHeaderValueException;
import com.galtevio.google.android.mms.pdu.EncodedStringValue;
import com.galtevio.google.android.mms.pdu.GenericPdu;
import com.galtevio.google.android.mms.pdu.NotificationInd;
import com.galtevio.google.android.mms.pdu.PduComposer;
import com.galtevio.google.android.mms.pdu.PduParser;
import com.galtevio.google.android.mms.pdu.RetrieveConf;
import com.galtevio.google.android.mms.pdu.SendConf;
import com.galtevio.google.android.mms.pdu.SendReq;
import com.galtevio.utils.IOUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the carrier's MMSC, which the host (no mobile network) does not have: an HTTP
 * server on loopback, on a port chosen at start, speaking the MMS encapsulation through the app's
 * own PDU classes.
 * - A POST of an M-Send.req (what the phone sends) is answered with an M-Send.conf: status OK
 *   (128) and a new message id when every recipient is a phone number or an e-mail address, else
 *   Error-permanent-sending-address-unresolved (227); a body that is no M-Send.req gets
 *   Error-permanent-message-format-corrupt (226). Accepted requests are kept (getReceived()).
 * - deliver() takes what another phone sent this one (an M-Send.req with its From), keeps it as
 *   an M-Retrieve.conf at a new content location, which a GET there answers, and returns the
 *   M-Notification.ind the network pushes to the phone for it (the "data" of a WAP push).
 * The telephony carriers stand-in points the MMS APN at the running MMSC.
 */
public class Mmsc {
    private static final String PATH = "/mms";
    private static final String CONTENT_TYPE = "application/vnd.wap.mms-message";
    private static final int RESPONSE_STATUS_OK = 128;
    private static final int RESPONSE_STATUS_FORMAT_CORRUPT = 226;
    private static final int RESPONSE_STATUS_ADDRESS_UNRESOLVED = 227;
    private static final long EXPIRY_SECONDS = 7 * 24 * 3600;

    private static Mmsc running;

    private final HttpServer server;
    private final String url;
    private final List<SendReq> received = Collections.synchronizedList(new ArrayList<SendReq>());
    private final Map<String, byte[]> retrieveConfs = new ConcurrentHashMap<String, byte[]>();
    private final AtomicInteger nextId = new AtomicInteger(1);

    /**
     * Starts an MMSC on a free loopback port; it becomes the one the carrier table names.
     */
    public static synchronized Mmsc start() throws IOException {
        running = new Mmsc();
        return running;
    }

    public static synchronized Mmsc getRunning() {
        return running;
    }

    private Mmsc() throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        server = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        server.createContext(PATH, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    if ("POST".equals(exchange.getRequestMethod())) {
                        ByteArrayOutputStream body = new ByteArrayOutputStream();
                        IOUtils.copy(exchange.getRequestBody(), body, 8192);
                        respond(exchange, 200, send(body.toByteArray()));
                    } else {
                        byte[] retrieveConf = retrieveConfs.get(exchange.getRequestURI().getPath());
                        respond(exchange, retrieveConf != null ? 200 : 404, retrieveConf);
                    }
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
        url = "http://" + loopback.getHostAddress() + ":" + server.getAddress().getPort() + PATH;
    }

    public String getUrl() {
        return url;
    }

    public void stop() {
        synchronized (Mmsc.class) {
            if (running == this) {
                running = null;
            }
        }
        server.stop(0);
    }

    /**
     * The M-Send.reqs accepted so far, oldest first.
     */
    public List<SendReq> getReceived() {
        return new ArrayList<SendReq>(received);
    }

    /**
     * Keeps the message another phone sent as the M-Retrieve.conf this phone will fetch: its From,
     * To, subject, class, priority and body, with the MMSC's date and message id. Returns the
     * M-Notification.ind that announces it.
     */
    public byte[] deliver(SendReq message) throws InvalidHeaderValueException {
        int id = nextId.getAndIncrement();
        RetrieveConf retrieveConf = new RetrieveConf();
        retrieveConf.setFrom(message.getFrom());
        EncodedStringValue[] to = message.getTo();
        for (int i = 0; to != null && i < to.length; i++) {
            retrieveConf.addTo(to[i]);
        }
        retrieveConf.setSubject(message.getSubject());
        retrieveConf.setMessageClass(message.getMessageClass());
        if (message.getPriority() != 0) {
            retrieveConf.setPriority(message.getPriority());
        }
        retrieveConf.setDate(System.currentTimeMillis() / 1000);
        retrieveConf.setMessageId(("M" + id).getBytes());
        retrieveConf.setBody(message.getBody());
        byte[] encoded = new PduComposer(null, retrieveConf).make();
        retrieveConfs.put(PATH + "/" + id, encoded);

        NotificationInd notification = new NotificationInd();
        notification.setTransactionId(("N" + id).getBytes());
        notification.setFrom(message.getFrom());
        notification.setMessageClass("personal".getBytes());
        notification.setMessageSize(encoded.length);
        notification.setExpiry(EXPIRY_SECONDS);
        notification.setContentLocation((url + "/" + id).getBytes());
        return new PduComposer(null, notification).make();
    }

    private byte[] send(byte[] body) throws IOException {
        GenericPdu pdu = new PduParser(body).parse();
        try {
            SendConf conf = new SendConf();
            if (!(pdu instanceof SendReq)) {
                conf.setTransactionId(new byte[0]);
                conf.setResponseStatus(RESPONSE_STATUS_FORMAT_CORRUPT);
            } else {
                SendReq request = (SendReq) pdu;
                conf.setTransactionId(request.getTransactionId());
                if (hasRoutableRecipients(request)) {
                    conf.setResponseStatus(RESPONSE_STATUS_OK);
                    conf.setMessageId(("M" + nextId.getAndIncrement()).getBytes());
                    received.add(request);
                } else {
                    conf.setResponseStatus(RESPONSE_STATUS_ADDRESS_UNRESOLVED);
                }
            }
            return new PduComposer(null, conf).make();
        } catch (InvalidHeaderValueException e) {
            throw new IOException(e);
        }
    }

    private static boolean hasRoutableRecipients(SendReq request) {
        EncodedStringValue[] to = request.getTo();
        if (to == null || to.length == 0) {
            return false;
        }
        for (EncodedStringValue recipient : to) {
            String address = recipient.getString();
            if (!address.matches("\\+?[0-9]+") && !address.matches("[^@\\s]+@[^@\\s]+")) {
                return false;
            }
        }
        return true;
    }

    private static void respond(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", CONTENT_TYPE);
        exchange.sendResponseHeaders(status, body != null ? body.length : -1);
        if (body != null) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
    }
}
