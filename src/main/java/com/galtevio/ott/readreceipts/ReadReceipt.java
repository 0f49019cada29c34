/*
 * Pairs a remote message id with its recipient.
 */
package com.galtevio.ott.readreceipts;

public class ReadReceipt {
	public final String remoteId;
	public final String recipient;

	public ReadReceipt(String remoteId, String recipient) {
		this.remoteId = remoteId;
		this.recipient = recipient;
	}
}
