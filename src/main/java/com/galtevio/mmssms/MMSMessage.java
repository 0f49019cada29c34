/*
 * Represents one MMS message read from the platform MMS content provider, keyed by its row id. The
 * constructor loads the message's parts in sequence order, skipping any SMIL part, joins the text
 * parts into the body and flags image attachments. For inbox messages it also looks up the sender
 * address. Parts and senders are cached in static maps keyed by message id and shared by all
 * instances, and resetSenderCache replaces the sender map. Other methods derive tap and media-SMS
 * status from the transaction id, choose a resend path and build a preview with one line per part.
 */
package com.galtevio.mmssms;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.galtevio.R;
import com.galtevio.android.provider.Telephony;
import com.galtevio.contacts.Address;
import com.galtevio.contacts.Addresses;
import com.galtevio.emoji.EmojiUtils;
import com.galtevio.google.android.mms.ContentType;
import com.galtevio.invite.Invite;
import com.galtevio.mediasms.SendService;
import com.galtevio.mediasms.TransactionId;
import com.galtevio.ott.DbMessage;
import com.galtevio.ott.SendingMessages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MMSMessage extends Message {
    /**
     * Holds null for messages whose sender lookup found nothing, so containsKey, not get, decides
     * whether to query again.
     */
    private static volatile Map<Long, Address> cachedSenders;

    private static final String[] ADDR_PROJECTION = {
            "address",
    };

    private static final String PART_SORT = "seq ASC";
    private static final String PART_SELECTION = "ct != ?";
    private static final String[] PART_PROJECTION = {
            "_id",
            "ct",
            "text",
    };

    private static final String[] PART_SELECTION_ARGS = {
            "application/smil",
    };

    /**
     * Only non-empty part lists are stored, so a message whose parts are not yet in the provider
     * is queried again on its next construction.
     */
    private static volatile Map<Long, List<MMSMessage.Part>> cachedParts = new HashMap<Long, List<Part>>();

    private final Address sender;
    private final List<Part> parts;
    private final String body;

    private Addresses cachedAddresses;

    private boolean hasImageAttachment = false;

    private String transactionId;

    static {
        resetSenderCache();
    }

    public MMSMessage(Context context, long id, int messageType, boolean read, long timestamp, long threadId, String transactionId) {
        super(id, messageType, read, timestamp, threadId);
        parts = loadPartsForId(context.getContentResolver(), id);
        this.transactionId = transactionId;

        // Text parts are joined with newlines in part order. For example, parts Hi, an image and
        // there give a body of Hi, a newline, then there, and set hasImageAttachment; with no text
        // part the body is null.
        StringBuilder bodyBuilder = new StringBuilder();
        for (Part part : parts) {
            switch (part.type) {
                case TEXT: {
                    if (bodyBuilder.length() > 0) {
                        bodyBuilder.append("\n");
                    }
                    bodyBuilder.append(part.text);
                    break;
                }
                case IMAGE: {
                    hasImageAttachment = true;
                    break;
                }
            }
        }
        body = bodyBuilder.length() > 0 ? bodyBuilder.toString() : null;
        // Message box 1 is the inbox
        sender = messageType == 1
                ? getSenderForInboxMessageId(context, id) : null;
    }

    @Override
    public Address getSenderAddress() {
        return sender;
    }

    @Override
    public Addresses getAddresses() {
        if (cachedAddresses == null) {
            cachedAddresses = MMSSMSUtils.getAddressesForThreadId(threadId);
        }
        return cachedAddresses;
    }

    /**
     * True when no parts were loaded, which also means none were cached and the next instance with
     * this id will fetch them again.
     */
    @Override
    public boolean isPartiallyLoaded() {
        return getParts().isEmpty();
    }

    /**
     * On a cache hit this returns the cached list itself; callers outside the class only ever see
     * the copies made by getParts.
     */
    private static List<Part> loadPartsForId(ContentResolver contentResolver, long id) {
        List<Part> parts = cachedParts.get(id);

        if (parts == null) {
            parts = new ArrayList<Part>();
            Uri partUri = Uri.parse("content://mms/" + id + "/part");
            Cursor partCursor = null;
            try {
                partCursor = contentResolver.query(partUri, PART_PROJECTION,
                        PART_SELECTION, PART_SELECTION_ARGS, PART_SORT);
                // A null cursor returns the empty list without caching it.
                if (partCursor == null) {
                    return parts;
                }

                int partIdColumn = partCursor.getColumnIndex("_id");
                int partMimeTypeColumn = partCursor.getColumnIndex("ct");
                int partDataColumn = partCursor.getColumnIndex("text");

                while (partCursor.moveToNext()) {
                    int partId = partCursor.getInt(partIdColumn);
                    String mimeType = partCursor.getString(partMimeTypeColumn);
                    String text = partCursor.getString(partDataColumn);
                    parts.add(new Part(partId, mimeType, text));
                }
            } finally {
                if (partCursor != null) {
                    partCursor.close();
                }
            }

            if (!parts.isEmpty()) {
                cachedParts.put(id, parts);
            }
        }

        return parts;
    }

    public static void resetSenderCache() {
        cachedSenders = new HashMap<Long, Address>();
    }

    /**
     * Deletes the message row from the provider, broadcasts the change, and clears any sending
     * state kept for the same id.
     */
    public static void delete(Context context, long id) {
        Uri uri = Uri.parse("content://mms/" + id);
        context.getContentResolver().delete(uri, null, null);
        MessageMutationEvents.broadcast(uri);

        SendingMessages sendingMessages = SendingMessages.getInstance();
        DbMessage message = new DbMessage(false, id);
        sendingMessages.clearMessage(context, message, false);
    }

    // Address type 137 is the "from" address of the message
    private static Address getSenderForInboxMessageId(Context context, long id) {
        // A cached entry, even a null one, is returned without a query. Otherwise the first
        // matching address row is used, and the result is cached, found or not, until
        // resetSenderCache.
        Address retval = null;

        if (cachedSenders.containsKey(id)) {
            retval = cachedSenders.get(id);
        } else {
            ContentResolver contentResolver = context.getContentResolver();
            Cursor cursor = contentResolver.query(Uri.parse("content://mms/" + id + "/addr"),
                    ADDR_PROJECTION, "type = 137", null, null);
            if (cursor != null) {
                int colAddress = cursor.getColumnIndex("address");
                if (cursor.moveToNext()) {
                    retval = new Address(cursor.getString(colAddress));
                }
                cursor.close();
            }
            cachedSenders.put(id, retval);
        }
        return retval;
    }

    /**
     * Returns a copy so that callers cannot change the list shared through the part cache.
     */
    public List<Part> getParts() {
        return new ArrayList<Part>(parts);
    }

    @Override
    public String getBody() {
        return body;
    }

    @Override
    public boolean hasImageAttachment() {
        return hasImageAttachment;
    }

    /**
     * Only for tap messages, returns the first image or video part in sequence order; otherwise,
     * or when there is none, returns null.
     */
    public MMSMessage.Part getTapPart() {
        if (isTap()) {
            for (MMSMessage.Part part : parts) {
                if (part.type == MMSMessage.Part.Type.IMAGE || part.type == MMSMessage.Part.Type.VIDEO) {
                    return part;
                }
            }
        }
        return null;
    }

    public Uri getFirstImageUri() {
        if (hasImageAttachment()) {
            for (MMSMessage.Part part : getParts()) {
                if (part.type == MMSMessage.Part.Type.IMAGE) {
                    return part.getUri();
                }
            }
        }
        return null;
    }

    @Override
    public boolean isTap() {
        return TransactionId.isTap(transactionId);
    }

    @Override
    public boolean isMediaSms() {
        return TransactionId.isMediaSms(transactionId);
    }

    @Override
    public String getTransactionId() {
        return transactionId;
    }

    /**
     * Media SMS messages are resent through SendService, together with a cached check of whether
     * the thread's address can receive OTT messages. Other messages are resent through
     * MMSSendService with the existing message URI.
     */
    @Override
    public void resend(Context context) {
        Uri uri = ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI, id);
        if (isMediaSms()) {
            Addresses addresses = getAddresses();
            boolean canOtt = Invite.cachedCanSendOttTo(context, addresses.getAddress().number);

            Intent intent = SendService.newResendIntent(uri, canOtt, context);
            context.startService(intent);
        } else {
            context.startService(MMSSendService.getSendExisting(context, uri));
        }
    }

    @Override
    public void delete(Context context) {
        delete(context, id);
    }

    /**
     * Every non-text part of a tap message gets the tap name as its label; otherwise images get
     * the image label and other types the unknown label. When native emoji are supported, a
     * literal character replaces the image label, so a text part Hi followed by an image gives Hi,
     * a newline, then that character.
     */
    @Override
    public String getDetailsPreview(Context context) {
        StringBuilder preview = new StringBuilder();
        for (Part part : getParts()) {
            if (preview.length() > 0) {
                preview.append("\n");
            }

            String partText;
            if (part.type == Part.Type.TEXT) {
                partText = part.text;
            } else {
                int resourceId;
                if (isTap()) {
                    resourceId = R.string.tapcam_name;
                } else if (part.type == Part.Type.IMAGE) {
                    resourceId = R.string.attachment_image;
                } else {
                    resourceId = R.string.attachment_unknown;
                }

                if (resourceId == R.string.attachment_image && EmojiUtils.supportsNativeEmoji()) {
                    partText = "\ud83d\udcf7";
                } else {
                    partText = context.getString(resourceId);
                }
            }
            preview.append(partText);
        }

        return preview.toString();
    }

    /**
     * Hashes and compares the id alone, so two instances for the same message are equal whatever
     * they have loaded. For id 5 the hash is 31 + 5 = 36.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (int) (id ^ (id >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj == null) {
            return false;
        } else if (getClass() != obj.getClass()) {
            return false;
        }

        MMSMessage other = (MMSMessage) obj;
        return id == other.id;
    }

    /**
     * type is fixed at construction from the content type. Only an exact text/plain match counts
     * as TEXT, so a type such as text/html is not treated as text.
     */
    public static class Part {
        public static enum Type {
            TEXT, IMAGE, VIDEO, OTHER
        }

        public final String contentType;
        public final String text;

        private final int id;
        public final Type type;

        public Part(int id, String contentType, String text) {
            this.id = id;
            this.contentType = contentType;
            this.text = text;

            if ("text/plain".equals(contentType)) {
                type = Type.TEXT;
            } else if (ContentType.isImageType(contentType)) {
                type = Type.IMAGE;
            } else if (ContentType.isVideoType(contentType)) {
                type = Type.VIDEO;
            } else {
                type = Type.OTHER;
            }
        }

        /**
         * Builds the provider URI from the part's own id, not the message id.
         */
        public Uri getUri() {
            return Uri.parse("content://mms/part/" + id);
        }
    }
}
