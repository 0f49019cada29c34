/*
 * An incoming media message that, when stored, may download its attachment and then writes the
 * message into the local MMS store. store either downloads url asynchronously or goes on with no
 * attachment. Both paths end in storeMediaMessage, which builds a retrieve PDU, stores it, adds a
 * read-receipt entry, saves any location against the new MMS row, shows a notification and marks
 * the id as stored. Each path ends in exactly one callback, either onSuccess or onFailure.
 */
package com.galtevio.ott;

import android.content.ContentUris;
import android.content.Context;

import com.galtevio.contacts.Address;
import com.galtevio.google.android.mms.pdu.RetrieveConf;
import com.galtevio.location.LocationDatabase;
import com.galtevio.location.RawLocation;
import com.galtevio.mmssms.MMSPduBuilder;
import com.galtevio.mmssms.MMSStorer;
import com.galtevio.net.HelloAsyncHttpClient;
import com.galtevio.notifications.message.MessageNotification;
import com.galtevio.ott.readreceipts.ReadReceiptDatabase;
import com.galtevio.utils.CrashlyticsWrapper;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BinaryHttpResponseHandler;

class ParsedMediaMessage extends ParsedMessage {
  private static final String EVENT_TAP = "tap";
  private static final String EVENT_IMAGE = "image";
  /**
   * A single pattern that matches any content type, so the binary handler accepts whatever type
   * the server returns.
   */
  private static final String[] ALLOW_ALL = new String[] { ".*" };

  final String contentType;
  final String url;
  final boolean isTap;
  final String caption;
  final RawLocation location;

  ParsedMediaMessage(String id, String from, String contentType, String url, boolean isTap,
      String caption, RawLocation location) {
    super(id, from);
    this.contentType = contentType;
    this.url = url;
    this.isTap = isTap;
    this.caption = caption;
    this.location = location;
  }

  @Override
  void store(final Context context, final MessageStoreCallback callback) {
    if (url == null) {
      storeMediaMessage(context, callback, null);
    } else {
      AsyncHttpClient client = new AsyncHttpClient();
      // Requests run on the app's request pool, sized to the client's connection limit.
      client.setThreadPool(new HelloAsyncHttpClient.RequestPool(client.getMaxConnections()));
      client.get(url, new BinaryHttpResponseHandler(ALLOW_ALL) {
        @Override
        public void onSuccess(byte[] binaryData) {
          storeMediaMessage(context, callback, binaryData);
        }

        @Override
        public void onFailure(Throwable error, String content) {
          callback.onFailure();
        }
      });
    }
  }

  @Override
  String getEventName() {
    // Returns "ott tap" or "ott image".
    return EVENT_PREFIX + (isTap ? EVENT_TAP : EVENT_IMAGE);
  }

  private void storeMediaMessage(Context context, MessageStoreCallback callback, byte[] binaryData) {
    try {
      MMSPduBuilder.ImageData data = null;
      // When no bytes were downloaded, data stays null and the PDU is built without an image.
      if (binaryData != null) {
        data = new MMSPduBuilder.ImageData(binaryData, contentType);
      }

      RetrieveConf mes = MMSPduBuilder.createMediaSmsRetrieveConf(from, data, isTap, caption);
      MMSStorer.Result result = MMSStorer.store(context, mes);
      if (ReadReceiptDatabase.isEnabled(context)) {
        ReadReceiptDatabase db = ReadReceiptDatabase.getInstance(context);
        db.addReceivedMessage(from, id);
      }

      if (location != null) {
        // The location is keyed by the new MMS row id, parsed from the stored URI, together with
        // the transaction id.
        LocationDatabase.getInstance(context).storeLocation(
            ContentUris.parseId(result.mmsUri), result.transactionId, location);
      }
      MessageNotification.showMessage(context, new Address(from), result.threadId, true);
      // The id is marked as stored only after every earlier step has succeeded.
      StoredReceivedMessages.add(context, id);
    } catch (Exception e) {
      CrashlyticsWrapper.logException(e);
      callback.onFailure();
      return;
    }
    callback.onSuccess();
  }
}
