/*
 * Sends and downloads MMS messages over the mobile network. Each send method builds a SendTask
 * whose buildSendReq runs in the background. doInBackground composes the PDU bytes and stores new
 * messages in the Sent box, then onPostExecute hands the result to send. send checks mobile data,
 * airplane mode and APN data, then brings up the mobile network to the MMSC host and posts the
 * bytes. The stored message's status is updated through MMSStorer, and every branch of send ends
 * in sendFinished. Downloads bring up the network to the content host, fetch the PDU, then store
 * it and show a notification.
 */
package com.galtevio.mmssms;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.flurry.android.FlurryAgent;
import com.galtevio.R;
import com.galtevio.analytics.Leanplum;
import com.galtevio.android.provider.Telephony;
import com.galtevio.contacts.Address;
import com.galtevio.google.android.mms.MmsException;
import com.galtevio.google.android.mms.pdu.GenericPdu;
import com.galtevio.google.android.mms.pdu.PduComposer;
import com.galtevio.google.android.mms.pdu.PduParser;
import com.galtevio.google.android.mms.pdu.PduPersister;
import com.galtevio.google.android.mms.pdu.RetrieveConf;
import com.galtevio.google.android.mms.pdu.SendConf;
import com.galtevio.google.android.mms.pdu.SendReq;
import com.galtevio.net.HelloAsyncHttpClient;
import com.galtevio.notifications.message.MessageNotification;
import com.galtevio.utils.CancelableAsyncTask;
import com.galtevio.utils.NetworkUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BinaryHttpResponseHandler;

import org.apache.http.HttpHost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.entity.ByteArrayEntity;

/**
 * Handles sending and downloading MMS messages. Sending also logs events
 * for {@link Leanplum} and {@link FlurryAgent}.
 */
class MMSClient {	
	private static final String HDR_KEY_ACCEPT = "Accept";
	private static final String HDR_KEY_ACCEPT_LANGUAGE = "Accept-Language";
	private static final String HDR_KEY_WAP_PROFILE = "x-wap-profile";
	private static final String HDR_KEY_CARRIER_MAGIC = "x-carrier-magic";
	private static final String HDR_KEY_CALLING_LINE = "x-up-calling-line-id";
	private static final String HDR_VALUE_ACCEPT_LANGUAGE = "en-US";
	private static final String HDR_VALUE_WAP_PROFILE = "http://www.google.com/oha/rdf/ua-profile-kila.xml";
	private static final String HDR_VALUE_CARRIER_MAGIC = "http://magic.google.com";
	private static final String USER_AGENT = "Android-Mms/0.1";
	/**
	 * This array is used twice: joined with ", " as the Accept header, and as the content types
	 * the binary response handler will accept.
	 */
	private static final String[] HDR_VALUE_ACCEPT = {"application/vnd.wap.mms-message"};
	/**
	 * The value is in milliseconds, so 60000 is a 60 second request timeout.
	 */
	private static final int HTTP_TIMEOUT = 60000;
	
	public interface DownloadListener {
		void downloadSuccess(Uri contentLocation);
		void downloadFailed(Uri contentLocation);
	}
	
	/**
	 * The listener gets exactly one of downloadSuccess or downloadFailed for each outcome the
	 * handlers below reach.
	 */
	public static void download(final Context context, final Uri contentLocation, final DownloadListener listener) {
		String host = contentLocation.getHost();
		MobileNetworkHelper.runWithMobileNetworkEnabled(context, host, new MobileNetworkHelper.Listener() {
			@Override
			public void onSuccess() {
				AsyncHttpClient client = getAsyncHttpClient(context);
				client.get(contentLocation.toString(), new BinaryHttpResponseHandler(HDR_VALUE_ACCEPT){
					@Override
					public void onSuccess(int statusCode, byte[] retrieveConfData) {
						// Empty data, a PDU that is not a RetrieveConf, or a failed store all fall
						// through to downloadFailed. Only a stored message is notified and
						// reported as a success.
						if (retrieveConfData != null) {
							GenericPdu pdu = (new PduParser(retrieveConfData)).parse();
							if (pdu instanceof RetrieveConf) {
								RetrieveConf retrieveConf = (RetrieveConf) pdu;
								try {
									MMSStorer.Result result = MMSStorer.store(context, retrieveConf);
				                	MessageNotification.showMessage(context, new Address(result.from),
				                			result.threadId, true);
				                	listener.downloadSuccess(contentLocation);
				                	return;
								} catch (MMSStorer.MMSStorerException e) {}
							}
						}
						listener.downloadFailed(contentLocation);						
					}
					@Override
					public void onFailure(Throwable e) {
						listener.downloadFailed(contentLocation);
					}
				});
			}
			
			@Override
			public void onFailure() {
				listener.downloadFailed(contentLocation);
			}
		});
	}
	
