/*
 * Holds the messages of one conversation thread and keeps them current, loading them in batches of
 * twenty through background tasks that run one after another. A change to the thread's content URI
 * triggers a load of newer messages, and a mutation event for a single SMS or MMS queues a reload
 * of that message. After a change to the list, the messages are turned into chat entries by a
 * background rebuild and passed to the listener, but only while resumed; a change made while
 * paused is delivered on resume. Callers use build() to start, loadOlderMessages() for history and
 * shutdown() to stop observing.
 */
package com.galtevio.chat.loader;

import android.content.ContentUris;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.galtevio.chat.entries.ChatEntry;
import com.galtevio.location.RawLocation;
import com.galtevio.mmssms.Message;
import com.galtevio.mmssms.MessageMutationEvents;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ChatData {
  /**
   * Starts paused, so nothing reaches the listener until resume() is called.
   */
  private boolean isPaused = true;
  /**
   * Set when the list changes, and cleared only once the listener has been given the rebuilt
   * entries.
   */
  private boolean hasUndeliveredUpdates = false;
  private boolean isShutdown = false;
  /**
   * Cleared when a load of older messages brings nothing new; after that, loadOlderMessages does
   * nothing.
   */
  private boolean hasOlderMessages = true;
  private RebuildEntriesTask rebuildTask;

  private LoadOldMessagesTask loadOldMessages = null;
  private LoadNewMessagesTask loadNewMessages = null;

  /**
   * Single-message reloads that can run now.
   */
  private final List<LoadMessageTask> loadModifiedMessagesTasks = new ArrayList<LoadMessageTask>();
  /**
   * Reloads held back until a new or old batch changes the list, because their message was not in
   * it yet.
   */
  private final List<LoadMessageTask> loadDelayedModifiedMessagesTasks = new ArrayList<LoadMessageTask>();
  /**
   * The running task, or null when idle; each task's completion starts the next one, so only one
   * runs at a time.
   */
  private ExecutableTask<?> currentTask = null;

  private static final int NUM_PER_BATCH = 20;

  private final long threadId;
  private final Context appContext;
  private final ChatDataMessages messages;
  private final ChatEntryFactory factory;
  private final ThreadObserver dbChangeObserver;
  private final Listener listener;

  public ChatData(Context context, long threadId, Listener listener, ChatEntryFactory factory) {
    this.listener = listener;
    this.factory = factory;
    this.appContext = context.getApplicationContext();
    this.threadId = threadId;
    this.messages = new ChatDataMessages();
    this.dbChangeObserver = new ThreadObserver();

    final Uri threadUri = Uri.parse("content://mms-sms/conversations/" + threadId);
    context.getContentResolver().registerContentObserver(threadUri, false, dbChangeObserver);
    // Registered globally, and cleared again by shutdown().
    MessageMutationEvents.setListener(new MessageMutationObserver());
  }

  public void pause() {
    isPaused = true;
  }

  public void resume() {
    isPaused = false;
    // Delivers updates that arrived while paused.
    if (hasUndeliveredUpdates) {
      updateListener();
    }
  }

  public void build() {
    // Shows what is already held right away, then loads anything newer.
    if (!messages.isEmpty()) {
      updateListener();
    }

    update();
  }

  public void update() {
    enqueueLoadNewTask();
  }

  public void loadOlderMessages() {
    // Can't call this until we've got messages. call build() first.
    if (messages.isEmpty()) {
      return;
    }

    if (hasOlderMessages) {
      enqueueLoadOldMessagesTask();
    }
  }

  public void shutdown() {
    isShutdown = true;
    appContext.getContentResolver().unregisterContentObserver(dbChangeObserver);
    MessageMutationEvents.clearListener();
    if (currentTask != null) {
      currentTask.cancel(true);
    }

    if (rebuildTask != null) {
      rebuildTask.cancel(true);
      rebuildTask = null;
    }
  }

  private void runNextTask() {
    final ExecutableTask<?> task = getNextTask();
    if (task == null) {
      // Marks the queue idle, so the next enqueue starts its task directly.
      currentTask = null;
    } else {
      currentTask = task;
      task.executeInParallel();
    }
  }

  private ExecutableTask<?> getNextTask() {
    // Tasks run one at a time: modified-message loads first, then new messages,
    // then older messages.
    final ExecutableTask<?> task;

    if (!loadModifiedMessagesTasks.isEmpty()) {
      task = loadModifiedMessagesTasks.get(0);
      loadModifiedMessagesTasks.remove(0);
    } else if (loadNewMessages != null) {
      task = loadNewMessages;
      loadNewMessages = null;
    } else if (loadOldMessages != null) {
      task = loadOldMessages;
      loadOldMessages = null;
    } else {
      task = null;
    }

    return task;
  }

  private void runNextTaskIfIdle() {
    if (currentTask == null) {
      runNextTask();
    }
  }

  /**
   * Allows load-message-modified tasks to run. This should be called when
   * a message load task modifies the messages in chat data.
   */
  private void allowDelayedModificationTasks() {
    loadModifiedMessagesTasks.addAll(loadDelayedModifiedMessagesTasks);
    loadDelayedModifiedMessagesTasks.clear();
  }

  private void enqueueLoadNewTask() {
    // At most one new-message load is pending; another update() while it waits just reuses it.
    if (loadNewMessages == null) {
      loadNewMessages = new LoadNewMessagesTask(appContext, threadId, NUM_PER_BATCH) {
        @Override protected Message getNewestMessage() {
          return messages.getNewestMessage();
        }

        @Override protected void onPostExecute(LoadMessagesTaskResult result) {
          // Only a batch that actually changed the list triggers a rebuild and releases delayed
          // reloads, which may now find their message.
          if (!result.messages.isEmpty() && messages.append(result.messages, result.locations)) {
            updateListener();
            allowDelayedModificationTasks();
          }

          // Chains to the next queued task, or marks the queue idle.
          runNextTask();
        }
      };
    }

    runNextTaskIfIdle();
  }

  private void enqueueLoadOldMessagesTask() {
    if (loadOldMessages == null) {
      loadOldMessages = new LoadOldMessagesTask(appContext, NUM_PER_BATCH) {
        @Override protected Message getOldestMessage() {
          final Message oldest = messages.getOldestMessage();
          if (oldest == null) {
            throw new IllegalStateException("Cannot load messages older than nothing");
          }
          return oldest;
        }

        @Override protected void onPostExecute(LoadMessagesTaskResult result) {
          // An empty batch, or one that prepend reports as no change, is taken as the end of the
          // history.
          if (!result.messages.isEmpty() && messages.prepend(result.messages, result.locations)) {
            updateListener();
            allowDelayedModificationTasks();
          } else {
            // For whatever reason, there are no more older messages available.
            hasOlderMessages = false;
          }

          runNextTask();
        }
      };
    }

    runNextTaskIfIdle();
  }

  private void enqueueLoadMessageTask(final MessageIdentity messageIdentity, boolean needsFreshData) {
    final List<LoadMessageTask> queue;
    // A retry after a failed replace, or a message not yet loaded, waits in the delayed queue
    // until the list changes; a message already held is reloaded at once.
    if (needsFreshData) {
      queue = loadDelayedModifiedMessagesTasks;
    } else if (messages.contains(messageIdentity)) {
      queue = loadModifiedMessagesTasks;
    } else {
      queue = loadDelayedModifiedMessagesTasks;
    }

    // Check to see if we're already loading this message
    for (final LoadMessageTask task : loadModifiedMessagesTasks) {
      if (task.willLoadMessage(messageIdentity)) {
        return;
      }
    }

    for (final LoadMessageTask task : loadDelayedModifiedMessagesTasks) {
      if (task.willLoadMessage(messageIdentity)) {
        if (queue == loadModifiedMessagesTasks) {
          // The message is already loaded, but its task is in the delayed queue, so move it to the unconditional queue.
          loadModifiedMessagesTasks.add(task);
          loadDelayedModifiedMessagesTasks.remove(task);
        }

        return;
      }
    }

    final LoadMessageTask task = new LoadMessageTask(appContext, threadId, messageIdentity) {
      @Override protected void onPostExecute(Message result) {
        // A null result is treated as the message no longer existing, so it is removed from the
        // list.
        if (result == null) {
          messages.remove(messageIdentity);
          updateListener();
        } else if (result.isPartiallyLoaded() || result.threadId != ChatData.this.threadId) {
          // no-op
        } else {
          if (messages.replace(result)) {
            updateListener();
          } else {
            // Not in the list yet; retry once the chat data has been modified.
            enqueueLoadMessageTask(messageIdentity, true);
          }
        }

        runNextTask();
      }
    };

    queue.add(task);
    runNextTaskIfIdle();
  }

  private void updateListener() {
    // Set before the pause check so that resume() can deliver a change made while paused.
    hasUndeliveredUpdates = true;

    if (rebuildTask != null) {
      // Only the newest snapshot is delivered; an older rebuild still running is abandoned.
      rebuildTask.cancel(true);
    }

    if (!isPaused) {
      // Taken once, so the listener gets the same location map the entries were built from.
      final Map<Message, RawLocation> locationMap = messages.getLocations();

      rebuildTask = new RebuildEntriesTask(factory, messages.getAllMessages(), locationMap) {
        @Override protected void onPostExecute(List<ChatEntry> result) {
          rebuildTask = null;

          // If paused during the rebuild, hasUndeliveredUpdates stays set, so resume() rebuilds
          // again.
          if (!isPaused) {
            listener.chatUpdated(result, messages.getAndClearHasUnreadMessages(), locationMap);
            hasUndeliveredUpdates = false;
          }
        }
      };
      rebuildTask.executeInParallel();
    }
  }

  private class ThreadObserver extends ContentObserver {
    ThreadObserver() {
      // Bound to the main looper, so onChange runs on the main thread.
      super(new Handler(Looper.getMainLooper()));
    }

    @Override public void onChange(boolean selfChange) {
      // Ignores notifications that arrive after shutdown.
      if (!isShutdown) {
        update();
      }
    }
  }

  private class MessageMutationObserver implements MessageMutationEvents.Listener {
    @Override public void onMessageMutation(Uri staleUri) {
      // Only URIs with the sms or mms authority are taken to name a single message.
      final boolean isSms = "sms".equals(staleUri.getAuthority());
      final boolean isMms = "mms".equals(staleUri.getAuthority());

      if (isSms || isMms) {
        long id = -1;
        try {
          // A URI with no numeric last segment leaves id at -1 or throws, and is then ignored.
          id = ContentUris.parseId(staleUri);
        } catch (RuntimeException e) {
        }
        if (id >= 0) {
          enqueueLoadMessageTask(new MessageIdentity(isSms, id), false);
        }
      }
    }
  }

  public static interface Listener {
    void chatUpdated(List<ChatEntry> entries, boolean hasUnreadMessages,
                     Map<Message, RawLocation> locationsIndexedByMessage);
  }
}
