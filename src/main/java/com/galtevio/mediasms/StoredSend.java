/*
 * Holds one stored media send that is ready for upload: optional media bytes, caption, location,
 * the tap flag and per-recipient message URIs split into OTT and SMS maps. loadForResending
 * rebuilds one from a single persisted outgoing multimedia message. It accepts the message only
 * when its transaction id has the media-SMS prefix, it has exactly one To address, and its body
 * holds two or three parts that pass validatePartsNum. Any failed check or read makes it return
 * null.
 */
package com.galtevio.mediasms;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;

import com.galtevio.google.android.mms.MmsException;
import com.galtevio.google.android.mms.pdu.EncodedStringValue;
import com.galtevio.google.android.mms.pdu.PduBody;
import com.galtevio.google.android.mms.pdu.PduPart;
import com.galtevio.google.android.mms.pdu.PduPersister;
import com.galtevio.google.android.mms.pdu.SendReq;
import com.galtevio.location.LocationDatabase;
import com.galtevio.location.RawLocation;
import com.galtevio.mmssms.MMSPduBuilder;
import com.galtevio.mmssms.MMSStorer;
import com.galtevio.utils.CrashlyticsWrapper;
import com.galtevio.utils.E164NormalizedNumber;
import com.galtevio.utils.IOUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

class StoredSend {

    final MMSPduBuilder.ImageData data;
    final boolean isTap;
    final String caption;
    final Map<String, Uri> ottNumberToPdu;
    final Map<String, Uri> smsNumberToPdu;
    final RawLocation location;

    StoredSend(MMSPduBuilder.ImageData data,
               boolean isTap,
               String caption,
               RawLocation location,
               Map<String, Uri> ottNumberToPdu,
               Map<String, Uri> smsNumberToPdu) {
        this.data = data;
        this.isTap = isTap;
        this.caption = caption;
        // The stored maps are unmodifiable views of the maps passed in, so this object cannot
        // change them, but changes made through the caller's references still show through.
        this.ottNumberToPdu = Collections.unmodifiableMap(ottNumberToPdu);
        this.smsNumberToPdu = Collections.unmodifiableMap(smsNumberToPdu);
        this.location = location;
    }

    static StoredSend loadForResending(Uri pduUri, Context context, PduPersister pduPersister, boolean useOtt) {
        final SendReq pdu;
        try {
            // The loaded PDU is cast to a send request, because only outgoing messages are resent.
            pdu = (SendReq) pduPersister.load(pduUri);
        } catch (MmsException e) {
            CrashlyticsWrapper.logException(e);
            return null;
        }

        byte[] transactionIdBytes = pdu.getTransactionId();
        if (transactionIdBytes == null) {
            return null;
        }
        // The id bytes are decoded with the platform default charset before the prefix is checked.
        String transactionId = new String(transactionIdBytes);
        if (!TransactionId.isMediaSms(transactionId)) {
            // Did not come from us
            return null;
        }

        EncodedStringValue[] to = pdu.getTo();
        if (to.length != 1) {
            // We don't send to more than one person in the To field
            return null;
        }
        String toPhoneNumber = to[0].getString();

        PduBody body = pdu.getBody();
        int partsNum = body.getPartsNum();
        if (partsNum < 2 || partsNum > 3) {
            // If we have more or less than 2 or 3 parts,
            // this is not a media message that we sent.
            return null;
        }

        MMSPduBuilder.ImageData data;
        // When no media part or more than one matches, the result is null. For example, three
        // parts made of two images and a caption give no data and then fail validatePartsNum.
        PartWithContentType image = extractImagePart(pdu);
        if (image != null) {
            byte[] bytes = loadBytesFromPart(image.part, context);
            if (bytes == null) {
                return null;
            }
            data = new MMSPduBuilder.ImageData(bytes, image.contentType);
        } else {
            data = null;
        }
        String caption = extractCaptionPart(pdu);

        if (!validatePartsNum(partsNum, caption != null, data != null)) {
            return null;
        }
        // This update runs only after the content checks pass, but before OTT number
        // normalization, which can still return null after the update.
        MMSStorer.updateForResending(context, pdu, pduUri);

        boolean isTap = TransactionId.isTap(transactionId);

        LinkedHashMap<String, Uri> ottNumberToPdu = new LinkedHashMap<String, Uri>();
        LinkedHashMap<String, Uri> smsNumberToPdu = new LinkedHashMap<String, Uri>();
        // OTT recipients are keyed by the E.164-normalized number, while SMS recipients keep the
        // raw To address. A number that cannot be normalized rejects an OTT resend.
        if (useOtt) {
            String normalized = E164NormalizedNumber.get(toPhoneNumber);
            if (normalized == null) {
                return null;
            }
            ottNumberToPdu.put(normalized, pduUri);
        } else {
            smsNumberToPdu.put(toPhoneNumber, pduUri);
        }

        // The location is looked up by both message id and transaction id, and may be null.
        RawLocation location = LocationDatabase.getInstance(context).getLocation(ContentUris.parseId(pduUri), transactionId);

        return new StoredSend(data, isTap, caption, location, ottNumberToPdu, smsNumberToPdu);
    }

