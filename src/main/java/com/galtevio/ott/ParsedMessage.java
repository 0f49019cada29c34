/*
 * The base for a received OTT message, holding its server id and sender. Subclasses store the
 * message, report the result through the callback, and build their analytics event name from
 * EVENT_PREFIX.
 */
package com.galtevio.ott;

import android.content.Context;

abstract class ParsedMessage {
  protected static final String EVENT_PREFIX = "ott ";

  interface MessageStoreCallback {
    void onSuccess();
    void onFailure();
  }

  final String id;
  final String from;

  protected ParsedMessage(String id, String from) {
    this.id = id;
    this.from = from;
  }

  abstract void store(Context context, MessageStoreCallback callback);
  abstract String getEventName();
}
