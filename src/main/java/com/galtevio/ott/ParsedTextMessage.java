/*
 * An incoming text message that is stored synchronously. It is written as a received SMS, gets a
 * read-receipt entry when receipts are enabled, is marked as stored by id, and raises a
 * notification on the sender's thread.
 */
package com.galtevio.ott;

import android.content.Context;

import com.galtevio.contacts.Address;
import com.galtevio.mmssms.MMSSMSUtils;
import com.galtevio.mmssms.SMSStorer;
import com.galtevio.notifications.message.MessageNotification;
import com.galtevio.ott.readreceipts.ReadReceiptDatabase;
import com.galtevio.utils.CrashlyticsWrapper;

class ParsedTextMessage extends ParsedMessage {
  private static final String EVENT_NAME = EVENT_PREFIX + "text";

  final String text;

  ParsedTextMessage(String id, String from, String text) {
    super(id, from);
    this.text = text;
  }

  @Override
  void store(Context context, MessageStoreCallback callback) {
    // All steps run inside one try, so onSuccess is reported only when every step completes. Any
    // exception is logged and reported as a failure instead.
    try {
      SMSStorer.storeReceived(context, from, text);
      if (ReadReceiptDatabase.isEnabled(context)) {
        ReadReceiptDatabase db = ReadReceiptDatabase.getInstance(context);
        db.addReceivedMessage(from, id);
      }
      StoredReceivedMessages.add(context, id);
      MessageNotification.showMessage(context, new Address(from),
          MMSSMSUtils.getOrCreateThreadId(from), false);
    } catch (Exception e) {
      CrashlyticsWrapper.logException(e);
      callback.onFailure();
      return;
    }
    callback.onSuccess();
  }

  @Override
  String getEventName() {
    // Returns "ott text".
    return EVENT_NAME;
  }
}
