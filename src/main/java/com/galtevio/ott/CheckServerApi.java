/*
 * Talks to the messaging server over HTTP. A GET fetches pending incoming messages, delivery
 * receipts and read receipts and parses them into lists, and a POST acknowledges what the client
 * has handled. Both requests carry the same identity parameters, which getBaseParams builds from
 * the current install. Results come back only through the CheckCallback or AckCallback passed in.
 * On a network error, either call first lets RequestUtils react to a lost verification and then
 * reports failure.
 */
package com.galtevio.ott;

import android.content.Context;

import com.galtevio.CurrentInstall;
import com.galtevio.location.RawLocation;
import com.galtevio.net.HelloAsyncHttpClient;
import com.galtevio.net.HelloJsonHttpResponseHandler;
import com.galtevio.net.UriHelper;
import com.galtevio.ott.readreceipts.ReadReceipt;
import com.galtevio.ott.readreceipts.ReadReceiptDatabase;
import com.galtevio.utils.CrashlyticsWrapper;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class CheckServerApi {
	
	private static final String PATH_CHECK = "/api/ott_messages";
	private static final String PATH_ACK = "/api/ott_messages/ack";
	
	private static final String PARAM_INSTALL_ID = "install_id";
	private static final String PARAM_PHONE_NUMBER = "phone_number";
	private static final String PARAM_SECRET = "secret";
	/**
	 * Keys ending in [] are sent as lists of values rather than a single value.
	 */
	private static final String PARAM_MESSAGE_IDS = "message_ids[]";
	private static final String PARAM_RECEIPT_IDS = "receipt_message_ids[]";
	private static final String PARAM_RECEIPT_RECIPIENTS = "receipt_message_recipients[]";
	private static final String PARAM_READ_IDS = "read_message_ids[]";
	private static final String PARAM_READ_RECIPIENTS = "read_message_recipients[]";
	private static final String PARAM_FEATURE_READ_RECEIPTS = "read_receipts";
	
	private final HelloAsyncHttpClient client;
	private final Context context;
	
	CheckServerApi(HelloAsyncHttpClient client, Context context) {
		this.client = client;
		this.context = context;	
	}
	
	/**
	 * Issues the GET with the base parameters and hands the callback either three parsed lists or
	 * a bare failure.
	 */
	void check(final CheckCallback callback) {
		RequestParams params = getBaseParams();
		client.get(UriHelper.siteUrl(PATH_CHECK), params, new HelloJsonHttpResponseHandler() {
			private static final String PROP_MESSAGES = "messages";
			private static final String PROP_RECEIPTS = "receipts";
			private static final String PROP_READ_RECEIPTS = "read";
			private static final String PROP_MESSAGE_ID = "message_id";
			private static final String PROP_ID = "id";
			private static final String PROP_FROM = "from";
			private static final String PROP_TEXT = "text";
			private static final String PROP_CONTENT_TYPE = "content_type";
			private static final String PROP_URL = "url";
			private static final String PROP_CAPTION = "caption";
			private static final String PROP_IS_TAP = "is_tap";
			private static final String PROP_LOCATION = "location";
			private static final String PROP_LOCATION_LATITUDE = "latitude";
			private static final String PROP_LOCATION_LONGITUDE = "longitude";
			private static final String PROP_STATE = "state";
			private static final String PROP_RECIPIENT = "recipient";

			@Override
			public void onSuccess(JSONObject response) {
				try {
					// getJSONArray throws if the messages, receipts or read array is missing, so a
					// response without all three fails as a whole.
					JSONArray messagesJSON = response.getJSONArray(PROP_MESSAGES);
					int numMessages = messagesJSON.length();
					List<ParsedMessage> messages = new ArrayList<ParsedMessage>(numMessages);
					for (int i = 0; i < numMessages; i++) {
						JSONObject messageJSON = messagesJSON.getJSONObject(i);
						String id = messageJSON.getString(PROP_ID);
						String from = messageJSON.getString(PROP_FROM);
						ParsedMessage message;
						// An entry with a text key becomes a text message. Any other entry must
						// carry content_type, while url and caption default to null and is_tap to
						// false.
						if (messageJSON.has(PROP_TEXT)) {
							String text = messageJSON.getString(PROP_TEXT);
							message = new ParsedTextMessage(id, from, text);
						} else {
							String contentType = messageJSON.getString(PROP_CONTENT_TYPE);
							String url = messageJSON.optString(PROP_URL, null);
							boolean isTap = messageJSON.optBoolean(PROP_IS_TAP, false);
							String caption = messageJSON.optString(PROP_CAPTION, null);
							
							RawLocation location = null;
							// isNull is true both when location is absent and when it is JSON
							// null, so either case leaves location null. A present object must
							// hold both latitude and longitude or parsing fails.
							if (!messageJSON.isNull(PROP_LOCATION)) {
								JSONObject locationObj = messageJSON.getJSONObject(PROP_LOCATION);
								double latitude = locationObj.getDouble(PROP_LOCATION_LATITUDE);
								double longitude = locationObj.getDouble(PROP_LOCATION_LONGITUDE);
								location = new RawLocation(latitude, longitude);
							}
							
							message = new ParsedMediaMessage(id, from, contentType, url, isTap, caption, location);
						}
						messages.add(message);
					}
					
					JSONArray receiptsJSON = response.getJSONArray(PROP_RECEIPTS);
					int numReceipts = receiptsJSON.length();
					List<MessageReceipt> receipts = new ArrayList<MessageReceipt>(numReceipts);
					for (int i = 0; i < numReceipts; i++) {
						JSONObject receiptJSON = receiptsJSON.getJSONObject(i);
						String messageId = receiptJSON.getString(PROP_MESSAGE_ID);
						String recipient = receiptJSON.getString(PROP_RECIPIENT);
						// toState throws IllegalArgumentException for an unknown state string, and
						// the second catch below turns that into a failure.
						MessageReceipt.State state = MessageReceipt.State.toState(
								receiptJSON.getString(PROP_STATE));
							
						receipts.add(new MessageReceipt(messageId, recipient, state));
					}
					
					JSONArray readJSON = response.getJSONArray(PROP_READ_RECEIPTS);
					int numRead = readJSON.length();
					List<ReadReceipt> readReceipts = new ArrayList<ReadReceipt>(numRead);
					for (int i = 0; i < numRead; i++) {
						JSONObject read = readJSON.getJSONObject(i);
						String messageId = read.getString(PROP_MESSAGE_ID);
						String recipient = read.getString(PROP_RECIPIENT);
						
						readReceipts.add(new ReadReceipt(messageId, recipient));
					}
					
					callback.onSuccess(messages, receipts, readReceipts);
				} catch (JSONException e) {
					CrashlyticsWrapper.logException(e);
					callback.onFailure();
				} catch (IllegalArgumentException e) {
					CrashlyticsWrapper.logException(e);
					callback.onFailure();
				}
			}
			
			@Override
			public void onFailure(Throwable error, String content) {
				RequestUtils.checkAndHandleLostVerification(context, error);
				callback.onFailure();
			}
		});
	}
	
	/**
	 * Sends one POST acknowledging message ids, delivery receipts and read receipts. All three
	 * collections must be non-null, and an empty one leaves its parameters out of the request. The
	 * callback's onSuccess is called without the response body being read.
	 */
	void ack(Collection<String> messageIds, Collection<MessageReceipt> receipts, Collection<ReadReceipt> read, final AckCallback callback) {
		RequestParams params = getBaseParams();
		if (!messageIds.isEmpty()) {
			params.put(PARAM_MESSAGE_IDS, new ArrayList<String>(messageIds));
		}
		
		if (!receipts.isEmpty()) {
			int numReceipts = receipts.size();
			ArrayList<String> receiptMessageIds = new ArrayList<String>(numReceipts);
			ArrayList<String> receiptPhoneNumbers = new ArrayList<String>(numReceipts);
			// Both lists are filled in the same loop, so the id and recipient of each receipt stay
			// at the same index, as the server pairs them.
			for (MessageReceipt receipt : receipts) {
				receiptMessageIds.add(receipt.id);
				receiptPhoneNumbers.add(receipt.recipient);
			}
			
			params.put(PARAM_RECEIPT_IDS, receiptMessageIds);
			params.put(PARAM_RECEIPT_RECIPIENTS, receiptPhoneNumbers);
		}
		
		if (!read.isEmpty()) {
			int numRead = read.size();
			ArrayList<String> readMessageIds = new ArrayList<String>(numRead);
			ArrayList<String> readPhoneNumbers = new ArrayList<String>(numRead);
			// Read receipts contribute their remoteId, paired by index with the recipient in the
			// same way as the delivery receipts above.
			for (ReadReceipt receipt : read) {
				readMessageIds.add(receipt.remoteId);
				readPhoneNumbers.add(receipt.recipient);
			}
			
			params.put(PARAM_READ_IDS, readMessageIds);
			params.put(PARAM_READ_RECIPIENTS, readPhoneNumbers);
		}
		
		client.post(UriHelper.siteUrl(PATH_ACK), params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String content) {
				callback.onSuccess();
			}
			
			@Override
			public void onFailure(Throwable error, String content) {
				RequestUtils.checkAndHandleLostVerification(context, error);
				callback.onFailure();
			}
		});
	}
	
	/**
	 * Builds the parameters shared by both requests: install id, verified phone number, secret,
	 * and a read_receipts flag. The flag is "1" when ReadReceiptDatabase reports the feature
	 * enabled and "0" otherwise.
	 */
	private RequestParams getBaseParams() {
		RequestParams params = new RequestParams();
		params.put(PARAM_INSTALL_ID, CurrentInstall.getInstallId(context));
		params.put(PARAM_PHONE_NUMBER, CurrentInstall.getVerifiedNumber(context));
		params.put(PARAM_SECRET, CurrentInstall.getSecret(context));
		params.put(PARAM_FEATURE_READ_RECEIPTS, ReadReceiptDatabase.isEnabled(context) ? "1" : "0");
		
		return params;
	}
	
	/**
	 * Receives the result of check. onSuccess gets the lists in the order the server sent them,
	 * and any of them may be empty.
	 */
	static interface CheckCallback {
		void onSuccess(List<ParsedMessage> messages, List<MessageReceipt> receipts, List<ReadReceipt> readReceipts);
		void onFailure();
	}
	
	static interface AckCallback {
		void onSuccess();
		void onFailure();
	}
	
}
