/*
 * Routes outgoing images, taps and texts either to OTT sending services or to MMS/SMS, depending
 * on cached recipient status and settings. Each path builds an Intent and starts a service, except
 * plain SMS, which is sent directly through MMSSMSUtils. broadcastImage and sendTap return the
 * store token that SendService placed in the Intent so callers can follow the message.
 * makeBroadcastNumbers marks a number for OTT only when the OTT setting is on and that number's
 * cached invite status is OTT.
 */
package com.galtevio.mmssms;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.galtevio.contacts.Address;
import com.galtevio.invite.Invite;
import com.galtevio.location.RawLocation;
import com.galtevio.mediasms.BroadcastNumbers;
import com.galtevio.mediasms.LocationTextSendService;
import com.galtevio.mediasms.SendService;
import com.galtevio.ott.SendTextService;
import com.galtevio.settings.Settings;
import com.galtevio.utils.E164NormalizedNumber;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Messaging {

	public static final int MAX_RECIPIENTS = 10;

	public static void sendImage(Context context,
			Uri uri, String message,
			RawLocation location, String recipientNumber)
	{
		// The OTT path reuses broadcastImage with a one-element list and discards its token;
		// otherwise the image goes out as MMS.
		boolean canUseOtt = Invite.cachedCanSendOttTo(context, recipientNumber);
		if (canUseOtt) {
			List<String> numbers = new ArrayList<>();
			numbers.add(recipientNumber);
			broadcastImage(context, uri, message, location, numbers);
		}
		else {
			sendMmsImage(context, uri, message, new String[] { recipientNumber });
		}
	}

	/**
	 * Starts MMSSendService.
	 */
	public static void sendMmsImage(Context context, Uri uri, String message, String[] recipientNumbers) {
		context.startService(MMSSendService.getSendImage(context, uri, message, recipientNumbers));
	}

	public static String broadcastImage(Context context,
			Uri uri, String message,
			RawLocation location, Collection<String> numbers)
	{
		Intent intent = SendService.newSendIntent(makeBroadcastNumbers(context, numbers),
				uri, message, location, context);
		context.startService(intent);
		return intent.getStringExtra(SendService.EXTRA_STORE_TOKEN);
	}

	/**
	 * Sends a tap video to one number through SendService and returns its store token.
	 */
	public static String sendTap(Context context, Uri uri, String recipientNumber, boolean useOtt) {
		BroadcastNumbers numbers = new BroadcastNumbers();
		numbers.put(recipientNumber, useOtt);
		Intent intent = SendService.newTapIntent(numbers, uri, context);
		context.startService(intent);
		return intent.getStringExtra(SendService.EXTRA_STORE_TOKEN);
	}

	public static void sendText(Context context, String message, String recipientNumber, RawLocation location) {
		// A text with a location goes through SendService with a null media URI; without one it is
		// a plain text send.
		if (location != null) {
			Collection<String> numbers = new ArrayList<>();
			numbers.add(recipientNumber);
			Intent intent = SendService.newSendIntent(makeBroadcastNumbers(context, numbers),
					null, message, location, context);
			context.startService(intent);
		}
		else {
			sendPlainText(context, message, recipientNumber, Invite.cachedCanSendOttTo(context, recipientNumber));
		}
	}

	public static void sendText(Context context, String message, String recipientNumber, boolean addLocation) {
		if (addLocation) {
			// LocationTextSendService is started with only the message and number, so the location
			// is obtained there.
			context.startService(LocationTextSendService.newIntent(context, message, recipientNumber));
		}
		else {
			sendText(context, message, recipientNumber, null);
		}
	}

	public static void sendPlainText(Context context, String message, String recipientNumber, boolean canUseOtt) {
		if (canUseOtt) {
			// OTT sending takes the E.164-normalized number, while the SMS branch passes the
			// number exactly as given.
			String e164Number = E164NormalizedNumber.get(recipientNumber);
			Intent intent = SendTextService.newIntent(context, message, e164Number);
			context.startService(intent);
		}
		else {
			MMSSMSUtils.sendSMS(recipientNumber, message);
		}
	}

	private static BroadcastNumbers makeBroadcastNumbers(Context context, Collection<String> numbers) {
		BroadcastNumbers result = new BroadcastNumbers();
		// The setting is read once for the whole batch; e.g. with it off every number maps to
		// false even when its cached status is OTT.
		boolean canUseOtt = Settings.ott.getValue(context);
		for (String n : numbers) {
			result.put(n, canUseOtt && Invite.Status.OTT == Invite.getCachedStatus(new Address(n)));
		}
		return result;
	}
}
