package com.facebook.model;

import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK 3.x GraphUser: a Graph user's id and name.
 */
public class GraphUser extends GraphObject {

    public GraphUser(JSONObject json) {
        super(json);
    }

    public String getId() {
        return getInnerJSONObject().optString("id", null);
    }

    public String getName() {
        return getInnerJSONObject().optString("name", null);
    }
}