    private static boolean validatePartsNum(int partsNum,
                                            boolean hasCaption,
                                            boolean hasImage) {
        // Two parts need exactly one of caption or image, and three parts need both. For example,
        // two parts with both a caption and an image found give false, while three parts with both
        // give true.
        return (partsNum == 2 && (hasImage != hasCaption)) || (partsNum == 3 && hasCaption && hasImage);
    }

    private static PartWithContentType extractImagePart(SendReq pdu) {
        PduPart part = extractPartByContentType(pdu.getBody(), VALID_MEDIA_CONTENT_TYPES);
        return part != null ? new PartWithContentType(part, new String(part.getContentType())) : null;
    }

    private static String extractCaptionPart(SendReq pdu) {
        PduPart part = extractPartByContentType(pdu.getBody(), VALID_TEXT_CONTENT_TYPES);
        return part != null ? new EncodedStringValue(part.getData()).getString() : null;
    }

    /**
     * Content types are compared as exact strings. Returns null both when no part matches and when
     * several do, so ambiguous content counts as missing.
     */
    private static PduPart extractPartByContentType(PduBody body, Set<String> validContentTypes) {
        PduPart result = null;
        int numParts = body.getPartsNum();
        for (int i = 0; i < numParts; i++) {
            PduPart part = body.getPart(i);
            String contentType = new String(part.getContentType());

            if (validContentTypes.contains(contentType)) {
                if (result != null) {
                    // More than one part with this type
                    return null;
                }
                result = part;
            }
        }

        return result;
    }

    private static byte[] loadBytesFromPart(PduPart part, Context context) {
        return loadBytes(part.getDataUri(), context);
    }

    /**
     * Reads the whole content into memory through the ContentResolver with an 8192-byte buffer.
     * Returns null when the stream is null, the file is not found or the copy fails, and the
     * stream is closed after any copy attempt.
     */
    static byte[] loadBytes(Uri dataUri, Context context) {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        final InputStream dataIs;
        try {
            dataIs = context.getContentResolver().openInputStream(dataUri);
            if (dataIs == null) {
                return null;
            }
        } catch (FileNotFoundException e) {
            CrashlyticsWrapper.logException(e);
            return null;
        }
        try {
            IOUtils.copy(dataIs, baos, 8192);
        } catch (IOException e) {
            CrashlyticsWrapper.logException(e);
            return null;
        } finally {
            IOUtils.closeQuietly(dataIs);
        }

        return baos.toByteArray();
    }

    /**
     * Media parts may be PNG, JPEG or MP4, and a caption part must be plain text.
     */
    private static final Set<String> VALID_MEDIA_CONTENT_TYPES;
    private static final Set<String> VALID_TEXT_CONTENT_TYPES;
    static {
        Set<String> tmpSet = new HashSet<String>();
        tmpSet.add("image/png");
        tmpSet.add("image/jpeg");
        tmpSet.add("video/mp4");
        VALID_MEDIA_CONTENT_TYPES = Collections.unmodifiableSet(tmpSet);

        tmpSet = new HashSet<String>();
        tmpSet.add("text/plain");
        VALID_TEXT_CONTENT_TYPES = Collections.unmodifiableSet(tmpSet);
    }

    private static class PartWithContentType {
        final PduPart part;
        final String contentType;

        PartWithContentType(PduPart part, String contentType) {
            this.part = part;
            this.contentType = contentType;
        }
    }
}
