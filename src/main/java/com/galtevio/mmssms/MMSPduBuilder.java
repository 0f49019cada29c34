/*
 * Builds MMS PDU objects from text and image content: SendReq objects for outgoing messages and
 * RetrieveConf objects that describe a received media SMS. Each content item is first wrapped in a
 * PartData that carries its PduPart together with a random content ID and its MIME type.
 * createSendRequest or createMediaSmsRetrieveConf then fills the headers and assembles a PduBody.
 * The first part of that body is a generated SMIL layout that points to each later part by its
 * content ID. prepareImageFromUri re-encodes an image behind a content URI into the ImageData that
 * the image builders take. No state is shared between calls.
 */
package com.galtevio.mmssms;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.net.Uri;
import android.text.TextUtils;

import com.galtevio.google.android.mms.InvalidHeaderValueException;
import com.galtevio.google.android.mms.pdu.EncodedStringValue;
import com.galtevio.google.android.mms.pdu.PduBody;
import com.galtevio.google.android.mms.pdu.PduPart;
import com.galtevio.google.android.mms.pdu.RetrieveConf;
import com.galtevio.google.android.mms.pdu.SendReq;
import com.galtevio.mediasms.TransactionId;
import com.galtevio.utils.E164NormalizedNumber;
import com.galtevio.utils.ImageUtils;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class MMSPduBuilder {

    /**
     * Names written into the Name header of text and image parts.
     */
    private static final String PDU_PART_NAME_TEXT = "text.txt";
    private static final String PDU_PART_NAME_IMAGE = "Image";

    /**
     * Format strings filled with a part's content ID; the "cid:" prefix points the SMIL tag at the
     * part with that Content-ID, and each region value matches a region id declared in the layout.
     */
    private static final String SMIL_CONTENT_TAG_TEXT = "<text region=\"Text\" src=\"cid:%s\"/>";
    private static final String SMIL_CONTENT_TAG_IMAGE = "<img region=\"Image\" src=\"cid:%s\"/>";

    /**
     * Only PNG input keeps its type; every other input type, including an unknown one, is
     * re-encoded as JPEG.
     */
    private static final String IMAGE_TYPE_JPEG = "image/jpeg";
    private static final String IMAGE_TYPE_PNG = "image/png";

    /**
     * MMS requests get no transaction ID, while MEDIA_SMS and TAP requests get one from
     * TransactionId, whose flag is true only for TAP.
     */
    public static enum SendRequestType {
        MMS,
        MEDIA_SMS,
        TAP
    }

    /**
     * Encoded image ready to attach; contentType becomes the part's Content-Type, and since it is
     * not "text/plain" the SMIL builder gives the part an img tag.
     */
    public static class ImageData {

        public final byte[] bytes;
        public final String contentType;

        public ImageData(byte[] bytes, String contentType) {
            this.bytes = bytes;
            this.contentType = contentType;
        }
    }

    /**
     * Keeps a part's content ID and type beside it, so the SMIL builder can read them without
     * going back into the PduPart.
     */
    private static class PartData {

        public final PduPart part;
        public final String contentId;
        public final String contentType;

        public PartData(PduPart part, String contentId, String contentType) {
            this.part = part;
            this.contentId = contentId;
            this.contentType = contentType;
        }
    }

    public static SendReq createText(String[] recipients, String text, SendRequestType requestType) {

        List<PartData> parts = new ArrayList<PartData>(1);
        parts.add(createTextPartData(text));

        return createSendRequest(recipients, parts, requestType);
    }

    /**
     * Returns null if anything in decoding or compressing throws, including a null bitmap. If
     * getType returns null, equalsIgnoreCase returns false, so the output is JPEG. For example, an
     * "image/gif" URI comes back as JPEG bytes typed "image/jpeg".
     */
    public static ImageData prepareImageFromUri(Uri imageUri, ContentResolver contentResolver) {

        final String inputImageType = contentResolver.getType(imageUri);

        String outputImageType;
        CompressFormat outputImageFormat;

        if (IMAGE_TYPE_PNG.equalsIgnoreCase(inputImageType)) {
            outputImageType = IMAGE_TYPE_PNG;
            outputImageFormat = CompressFormat.PNG;
        } else {
            outputImageType = IMAGE_TYPE_JPEG;
            outputImageFormat = CompressFormat.JPEG;
        }

        final byte[] imageBytes;

        try {
            // The bounds passed are 1024 by 1024. Bitmap.compress ignores the quality of 92 for
            // PNG, which is lossless.
            final Bitmap orientedImageResizedToFit = ImageUtils.getOrientedImageResizedToFit(imageUri, 1024, 1024);
            final ByteArrayOutputStream outputImageBytes = new ByteArrayOutputStream();
            orientedImageResizedToFit.compress(outputImageFormat, 92, outputImageBytes);
            imageBytes = outputImageBytes.toByteArray();
        } catch (Exception e) {
            return null;
        }

        return new ImageData(imageBytes, outputImageType);
    }

    public static SendReq createImage(String[] recipients, ImageData image, SendRequestType requestType) {

        List<PartData> parts = new ArrayList<PartData>(1);
        parts.add(createImagePartData(image));

        return createSendRequest(recipients, parts, requestType);
    }

    /**
     * The image is added before the caption, so the img tag comes before the text tag in the SMIL,
     * and the image part comes before the caption part in the body.
     */
    public static SendReq createCaptionedImage(String[] recipients, String caption, ImageData image, SendRequestType requestType) {

        List<PartData> parts = new ArrayList<PartData>(2);
        parts.add(createImagePartData(image));
        parts.add(createTextPartData(caption));

        return createSendRequest(recipients, parts, requestType);
    }

    /**
     * Builds an incoming-message PDU locally, with sender in From and the device's own number in
     * To when it is known. Returns null if the RetrieveConf constructor throws. Either imageData
     * or caption may be null; if both are null, the body holds only a SMIL part with an empty par.
     */
    public static RetrieveConf createMediaSmsRetrieveConf(String sender, ImageData imageData, boolean isTap, String caption) {

        RetrieveConf retrieveConf = null;

        try {
            retrieveConf = new RetrieveConf();
        } catch (InvalidHeaderValueException e) {
            return retrieveConf;
        }

        final String ownNumber = MMSSMSUtils.getOwnNumber();
        if (!TextUtils.isEmpty(ownNumber)) {
            retrieveConf.addTo(new EncodedStringValue(E164NormalizedNumber.getIfPossible(ownNumber)));
        }
        retrieveConf.setFrom(new EncodedStringValue(E164NormalizedNumber.getIfPossible(sender)));

        final long now = System.currentTimeMillis();
        // The Date header is written in seconds, so milliseconds are divided by 1000.
        retrieveConf.setDate(now / 1000);

        retrieveConf.setMessageClass("personal".getBytes());
        try {
            retrieveConf.setPriority(129);
        } catch (InvalidHeaderValueException e) {
        }

        // The message ID is the millisecond timestamp written in hex; for example, now = 1000
        // gives "3e8".
        retrieveConf.setMessageId(Long.toHexString(now).getBytes());
        retrieveConf.setTransactionId(TransactionId.getNewTransactionId(isTap).getBytes());

        final List<PartData> parts = new ArrayList<PartData>(2);
        if (imageData != null) {
            parts.add(createImagePartData(imageData));
        }
        if (caption != null) {
            parts.add(createTextPartData(caption));
        }

        // The SMIL part is added before the content parts so that it comes first in the body.
        final PduBody pduBody = new PduBody();
        pduBody.addPart(createSmilForPduParts(parts));

        for (PartData part : parts) {
            pduBody.addPart(part.part);
        }

        retrieveConf.setBody(pduBody);

        return retrieveConf;
    }

    /**
     * text must not be null: getBytes on null throws a NullPointerException, and the catch below
     * does not handle it. The text is stored as UTF-8 bytes.
     */
    private static PartData createTextPartData(String text) {

        final String contentId = generatePduPartContentId();

        final PduPart pduPart = new PduPart();
        pduPart.setContentType("text/plain".getBytes());
        pduPart.setName(PDU_PART_NAME_TEXT.getBytes());
        pduPart.setCharset(106);
        pduPart.setContentId(contentId.getBytes());
        try {
            pduPart.setData(text.getBytes("utf-8"));
        } catch (UnsupportedEncodingException e) {
        }

        return new PartData(pduPart, contentId, "text/plain");
    }

    /**
     * image and its contentType must not be null. Unlike text parts, no charset is set here.
     */
    private static PartData createImagePartData(ImageData image) {

        final String contentId = generatePduPartContentId();

        PduPart pduPart = new PduPart();
        pduPart.setName(PDU_PART_NAME_IMAGE.getBytes());
        pduPart.setContentType(image.contentType.getBytes());
        pduPart.setContentId(contentId.getBytes());
        pduPart.setData(image.bytes);

        return new PartData(pduPart, contentId, image.contentType);
    }

    /**
     * Sets From only when the own number is non-empty. Each recipient passes through
     * E164NormalizedNumber.getIfPossible and is added to To in array order. recipients must not be
     * null.
     */
    private static SendReq createSendRequest(String[] recipients, List<PartData> parts, SendRequestType requestType) {

        final SendReq sendRequest = new SendReq();

        String ownNumber = MMSSMSUtils.getOwnNumber();
        if (!TextUtils.isEmpty(ownNumber)) {
            sendRequest.setFrom(new EncodedStringValue(E164NormalizedNumber.getIfPossible(ownNumber)));
        }

        for (String recipient : recipients) {
            sendRequest.addTo(new EncodedStringValue(E164NormalizedNumber.getIfPossible(recipient)));
        }

        sendRequest.setDate(System.currentTimeMillis() / 1000);
        sendRequest.setMessageClass("personal".getBytes());
        try {
            sendRequest.setPriority(129);
        } catch (InvalidHeaderValueException e) {
        }

        // Plain MMS requests go out without a transaction ID; the other two types get a newly
        // generated one.
        if (!requestType.equals(SendRequestType.MMS)) {
            String transactionId = TransactionId.getNewTransactionId(requestType.equals(SendRequestType.TAP));
            sendRequest.setTransactionId(transactionId.getBytes());
        }

        final PduBody body = new PduBody();
        body.addPart(createSmilForPduParts(parts));

        for (PartData part : parts) {
            body.addPart(part.part);
        }

        sendRequest.setBody(body);

        return sendRequest;
    }

    /**
     * Writes one tag per part, in list order: "text/plain" parts get a text tag and every other
     * type gets an img tag. For example, parts [image "123", text "-45"] give an img line with
     * cid:123 followed by a text line with cid:-45. Both tags sit in one par, so they show
     * together in the 67% image region and the 33% text region.
     */
    private static PduPart createSmilForPduParts(List<PartData> parts) {

        // Construct SMIL
        final StringBuilder smilContent = new StringBuilder();
        for (PartData part : parts) {
            String tagFormat;
            if ("text/plain".equals(part.contentType)) {
                tagFormat = SMIL_CONTENT_TAG_TEXT;
            } else {
                tagFormat = SMIL_CONTENT_TAG_IMAGE;
            }

            smilContent.append("    " + String.format(Locale.US, tagFormat, part.contentId) + "\n");
        }
        final String smil = "<smil>\n"
            + "<head>\n"
            + "  <layout>\n"
            + "    <root-layout height=\"160\" width=\"240\"/>\n"
            + "    <region fit=\"meet\" height=\"67%\" id=\"Image\" left=\"0%\" top=\"0%\" width=\"100%\"/>\n"
            + "    <region fit=\"meet\" height=\"33%\" id=\"Text\" left=\"0%\" top=\"67%\" width=\"100%\"/>\n"
            + "  </layout>\n"
            + "</head>\n"
            + "<body>\n"
            + "  <par dur=\"8000ms\">\n"
            + smilContent.toString()
            + "  </par>\n"
            + "</body>\n"
            + "</smil>\n";

        // Create SMIL MIME part
        final PduPart smilPart = new PduPart();
        smilPart.setContentType("application/smil".getBytes());
        smilPart.setCharset(106);
        // The SMIL part has the fixed ID "smil" and a content location of "smil.xml", unlike the
        // random IDs of content parts.
        smilPart.setContentId("smil".getBytes());
        smilPart.setContentLocation("smil.xml".getBytes());
        smilPart.setContentType("application/smil".getBytes());
        try {
            smilPart.setData(smil.getBytes("utf-8"));
        } catch (UnsupportedEncodingException e) {
        }

        return smilPart;
    }

    /**
     * A random int as a decimal string, which can be negative, for example "-1834"; a new Random
     * is made on each call.
     */
    private static String generatePduPartContentId() {
        return String.valueOf(new Random().nextInt());
    }
}
