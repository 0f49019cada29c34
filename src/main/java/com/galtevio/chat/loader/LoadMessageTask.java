package com.galtevio.chat.loader;

import android.content.Context;

import com.galtevio.chat.ChatThreadQuery;
import com.galtevio.mmssms.Message;

/**
 * Reloads one message of the thread after it changed. The result is null when the message is
 * gone.
 */
abstract class LoadMessageTask extends ExecutableTask<Message> {
  private final Context context;
  private final long threadId;
  private final MessageIdentity messageIdentity;

  LoadMessageTask(Context context, long threadId, MessageIdentity messageIdentity) {
    this.context = context;
    this.threadId = threadId;
    this.messageIdentity = messageIdentity;
  }

  boolean willLoadMessage(MessageIdentity identity) {
    return messageIdentity.equals(identity);
  }

  @Override protected Message doInBackground(Void... params) {
    return ChatThreadQuery.findMessage(context, threadId, messageIdentity.id, messageIdentity.isSms);
  }
}
