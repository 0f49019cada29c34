/*
 * An outgoing text that has not yet been written locally.
 */
package com.galtevio.ott;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;

import com.galtevio.mmssms.SMSStorer;

class UnstoredText {
  final String text;
  final String recipientPhoneNumber;

  UnstoredText(String text, String recipientPhoneNumber) {
    this.text = text;
    this.recipientPhoneNumber = recipientPhoneNumber;
  }

  /**
   * Writes the text to the sent SMS store, takes the row id from the returned URI, and records the
   * message as sending before returning. A storage exception propagates, and then nothing is
   * recorded.
   */
  StoredText store(Context context) throws SMSStorer.SMSStorerException {
    Uri uri = SMSStorer.storeSent(context, recipientPhoneNumber, text);
    long dbId = ContentUris.parseId(uri);
    SendingMessages sendingMessages = SendingMessages.getInstance();
    sendingMessages.recordMessage(new DbMessage(true, dbId));
    return new StoredText(text, recipientPhoneNumber, dbId);
  }
}
