/*
 * Sends each analytics event, with optional string parameters, to both Flurry and the Leanplum
 * wrapper. The three-argument form first wraps its single key/value pair in a new map.
 */
package com.galtevio.utils;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public class HelloEvent {

    public static void logEvent(String event) {
        FlurryAgent.logEvent(event);
        LeanplumHelper.logEvent(event);
    }

    public static void logEvent(String event, Map<String, String> encodedValues) {
        FlurryAgent.logEvent(event, encodedValues);
        LeanplumHelper.logEvent(event, encodedValues);
    }

    public static void logEvent(String event, String param, String value) {
        Map<String, String> params = new HashMap<>();
        params.put(param, value);
        FlurryAgent.logEvent(event, params);
        LeanplumHelper.logEvent(event, params);
    }
}
