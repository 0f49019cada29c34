package com.leanplum;

import android.content.Context;

import com.leanplum.callbacks.StartCallback;

import java.util.Map;

/**
 * Stand-in for the Leanplum SDK's Leanplum class, which no registry serves. Tracked events are
 * dropped and no server is asked: start answers at once with success, and the variables keep
 * their declared values.
 */
public class Leanplum {

    public static void setAppIdForProductionMode(String appId, String accessKey) {
    }

    public static void setAppIdForDevelopmentMode(String appId, String accessKey) {
    }

    public static void start(Context context, StartCallback callback) {
        callback.onResponse(true);
    }

    public static void track(String event) {
    }

    public static void track(String event, Map<String, ?> params) {
    }
}
