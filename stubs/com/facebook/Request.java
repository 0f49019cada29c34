package com.facebook;

import android.os.Bundle;

import com.facebook.model.GraphObject;

import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK 3.x Request. It asks no server: the response is the answer the
 * session was given for the path (see Session), or an error when there is no session or no
 * answer.
 */
public class Request {
    private final Session session;
    private final String graphPath;

    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod) {
        this.session = session;
        this.graphPath = graphPath;
    }

    public Response executeAndWait() {
        JSONObject answer = session == null ? null : session.getGraphObject(graphPath);
        if (answer == null) {
            return new Response(null, new FacebookRequestError("No answer for " + graphPath));
        }
        return new Response(new GraphObject(answer), null);
    }
}