	static void sendText(Context context, final String[] numbers, final String body, SendCallback callback) {
		new SendTask(context, null, callback) {
			@Override
			protected SendReq buildSendReq() {
				return MMSPduBuilder.createText(numbers, body, MMSPduBuilder.SendRequestType.MMS);
			}
		}.executeInParallel();
		// These events are logged as soon as the task starts, before the PDU is built or sent.
		// They are logged whatever the outcome.
		FlurryAgent.logEvent("MMS group text sent");
		Leanplum.logEvent("Message sent");
	}

	
	static void sendImage(final Context context, final String[] numbers, final Uri imgUri, 
			final String body, SendCallback callback) {
		final ContentResolver cr = context.getContentResolver();
		new SendTask(context, null, callback) {
			@Override
			protected SendReq buildSendReq() {
				MMSPduBuilder.ImageData data = MMSPduBuilder.prepareImageFromUri(imgUri, cr);
				// Returning null makes doInBackground return null. send then calls sendFinished
				// right away, and nothing is stored.
				if (data == null) {
					return null;
				} else if (body == null) {
					return MMSPduBuilder.createImage(numbers, data, MMSPduBuilder.SendRequestType.MMS);
				} else {
					return MMSPduBuilder.createCaptionedImage(numbers, body, data, MMSPduBuilder.SendRequestType.MMS);
				}
			}
		}.executeInParallel();
		FlurryAgent.logEvent("MMS image sent");
		Leanplum.logEvent("Message sent");
	}
	
	/**
	 * Passing mmsUri to SendTask makes doInBackground reuse the existing stored message instead of
	 * persisting a new one. The loaded request is updated for resending before it is composed.
	 */
	static void sendExisting(final Context context, final Uri mmsUri, SendCallback callback) {
		new SendTask(context, mmsUri, callback) {
			@Override
			protected SendReq buildSendReq() {
				PduPersister persister = PduPersister.getPduPersister(context);
				SendReq request = null;
				try {
					request = (SendReq) persister.load(mmsUri);
				} catch (MmsException e) {
					return null;
				}
				MMSStorer.updateForResending(context, request, mmsUri);
				MessageMutationEvents.broadcast(mmsUri);
				return request;
			}
		}.executeInParallel();
	}
	
	/**
	 * Subclasses supply only buildSendReq, which runs on the background thread. The result, or
	 * null on any failure, is delivered to send on the post-execute thread.
	 */
	private static abstract class SendTask extends CancelableAsyncTask<Void, Void, DataToSend> {
		private final Context context;
		private final SendCallback callback;
		private final Uri existingPduUri;

		protected SendTask(Context context, Uri existingPduUri, SendCallback callback) {
			this.context = context;
			this.existingPduUri = existingPduUri;
			this.callback = callback;
		}

		@Override
		protected DataToSend doInBackground(Void... params) {
			SendReq request = buildSendReq();
			if (request == null) {
				return null;
			}
			PduComposer composer = new PduComposer(context, request);
			byte[] data = composer.make();
			Uri mmsUri;
			if (existingPduUri != null) {
				mmsUri = existingPduUri;
			} else {
				PduPersister persister = PduPersister.getPduPersister(context);
				try {
					// New messages are persisted into the Sent box so that the later markAsFailed
					// or updateWithSendConf calls have a URI to act on.
					mmsUri = persister.persist(request, Telephony.Mms.Sent.CONTENT_URI, true, true, null);
				} catch (MmsException e) {
					return null;
				}
			}
			return new DataToSend(data, mmsUri);
		}

		@Override
		protected void onPostExecute(DataToSend data) {
			MMSClient.send(context, data, callback);
		}

		protected abstract SendReq buildSendReq();
	}
	
