package com.galtevio.backend;

import com.galtevio.net.UriHelper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's own backend, the site that UriHelper.siteUrl names: a small HTTP server
 * (the JDK's) on loopback, on a port picked at start, that keeps its state in memory and does the
 * work of each endpoint the app calls. start() points the app at it through
 * UriHelper.SITE_URL_PROPERTY; stop() points it back.
 *
 * The state that several endpoints share is here (installs, the SMS gateway, the push outbox);
 * each group of endpoints is one class, registered by its one field line below.
 */
public class BackendServer {

    /**
     * Answers one request with a JSON object, or throws a Refusal for an error status.
     */
    public interface Handler {
        JSONObject handle(Request request) throws JSONException;
    }

    private final Map<String, Handler> routes = new ConcurrentHashMap<>();
    // Made before the endpoint groups, which may register their own contexts on it.
    private final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);

    public final Installs installs = new Installs();
    public final SmsGateway sms = new SmsGateway();
    public final Pushes pushes = new Pushes();

    // The endpoint groups, one line each.
    public final SyncApi sync = new SyncApi(this);
    public final ExperimentsApi experiments = new ExperimentsApi(this);
    public final AuthApi auth = new AuthApi(this);
    public final FriendsApi friends = new FriendsApi(this);
    public final MediaSmsApi mediaSms = new MediaSmsApi(this);
    public final InvitesApi invites = new InvitesApi(this);
    public final OttMessagesApi ottMessages = new OttMessagesApi(this);

    public static BackendServer start() throws IOException {
        BackendServer backend = new BackendServer();
        System.setProperty(UriHelper.SITE_URL_PROPERTY, backend.url());
        return backend;
    }

    private BackendServer() throws IOException {
        // With no executor set, the server's own thread answers one request at a time.
        server.createContext("/", this::dispatch);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        System.clearProperty(UriHelper.SITE_URL_PROPERTY);
        server.stop(0);
    }

    /**
     * Registers the handler of one method and path, e.g. route("POST", "/api/sync", this::sync).
     */
    public void route(String method, String path, Handler handler) {
        routes.put(method + " " + path, handler);
    }

    /**
     * Registers a handler that answers every request under the path prefix itself, e.g. with the
     * bytes of a file.
     */
    public void serve(String pathPrefix, HttpHandler handler) {
        server.createContext(pathPrefix, handler);
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject answer;
        try {
            Handler handler = routes.get(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
            if (handler == null) {
                throw new Refusal(404);
            }
            answer = handler.handle(new Request(exchange));
        } catch (Refusal refusal) {
            status = refusal.status;
            answer = new JSONObject();
        } catch (JSONException | RuntimeException e) {
            status = 500;
            answer = new JSONObject();
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * An error answer, e.g. 403 for a wrong secret or code.
     */
    public static class Refusal extends RuntimeException {
        final int status;

        public Refusal(int status) {
            super("HTTP " + status);
            this.status = status;
        }
    }

    /**
     * The parameters of the query and of a form body, by name as they arrive: loopj sends a list
     * under its name plus "[]", so the app's "experiment_names[]" arrives as "experiment_names[][]".
     * A multipart body (a request with a file) gives its text parts as parameters and its file
     * parts as files.
     */
    public static class Request {
        private final Map<String, List<String>> params = new LinkedHashMap<>();
        private final Map<String, byte[]> files = new HashMap<>();
        private final HttpExchange exchange;

        Request(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            parse(exchange.getRequestURI().getRawQuery());
            byte[] body;
            try (InputStream in = exchange.getRequestBody()) {
                body = in.readAllBytes();
            }
            String contentType = header("Content-Type");
            if (contentType != null && contentType.startsWith("multipart/form-data; boundary=")) {
                parseMultipart(body, contentType.substring(contentType.indexOf('=') + 1));
            } else {
                parse(new String(body, StandardCharsets.UTF_8));
            }
        }

        /**
         * Each part is "--boundary\r\n", its headers, a blank line, its content and "\r\n";
         * "--boundary--" ends the body.
         */
        private void parseMultipart(byte[] body, String boundary) {
            String text = new String(body, StandardCharsets.ISO_8859_1);
            String delimiter = "--" + boundary;
            int start = text.indexOf(delimiter);
            while (start >= 0 && !text.startsWith("--", start + delimiter.length())) {
                int headersStart = start + delimiter.length() + 2;
                int contentStart = text.indexOf("\r\n\r\n", headersStart) + 4;
                int end = text.indexOf("\r\n" + delimiter, contentStart);
                String headers = text.substring(headersStart, contentStart);
                int nameStart = headers.indexOf("name=\"") + 6;
                String name = headers.substring(nameStart, headers.indexOf('"', nameStart));
                byte[] content = Arrays.copyOfRange(body, contentStart, end);
                if (headers.contains("filename=\"")) {
                    files.put(name, content);
                } else {
                    params.computeIfAbsent(name, k -> new ArrayList<>()).add(new String(content, StandardCharsets.UTF_8));
                }
                start = end + 2;
            }
        }

        private void parse(String form) {
            if (form == null || form.isEmpty()) {
                return;
            }
            for (String pair : form.split("&")) {
                int equals = pair.indexOf('=');
                String name = URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8);
                String value = equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8);
                params.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
            }
        }

        /**
         * The first value of the parameter, or null.
         */
        public String param(String name) {
            List<String> values = params.get(name);
            return values != null ? values.get(0) : null;
        }

        public List<String> list(String name) {
            List<String> values = params.get(name);
            return values != null ? values : Collections.<String>emptyList();
        }

        /**
         * The parameters named prefix[key], by key: "experiments[a]=b" gives a -> b.
         */
        public Map<String, String> map(String prefix) {
            Map<String, String> map = new HashMap<>();
            for (Map.Entry<String, List<String>> entry : params.entrySet()) {
                String name = entry.getKey();
                if (name.startsWith(prefix + "[") && name.endsWith("]")) {
                    map.put(name.substring(prefix.length() + 1, name.length() - 1), entry.getValue().get(0));
                }
            }
            return map;
        }

        /**
         * The content of a file part, or null.
         */
        public byte[] file(String name) {
            return files.get(name);
        }

        public String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        /**
         * The value of a parameter that must be there; a request without it is refused with 400.
         */
        public String required(String name) {
            String value = param(name);
            if (value == null) {
                throw new Refusal(400);
            }
            return value;
        }
    }
}
