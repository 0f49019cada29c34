package com.galtevio.chat.loader;

import android.content.Context;

import com.galtevio.location.LocationDatabase;
import com.galtevio.location.RawLocation;
import com.galtevio.mmssms.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One loaded batch, oldest first, with the stored locations of its media SMS. ChatDataMessages
 * trims messages in place when it drops duplicates.
 */
class LoadMessagesTaskResult {
  final List<Message> messages;
  final Map<Message, RawLocation> locations;

  /**
   * Runs on the background thread. Only media SMS carry a location, and only they have the
   * transaction id the location table is keyed on.
   */
  LoadMessagesTaskResult(Context context, List<Message> messages) {
    final List<Message> mediaSms = new ArrayList<Message>();
    for (final Message message : messages) {
      if (message.isMediaSms()) {
        mediaSms.add(message);
      }
    }

    this.messages = messages;
    this.locations = mediaSms.isEmpty()
        ? new HashMap<Message, RawLocation>()
        : LocationDatabase.getInstance(context).getLocations(mediaSms);
  }
}
