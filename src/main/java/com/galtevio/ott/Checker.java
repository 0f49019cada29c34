/*
 * Runs one round of syncing on its own HandlerThread. It fetches from the server, applies delivery
 * and read receipts locally, stores new messages one by one, then acknowledges everything in a
 * single call. The three ToAck lists collect what is acknowledged. Only after a successful ack are
 * the received messages and sent-message records cleared locally. A fetch failure, an empty ack
 * and a finished ack all end in finishCheck, which quits the thread, so an instance serves one
 * check() only.
 */
package com.galtevio.ott;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.flurry.android.FlurryAgent;
import com.galtevio.R;
import com.galtevio.invite.Invite;
import com.galtevio.net.HelloAsyncHttpClient;
import com.galtevio.ott.readreceipts.ReadReceipt;
import com.galtevio.ott.readreceipts.ReadReceiptDatabase;
import com.galtevio.utils.CrashlyticsWrapper;
import com.galtevio.utils.ToastUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class Checker {
	
	private static final long QUIT_DELAY_MS = 500;
	/**
	 * Appended to each message's event name for the analytics event logged after a store succeeds
	 * or fails.
	 */
	private static final String EVENT_SUCCESS_SUFFIX = " received";
	private static final String EVENT_FAILURE_SUFFIX = " receive failed";
	
	private final Context context;
	private final CheckServerApi api;
	private final HandlerThread thread;
	private final Handler workHandler, mainHandler;
	private final List<String> messageIdsToAck;
	private final List<MessageReceipt> receiptsToAck;
	private final List<ReadReceipt> readReceiptsToAck;
	private final CheckerListener listener;
	
	Checker(Context context, HelloAsyncHttpClient client, CheckerListener listener) {
		this.context = context;
		this.listener = listener;
		api = new CheckServerApi(client, context);

		thread = new HandlerThread(Checker.class.getSimpleName());
		thread.start();
		workHandler = new Handler(thread.getLooper());
		mainHandler = new Handler(Looper.getMainLooper());

		messageIdsToAck = new ArrayList<String>();
		receiptsToAck = new ArrayList<MessageReceipt>();
		readReceiptsToAck = new ArrayList<ReadReceipt>();
	}
	
	public void check() {
		workHandler.post(new Runnable() {
			@Override
			public void run() {
				api.check(new CheckServerApi.CheckCallback() {
					@Override
					public void onSuccess(List<ParsedMessage> messages, List<MessageReceipt> receipts, List<ReadReceipt> readReceipts) {
						// Receipts are handled first because processMessages ends by sending the
						// ack, and all three lists must be filled by then.
						processReceipts(receipts);
						processReadReceipts(readReceipts);
						processMessages(messages.iterator());
					}
					
					@Override
					public void onFailure() {
						finishCheck();
					}
				});
			}
		});
	}

	/**
	 * For a FAILED receipt, the matching sent message, if one is found, is retried as SMS when it
	 * was an SMS. It is marked failed with a toast when it was not an SMS or the retry could not
	 * be queued.
	 */
	private void processReceipts(List<MessageReceipt> receipts) {
		SentMessages sentMessages = SentMessages.getInstance(context);
		ReadReceiptDatabase db = null;
		if (ReadReceiptDatabase.isEnabled(context)) {
			db = ReadReceiptDatabase.getInstance(context);
		}
		
		for (MessageReceipt receipt : receipts) {
			if (receipt.state == MessageReceipt.State.FAILED) {
				DbMessage dbm = sentMessages.getDbMessage(receipt.id, receipt.recipient);
				if (dbm != null) {
					boolean resent = false;
					if (dbm.isSms) {
						resent = dbm.resendAsSms(context);
						Invite.forceTemporarilyOffline(context, receipt.recipient);
					}
					
					if (!resent) {
						try {
							dbm.markFailed(context);
						} catch (Exception e) {
							CrashlyticsWrapper.logException(e);
							// If marking fails, the receipt is not added to receiptsToAck, so it
							// is left out of this ack and its read-receipt entry is kept.
							continue;
						}
						toastMessageFailure();
					}
				}
				
				if (db != null) {
					db.removeSentMessage(receipt.recipient, receipt.id);
				}
			} else if (db != null && receipt.state == MessageReceipt.State.DELIVERED_NO_READ) {
				db.removeAllSentMessages(receipt.recipient);
			}
			
			receiptsToAck.add(receipt);
		}
	}

	private void processReadReceipts(List<ReadReceipt> receipts) {
		// Only the local marking depends on the feature; the receipts are acknowledged either way.
		if (ReadReceiptDatabase.isEnabled(context)) {
			ReadReceiptDatabase db = ReadReceiptDatabase.getInstance(context);
			for (ReadReceipt receipt : receipts) {
				db.markSentAsRead(receipt.recipient, receipt.remoteId);
			}
		}
		
		readReceiptsToAck.addAll(receipts);
	}

	/**
	 * Walks the messages one step per posted runnable. Ids already stored are skipped. Other
	 * messages are stored, and the next step is queued from the store callback whether the store
	 * succeeded or failed.
	 */
	private void processMessages(final Iterator<ParsedMessage> it) {
		if (it.hasNext()) {
			final ParsedMessage pm = it.next();
			if (StoredReceivedMessages.isStored(context, pm.id)) {
				queueNextProcessMessage(it);
			} else {
				pm.store(context, new ParsedMessage.MessageStoreCallback() {
					@Override
					public void onSuccess() {
						FlurryAgent.logEvent(pm.getEventName() + EVENT_SUCCESS_SUFFIX);
						Invite.forceOtt(context, pm.from);
						queueNextProcessMessage(it);
					}

					@Override
					public void onFailure() {
						FlurryAgent.logEvent(pm.getEventName() + EVENT_FAILURE_SUFFIX);
						queueNextProcessMessage(it);
					}
				});			
			}
		} else {
			// The ack list takes the ids StoredReceivedMessages returns, rather than the ids from
			// this response.
			messageIdsToAck.addAll(StoredReceivedMessages.getIds(context));
			ack();
		}
	}

	private void queueNextProcessMessage(final Iterator<ParsedMessage> it) {
		// Posting to the worker handler instead of calling processMessages directly keeps the
		// stack from growing with each message and keeps each step on the worker thread.
		workHandler.post(new Runnable() {
			@Override
			public void run() {
				processMessages(it);
			}
		});
	}

	private void ack() {
		if (messageIdsToAck.isEmpty() && receiptsToAck.isEmpty() && readReceiptsToAck.isEmpty()) {
			finishCheck();
		} else {
			api.ack(messageIdsToAck, receiptsToAck, readReceiptsToAck, new CheckServerApi.AckCallback() {
				@Override
				public void onSuccess() {
					try {
						// Local cleanup follows a successful ack only, so an ack failure leaves
						// all records in place. Any exception is logged, and finishCheck still
						// runs through finally.
						if (!messageIdsToAck.isEmpty()) {
							StoredReceivedMessages.remove(context, messageIdsToAck);
						}
						
						if (!receiptsToAck.isEmpty()) {
							SentMessages sm = SentMessages.getInstance(context);
							for (MessageReceipt receipt : receiptsToAck) {
								sm.clearMessage(receipt.id, receipt.recipient);
							}
						}
					} catch (Exception e) {
						CrashlyticsWrapper.logException(e);
					} finally {
						finishCheck();
					}
				}
				
				@Override
				public void onFailure() {
					finishCheck();
				}
			});
		}
	}


	private void toastMessageFailure() {
		// Posted to the main handler so the toast is shown on the main thread.
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				ToastUtils.showLongTopToast(context, R.string.error_messaging_send_default);
			}
		});
	}
	
	private void finishCheck() {
		mainHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				thread.quit();
				listener.onCheckComplete();
			}
		}, QUIT_DELAY_MS);
	}
	
	static interface CheckerListener {
		void onCheckComplete();
	}
	
}