	private static void send(final Context context, final DataToSend dataToSend, 
			final SendCallback callback) {
		if (dataToSend == null) {
            callback.sendFinished();
		} else {
			int errorMessage = 0;
			if (!NetworkUtils.isMobileDataEnabled(context)) {
				errorMessage = R.string.error_mms_sent_mobile_data;
			}
			// This check runs second, so when mobile data is off and airplane mode is on, the
			// radio error message is the one recorded.
			if (NetworkUtils.isAirplaneModeOn(context)) {
				errorMessage = R.string.error_sms_sent_radio;
			}
			if (errorMessage != 0) {
				MMSSMSUtils.handleSendError(dataToSend.mmsUri, errorMessage);
				callback.sendFinished();
			} else {
				final ApnData apnData = ApnHelper.getApnData();
				if (apnData == null) {
					// Without APN data there is no MMSC to post to. Also, getAsyncHttpClient
					// dereferences the APN data, so this check must come first.
					MMSStorer.markAsFailed(context, dataToSend.mmsUri);
					callback.sendFinished();
					return;
				}
				MobileNetworkHelper.runWithMobileNetworkEnabled(context, 
						Uri.parse(apnData.getMmsc()).getHost(), new MobileNetworkHelper.Listener() {
					
					@Override
					public void onSuccess() {
						AsyncHttpClient client = getAsyncHttpClient(context);
						client.post(context, apnData.getMmsc(), new ByteArrayEntity(dataToSend.bytesToSend),
								"application/vnd.wap.mms-message", new BinaryHttpResponseHandler(HDR_VALUE_ACCEPT) {
							@Override
							public void onSuccess(byte[] response) {
								// A null or unrecognised response still counts as delivered over
								// HTTP. updateWithSendConf then receives null instead of a
								// SendConf.
								GenericPdu pdu = response != null ? new PduParser(response).parse() : null;
								SendConf sendConf = pdu instanceof SendConf ? (SendConf) pdu : null;
								MMSStorer.updateWithSendConf(context, dataToSend.mmsUri, sendConf);
								callback.sendFinished();	
							}
							
							@Override
							public void onFailure(Throwable e) {
								MMSStorer.markAsFailed(context, dataToSend.mmsUri);
								callback.sendFinished();
							}
						});
					}
					
					@Override
					public void onFailure() {
						MMSStorer.markAsFailed(context, dataToSend.mmsUri);
						callback.sendFinished();
					}
				});
			}
		}
	}
	
	/**
	 * Each call builds a fresh client with the MMS headers. The calling-line header is added only
	 * when the own number is known. The APN proxy is set only when there is one, and APN data must
	 * be non-null here.
	 */
	private static AsyncHttpClient getAsyncHttpClient(Context context) {
		final String myNumber = MMSSMSUtils.getOwnNumber();
		AsyncHttpClient client = new AsyncHttpClient();
		client.setThreadPool(new HelloAsyncHttpClient.RequestPool(client.getMaxConnections()));
		client.addHeader(HDR_KEY_ACCEPT, TextUtils.join(", ", (CharSequence[])HDR_VALUE_ACCEPT));
		client.addHeader(HDR_KEY_ACCEPT_LANGUAGE, HDR_VALUE_ACCEPT_LANGUAGE);
		client.addHeader(HDR_KEY_WAP_PROFILE, HDR_VALUE_WAP_PROFILE);
		client.addHeader(HDR_KEY_CARRIER_MAGIC, HDR_VALUE_CARRIER_MAGIC);
        if (myNumber != null) {
        	client.addHeader(HDR_KEY_CALLING_LINE, myNumber);
        }
        client.setTimeout(HTTP_TIMEOUT);
        client.setUserAgent(USER_AGENT);
        HttpHost proxy = ApnHelper.getApnData().getProxy();
        if (proxy != null) {
        	client.getHttpClient().getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
        }
        return client;
	}
	
	/**
	 * Pairs the composed PDU bytes with the stored message URI whose status send updates.
	 */
	private static class DataToSend {
		public final byte[] bytesToSend;
		public final Uri mmsUri;
		
		public DataToSend(byte[] bytesToSend, Uri mmsUri) {
			this.bytesToSend = bytesToSend;
			this.mmsUri = mmsUri;
		}
	}
	
	/**
	 * Called once per send attempt, on success and on every failure path in send.
	 */
	interface SendCallback {
		void sendFinished();
	}
}
