package com.galtevio.chat.loader;

import android.content.Context;

import com.galtevio.chat.ChatThreadQuery;
import com.galtevio.mmssms.Message;

/**
 * Loads the batch before the oldest held message (that one included; ChatDataMessages drops what
 * it already holds).
 */
abstract class LoadOldMessagesTask extends ExecutableTask<LoadMessagesTaskResult> {
  private final Context context;
  private final int numPerBatch;
  private Message oldestMessage;

  LoadOldMessagesTask(Context context, int numPerBatch) {
    this.context = context;
    this.numPerBatch = numPerBatch;
  }

  /**
   * Asked on the main thread when the task starts, since the held list changes only there.
   */
  protected abstract Message getOldestMessage();

  @Override protected void onPreExecute() {
    oldestMessage = getOldestMessage();
  }

  @Override protected LoadMessagesTaskResult doInBackground(Void... params) {
    return new LoadMessagesTaskResult(context,
        ChatThreadQuery.olderQuery(context, oldestMessage, numPerBatch));
  }
}
