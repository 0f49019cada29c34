package com.facebook.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Facebook SDK 3.x GraphObject: a JSON object from the Graph. Its typed views
 * (such as GraphUser) are subclasses made from the JSON object.
 */
public class GraphObject {
    private final JSONObject json;

    public GraphObject(JSONObject json) {
        this.json = json;
    }

    public JSONObject getInnerJSONObject() {
        return json;
    }

    /**
     * Returns the objects of the named array as the given type, or null if there is no such
     * array.
     */
    public <T extends GraphObject> List<T> getPropertyAsList(String propertyName, Class<T> type) {
        JSONArray array = json.optJSONArray(propertyName);
        if (array == null) {
            return null;
        }
        List<T> list = new ArrayList<T>(array.length());
        try {
            for (int i = 0; i < array.length(); i++) {
                list.add(type.getConstructor(JSONObject.class).newInstance(array.getJSONObject(i)));
            }
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        return list;
    }
}
