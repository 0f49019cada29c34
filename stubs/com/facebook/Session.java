package com.facebook;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Facebook SDK 3.x Session. No one signs in to Facebook here: a run or a test
 * makes a session, puts in the Graph answers it should give (putGraphObject) and makes it the
 * active one (setActiveSession). Requests made with it return only those answers.
 */
public class Session {
    private static Session activeSession;

    private final Map<String, JSONObject> graphObjects = new HashMap<String, JSONObject>();

    public static synchronized Session getActiveSession() {
        return activeSession;
    }

    public static synchronized void setActiveSession(Session session) {
        activeSession = session;
    }

    /**
     * Sets the JSON object the Graph answers for graphPath, e.g. "/me/friends" with a "data" array
     * of {"id", "name"} objects.
     */
    public synchronized void putGraphObject(String graphPath, JSONObject graphObject) {
        graphObjects.put(graphPath, graphObject);
    }

    synchronized JSONObject getGraphObject(String graphPath) {
        return graphObjects.get(graphPath);
    }
}
