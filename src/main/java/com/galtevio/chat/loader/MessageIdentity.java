package com.galtevio.chat.loader;

import com.galtevio.mmssms.Message;
import com.galtevio.mmssms.SMSMessage;

/**
 * Names a message by its kind and id, before or without loading it. SMS and MMS ids are separate
 * spaces, so both are needed.
 */
public class MessageIdentity {
  public final boolean isSms;
  public final long id;

  public MessageIdentity(boolean isSms, long id) {
    this.isSms = isSms;
    this.id = id;
  }

  public boolean equalsMessage(Message message) {
    return message != null && message.id == id && isSms == (message instanceof SMSMessage);
  }

  @Override public boolean equals(Object obj) {
    if (!(obj instanceof MessageIdentity)) {
      return false;
    }
    final MessageIdentity other = (MessageIdentity) obj;
    return id == other.id && isSms == other.isSms;
  }

  @Override public int hashCode() {
    return 31 * (int) (id ^ (id >>> 32)) + (isSms ? 1231 : 1237);
  }
}
