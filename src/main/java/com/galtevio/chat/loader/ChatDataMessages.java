package com.galtevio.chat.loader;

import com.galtevio.chat.MessageDateAscendingComparator;
import com.galtevio.location.RawLocation;
import com.galtevio.mmssms.Message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps messages sorted ascending by date, plus an unread set and locations keyed by message.
 */
class ChatDataMessages {
  private Message oldestMessage;
  private Message newestMessage;
  private final List<Message> messages = new ArrayList<Message>();
  private final Set<Message> unreadMessages = new HashSet<Message>();
  private final Map<Message, RawLocation> locations = new HashMap<Message, RawLocation>();
  private final MessageDateAscendingComparator sorter = new MessageDateAscendingComparator();

  Message getNewestMessage() {
    return newestMessage;
  }

  Message getOldestMessage() {
    return oldestMessage;
  }

  boolean isEmpty() {
    return messages.isEmpty();
  }

  List<Message> getAllMessages() {
    return new ArrayList<Message>(messages);
  }

  public Map<Message,RawLocation> getLocations() {
    return new HashMap<Message, RawLocation>(locations);
  }

  boolean getAndClearHasUnreadMessages() {
    final boolean hadUnread = !unreadMessages.isEmpty();
    unreadMessages.clear();
    return hadUnread;
  }

  boolean append(List<Message> newMessages, Map<Message, RawLocation> locations) {
    // Read before adding: the oldest message is set only when the first batch fills the list, and
    // later appends only move the newest.
    final boolean empty = messages.isEmpty();
    // deduplicateAndAdd trims newMessages in place, so everything after this sees only messages
    // that were not already held.
    if (deduplicateAndAdd(newMessages)) {
      this.locations.putAll(locations);
      final Set<Message> newUnreadMessages = unreadMessages(newMessages);
      unreadMessages.removeAll(newMessages);
      unreadMessages.addAll(newUnreadMessages);

      updateNewestMessage();

      if (empty) {
        updateOldestMessage();
      }

      return true;
    } else {
      return false;
    }
  }

  boolean prepend(List<Message> newMessages, Map<Message, RawLocation> locations) {
    if (deduplicateAndAdd(newMessages)) {
      this.locations.putAll(locations);
      updateOldestMessage();
      return true;
    } else {
      return false;
    }
  }

  boolean replace(Message message) {
    // Matching relies on Message.equals. The list is re-sorted because the replacement's date may
    // differ.
    if (messages.remove(message)) {
      messages.add(message);
      Collections.sort(messages, sorter);
      return true;
    }

    return false;
  }

  void remove(MessageIdentity messageId) {
    for (final Iterator<Message> i = messages.iterator(); i.hasNext();) {
      final Message m = i.next();
      if (messageId.equalsMessage(m)) {
        i.remove();
        // Removes only the first match.
        return;
      }
    }
  }

  boolean contains(MessageIdentity identity) {
    for (final Message m : messages) {
      if (identity.equalsMessage(m)) {
        return true;
      }
    }
    return false;
  }

  private boolean deduplicateAndAdd(List<Message> newMessages) {
    // This mutates the caller's list. A batch of 20 that is all already present leaves it empty
    // and returns false.
    newMessages.removeAll(messages);

    if (newMessages.isEmpty()) {
      return false;
    }

    messages.addAll(newMessages);
    Collections.sort(messages, sorter);

    return true;
  }

  private void updateNewestMessage() {
    if (!messages.isEmpty()) {
      newestMessage = messages.get(messages.size() - 1);
    }
  }

  private void updateOldestMessage() {
    if (!messages.isEmpty()) {
      oldestMessage = messages.get(0);
    }
  }

  private static Set<Message> unreadMessages(List<Message> messages) {
    final Set<Message> unread = new HashSet<Message>();

    for (final Message message : messages) {
      // Unread means received and not read, so your own sent messages never count.
      if (!message.isSent() && !message.read) {
        unread.add(message);
      }
    }

    return unread;
  }

}
