/*
 * Keeps a factory, a message list and their locations from construction and, on the worker thread,
 * hands them to the factory, whose entry list becomes the task's result.
 */
package com.galtevio.chat.loader;

import com.galtevio.chat.entries.ChatEntry;
import com.galtevio.location.RawLocation;
import com.galtevio.mmssms.Message;

import java.util.List;
import java.util.Map;

/**
 * Builds the chat entries for a copy of the held messages in the background.
 */
abstract class RebuildEntriesTask extends ExecutableTask<List<ChatEntry>> {
  private final ChatEntryFactory factory;
  private final List<Message> messages;
  private final Map<Message, RawLocation> locations;

  RebuildEntriesTask(ChatEntryFactory factory, List<Message> messages,
                     Map<Message, RawLocation> locations) {
    this.factory = factory;
    this.messages = messages;
    this.locations = locations;
  }

  /**
   * Reads only what the constructor captured, so it needs no main-thread state while it runs.
   */
  @Override protected List<ChatEntry> doInBackground(Void... params) {
    return factory.buildEntries(messages, locations);
  }
}
