package com.galtevio.chat.loader;

import android.content.Context;

import com.galtevio.chat.ChatThreadQuery;
import com.galtevio.mmssms.Message;

/**
 * Loads the thread's newest batch while nothing is held, and afterwards every message from the
 * newest held one on (that one included; ChatDataMessages drops what it already holds).
 */
abstract class LoadNewMessagesTask extends ExecutableTask<LoadMessagesTaskResult> {
  private final Context context;
  private final long threadId;
  private final int numPerBatch;
  private Message newestMessage;

  LoadNewMessagesTask(Context context, long threadId, int numPerBatch) {
    this.context = context;
    this.threadId = threadId;
    this.numPerBatch = numPerBatch;
  }

  /**
   * Asked on the main thread when the task starts, since the held list changes only there.
   */
  protected abstract Message getNewestMessage();

  @Override protected void onPreExecute() {
    newestMessage = getNewestMessage();
  }

  @Override protected LoadMessagesTaskResult doInBackground(Void... params) {
    return new LoadMessagesTaskResult(context, newestMessage == null
        ? ChatThreadQuery.numMostRecentQuery(context, threadId, numPerBatch)
        : ChatThreadQuery.recentQuery(context, newestMessage));
  }
}
