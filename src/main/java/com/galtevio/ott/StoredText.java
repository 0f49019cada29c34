/*
 * An outgoing text paired with the local SMS row id it was written to.
 */
package com.galtevio.ott;

class StoredText {
  final String text;
  final String recipientPhoneNumber;
  final long dbId;

  StoredText(String text, String recipientPhoneNumber, long dbId) {
    this.text = text;
    this.recipientPhoneNumber = recipientPhoneNumber;
    this.dbId = dbId;
  }
}
