package com.galtevio.facebooksync;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Facebook's Graph server, for the one call the app makes to it outside the SDK:
 * a friend's profile picture (Utils). An HTTP server (the JDK's) on loopback, on a port picked
 * at start; start() points Utils at it through Utils.GRAPH_URL_PROPERTY, stop() points it back.
 * - GET /<id>/picture answers {"data":{"url":...}} for a friend given a picture with
 *   setPicture, else 404; as on Facebook, each new picture has a url of its own;
 * - GET on that url answers the picture's bytes.
 */
public class FacebookGraph {
    private static final String PICTURE = "/picture";
    private static final String PICTURES_PATH = "/pictures/";

    private final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    /** The path of each friend's current picture, under PICTURES_PATH. */
    private final Map<String, String> current = new ConcurrentHashMap<>();
    private final Map<String, byte[]> pictures = new ConcurrentHashMap<>();
    private final AtomicInteger versions = new AtomicInteger();

    public static FacebookGraph start() throws IOException {
        FacebookGraph graph = new FacebookGraph();
        System.setProperty(Utils.GRAPH_URL_PROPERTY, graph.url());
        return graph;
    }

    private FacebookGraph() throws IOException {
        server.createContext("/", this::answer);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void setPicture(String facebookId, byte[] image) {
        String path = facebookId + "/" + versions.incrementAndGet();
        pictures.put(path, image);
        current.put(facebookId, path);
    }

    public void stop() {
        System.clearProperty(Utils.GRAPH_URL_PROPERTY);
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = null;
        if (path.startsWith(PICTURES_PATH)) {
            body = pictures.get(path.substring(PICTURES_PATH.length()));
        } else if (path.endsWith(PICTURE)) {
            String picture = current.get(path.substring(1, path.length() - PICTURE.length()));
            if (picture != null) {
                try {
                    JSONObject data = new JSONObject().put("url", url() + PICTURES_PATH + picture);
                    body = new JSONObject().put("data", data).toString().getBytes(StandardCharsets.UTF_8);
                } catch (JSONException e) {
                    throw new IOException(e);
                }
            }
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
