/*
 * Handles WAP push broadcasts that carry an MMS PDU. When the parsed PDU is a notification
 * indication with a content location, it stops the broadcast from going further and starts
 * MMSDownloadService, passing the location as the intent data and the sender's number as an extra.
 * Flurry is started before this work and stopped in the finally block, so it is stopped even if
 * parsing throws.
 */
package com.galtevio.mmssms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.flurry.android.FlurryAgent;
import com.galtevio.BaseFragmentActivity;
import com.galtevio.analytics.Leanplum;
import com.galtevio.google.android.mms.pdu.EncodedStringValue;
import com.galtevio.google.android.mms.pdu.GenericPdu;
import com.galtevio.google.android.mms.pdu.NotificationInd;
import com.galtevio.google.android.mms.pdu.PduParser;

public class MMSBroadcastReceiver extends BroadcastReceiver {
	
	private static final String MMS_ACTION_RECEIVED = "android.provider.Telephony.WAP_PUSH_RECEIVED";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (MMSSMSUtils.shouldProcessBroadcast(context, this, intent, MMS_ACTION_RECEIVED)) {
			BaseFragmentActivity.startFlurryAgent(context);
			try {
				String mimeType = intent.getType();
				// Both the MIME type and APN data must be present. If either is missing, nothing
				// is aborted and other receivers still get the push.
				if (mimeType.equals("application/vnd.wap.mms-message") && ApnHelper.getApnData() != null) {
					byte[] pdu = (byte[]) intent.getExtras().get("data");
					GenericPdu genericPdu = new PduParser(pdu).parse();
					// 0x82 is a notification indication
					if ((genericPdu instanceof NotificationInd) && (genericPdu.getMessageType() == 0x82)
							&& ((NotificationInd) genericPdu).getContentLocation() != null) {
						// The broadcast is aborted only after the PDU is recognised as a
						// downloadable notification, so pushes this code ignores still reach other
						// receivers.
						abortBroadcast();
						byte[] locationBytes = ((NotificationInd)genericPdu).getContentLocation();
						EncodedStringValue location = new EncodedStringValue(locationBytes);
						// The content location bytes are decoded through EncodedStringValue before
						// parsing. The resulting URI is what the download service fetches.
						Uri contentLocation = Uri.parse(location.getString());
		
						Intent downloadServiceIntent = new Intent(context, MMSDownloadService.class);
						downloadServiceIntent.setAction(MMSDownloadService.ACTION_DOWNLOAD);
						downloadServiceIntent.setData(contentLocation);
						EncodedStringValue addressEncoded = genericPdu.getFrom();
						if (addressEncoded != null) {
							String number = addressEncoded.getString();
							downloadServiceIntent.putExtra(MMSDownloadService.EXTRA_NUMBER, number);
						} else {
							FlurryAgent.logEvent("MMS received pdu.getFrom is null");
						}
						context.startService(downloadServiceIntent);
						FlurryAgent.logEvent("MMS received");
						Leanplum.logEvent("Message received");
					}
				}
			} finally {
				BaseFragmentActivity.stopFlurryAgent(context);
			}
		}
	}
}
