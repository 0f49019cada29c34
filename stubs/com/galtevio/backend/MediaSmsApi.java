package com.galtevio.backend;

import com.galtevio.backend.Installs.Install;
import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The stand-in backend's media by link: POST /api/media_sms (mediasms/Uploader) keeps a picture or
 * tap (or only a location), answers the SMS text that holds its link, and delivers it in-app to
 * the recipient numbers that are signed in; GET /api/media_sms (mediasms/Downloader) describes
 * the media of a link it issued (404 for another), and GET /media/{code} serves its bytes.
 */
public class MediaSmsApi {

    /** The site's own address, which the app recognises in an SMS (MediaSms.findUri). */
    static final String SITE = "https://site-one.example";
    private static final String CODE_CHARS = "abcdefghijkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    static class Media {
        final String code;
        final byte[] data;
        final String contentType;
        final boolean isTap;
        final String caption;
        final JSONObject location;

        Media(String code, byte[] data, String contentType, boolean isTap, String caption, JSONObject location) {
            this.code = code;
            this.data = data;
            this.contentType = contentType;
            this.isTap = isTap;
            this.caption = caption;
            this.location = location;
        }
    }

    private final BackendServer server;
    private final SecureRandom random = new SecureRandom();
    /** The media kept, by the code of its link. */
    private final Map<String, Media> media = new ConcurrentHashMap<>();

    MediaSmsApi(BackendServer server) {
        this.server = server;
        server.route("POST", "/api/media_sms", this::upload);
        server.route("GET", "/api/media_sms", this::describe);
        server.serve("/media/", this::serveData);
    }

    private JSONObject upload(BackendServer.Request request) throws JSONException {
        Install install = server.installs.authenticate(request.param("install_id"), request.param("secret"));
        byte[] data = request.file("media");
        String caption = request.param("caption");
        JSONObject location = null;
        if (request.param("latitude") != null) {
            location = new JSONObject()
                    .put("latitude", Double.parseDouble(request.param("latitude")))
                    .put("longitude", Double.parseDouble(request.param("longitude")));
        }
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            code.append(CODE_CHARS.charAt(random.nextInt(CODE_CHARS.length())));
        }
        Media kept = new Media(code.toString(), data,
                data != null ? request.required("content_type") : "text/plain",
                "1".equals(request.param("is_tap")), caption, location);
        media.put(kept.code, kept);

        // A picture or tap gets an "a" link; a text with only a location a "map" link.
        String link = SITE + (data != null ? "/a/" : "/map/") + kept.code;
        StringBuilder smsText = new StringBuilder();
        if (caption != null) {
            smsText.append(caption).append('\n');
        }
        if (request.param("location_label") != null) {
            smsText.append(request.param("location_label")).append('\n');
        }
        smsText.append(link);

        // The recipients signed in get it in-app (OttMessagesApi) when the sender is signed in too.
        JSONArray recipients = new JSONArray();
        String sender = request.param("phone_number");
        if (sender != null && sender.equals(install.verifiedNumber)) {
            for (String recipient : request.list("recipient_phone_numbers[]")) {
                if (!server.installs.withVerifiedNumber(recipient).isEmpty()) {
                    server.ottMessages.deliver(kept.code, sender, recipient, describe(kept));
                    recipients.put(recipient);
                }
            }
        }
        return new JSONObject()
                .put("message", smsText.toString())
                .put("id", kept.code)
                .put("recipients", recipients);
    }

    private JSONObject describe(BackendServer.Request request) throws JSONException {
        String link = request.required("url");
        Media kept = media.get(link.substring(link.lastIndexOf('/') + 1));
        if (kept == null || !link.startsWith(SITE)) {
            throw new BackendServer.Refusal(404);
        }
        return describe(kept);
    }

    /**
     * The media's description as the app reads it, with the address of its bytes.
     */
    JSONObject describe(Media kept) throws JSONException {
        JSONObject answer = new JSONObject()
                .put("content_type", kept.contentType)
                .put("is_tap", kept.isTap);
        if (kept.data != null) {
            answer.put("url", server.url() + "/media/" + kept.code);
        }
        if (kept.caption != null) {
            answer.put("caption", kept.caption);
        }
        if (kept.location != null) {
            answer.put("location", kept.location);
        }
        return answer;
    }

    private void serveData(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Media kept = media.get(path.substring(path.lastIndexOf('/') + 1));
        if (kept == null || kept.data == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", kept.contentType);
        exchange.sendResponseHeaders(200, kept.data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(kept.data);
        }
    }
}
