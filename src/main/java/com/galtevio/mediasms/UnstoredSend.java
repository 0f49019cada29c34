package com.galtevio.mediasms;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;

import com.galtevio.android.provider.Telephony;
import com.galtevio.chat.tapcam.TapCam;
import com.galtevio.google.android.mms.MmsException;
import com.galtevio.google.android.mms.pdu.PduPersister;
import com.galtevio.google.android.mms.pdu.SendReq;
import com.galtevio.location.LocationDatabase;
import com.galtevio.location.RawLocation;
import com.galtevio.mmssms.MMSPduBuilder;
import com.galtevio.mmssms.MMSPduBuilder.ImageData;
import com.galtevio.mmssms.MMSPduBuilder.SendRequestType;
import com.galtevio.ott.DbMessage;
import com.galtevio.ott.SendingMessages;
import com.galtevio.utils.CrashlyticsWrapper;
import com.galtevio.utils.E164NormalizedNumber;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A send as SendService received it, before anything is stored. numbersByNetwork maps each number
 * to true for OTT. The media Uri is null for a text with a location.
 */
class UnstoredSend {
    final Map<String, Boolean> numbersByNetwork;
    final Uri uri;
    final String caption;
    final RawLocation location;
    final boolean isTap;
    final String storeToken;

    UnstoredSend(Map<String, Boolean> numbersByNetwork, Uri uri, String caption, RawLocation location,
                 boolean isTap, String storeToken) {
        this.numbersByNetwork = numbersByNetwork;
        this.uri = uri;
        this.caption = caption;
        this.location = location;
        this.isTap = isTap;
        this.storeToken = storeToken;
    }

    /**
     * Stores one sent message per number, each with its own media SMS transaction id and the
     * location, and records the OTT ones as sending. Returns null when the media cannot be read or
     * a message cannot be stored.
     */
    StoredSend store(Context context, PduPersister pduPersister) {
        ImageData data = null;
        if (uri != null) {
            data = isTap ? loadTap(context) : MMSPduBuilder.prepareImageFromUri(uri, context.getContentResolver());
            if (data == null) {
                return null;
            }
        }
        SendRequestType requestType = isTap ? SendRequestType.TAP : SendRequestType.MEDIA_SMS;

        LinkedHashMap<String, Uri> ottNumberToPdu = new LinkedHashMap<String, Uri>();
        LinkedHashMap<String, Uri> smsNumberToPdu = new LinkedHashMap<String, Uri>();
        List<Uri> storedPdus = new ArrayList<Uri>();
        List<Long> ottPduIds = new ArrayList<Long>();
        for (Map.Entry<String, Boolean> entry : numbersByNetwork.entrySet()) {
            String number = entry.getKey();
            boolean useOtt = entry.getValue();
            // OTT numbers are kept E.164-normalised where possible, as the server knows them.
            String key = useOtt ? E164NormalizedNumber.getIfPossible(number) : number;

            String[] recipients = new String[] { number };
            SendReq sendReq;
            if (data == null) {
                sendReq = MMSPduBuilder.createText(recipients, caption, requestType);
            } else if (caption == null) {
                sendReq = MMSPduBuilder.createImage(recipients, data, requestType);
            } else {
                sendReq = MMSPduBuilder.createCaptionedImage(recipients, caption, data, requestType);
            }

            Uri pduUri;
            try {
                pduUri = pduPersister.persist(sendReq, Telephony.Mms.Sent.CONTENT_URI, true, true, null);
            } catch (MmsException e) {
                CrashlyticsWrapper.logException(e);
                for (Uri stored : storedPdus) {
                    context.getContentResolver().delete(stored, null, null);
                }
                return null;
            }
            storedPdus.add(pduUri);
            long pduId = ContentUris.parseId(pduUri);

            if (location != null) {
                LocationDatabase.getInstance(context).storeLocation(pduId,
                        PduPersister.toIsoString(sendReq.getTransactionId()), location);
            }

            if (useOtt) {
                ottPduIds.add(pduId);
                ottNumberToPdu.put(key, pduUri);
            } else {
                smsNumberToPdu.put(key, pduUri);
            }
        }

        for (long ottPduId : ottPduIds) {
            SendingMessages.getInstance().recordMessage(new DbMessage(false, ottPduId));
        }
        return new StoredSend(data, isTap, caption, location, ottNumberToPdu, smsNumberToPdu);
    }

    /**
     * A tap is sent as the processed video, unchanged.
     */
    private ImageData loadTap(Context context) {
        byte[] bytes = StoredSend.loadBytes(uri, context);
        return bytes != null ? new ImageData(bytes, TapCam.CONTENT_TYPE_TAP_VIDEO) : null;
    }
}
