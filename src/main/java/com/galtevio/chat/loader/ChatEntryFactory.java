/*
 * Turns a conversation's ordered message list into the flat list of chat entries shown on screen.
 * For each message it may add a separator, a label carrying a timestamp and/or location, and a
 * sender name in group chats, followed by one or more content entries. MMS messages expand into a
 * tap image or video, or into one entry per part. When read receipts are on and the chat has a
 * single address, it also marks the entry of the message last reported as read.
 */
package com.galtevio.chat.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.util.LruCache;
import android.telephony.PhoneNumberUtils;

import com.galtevio.R;
import com.galtevio.chat.ChatEntriesTimestampLogic;
import com.galtevio.chat.entries.ChatEntry;
import com.galtevio.chat.entries.ChatEntryAttachment;
import com.galtevio.chat.entries.ChatEntryImage;
import com.galtevio.chat.entries.ChatEntryLabel;
import com.galtevio.chat.entries.ChatEntryMessage;
import com.galtevio.chat.entries.ChatEntryName;
import com.galtevio.chat.entries.ChatEntrySeparator;
import com.galtevio.chat.entries.ChatEntryTapImage;
import com.galtevio.chat.entries.ChatEntryTapVideo;
import com.galtevio.chat.entries.ChatEntryText;
import com.galtevio.chat.entries.ChatTapVideoLayout;
import com.galtevio.chat.tapcam.TapUtils;
import com.galtevio.contacts.Address;
import com.galtevio.contacts.Addresses;
import com.galtevio.location.RawLocation;
import com.galtevio.mmssms.MMSMessage;
import com.galtevio.mmssms.Message;
import com.galtevio.ott.readreceipts.MessageId;
import com.galtevio.ott.readreceipts.ReadReceiptDatabase;
import com.galtevio.utils.AsyncDataProvider;
import com.galtevio.utils.E164NormalizedNumber;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatEntryFactory {
  private final Context context;
  private final Addresses addresses;
  private final LruCache<Uri, Bitmap> imageCache;
  private final ChatEntryImage.ImageClickListener imageClickListener;
  private final ChatEntryMessage.Listener messageListener;
  private final ChatTapVideoLayout.AutoPlayManager autoPlayManager;
  private final AsyncDataProvider<Message, String> asyncLocationStringProvider;
  private final ChatEntryLabel.LocationClickedListener locationClickedListener;

  public ChatEntryFactory(Context context, Addresses addresses,
                          LruCache<Uri, Bitmap> imageCache,
                          ChatEntryImage.ImageClickListener imageClickListener,
                          ChatEntryMessage.Listener messageListener,
                          ChatTapVideoLayout.AutoPlayManager autoPlayManager,
                          AsyncDataProvider<Message, String> asyncLocationStringProvider,
                          ChatEntryLabel.LocationClickedListener locationClickedListener) {
    this.context = context;
    this.addresses = addresses;
    this.imageCache = imageCache;
    this.imageClickListener = imageClickListener;
    this.messageListener = messageListener;
    this.autoPlayManager = autoPlayManager;
    this.asyncLocationStringProvider = asyncLocationStringProvider;
    this.locationClickedListener = locationClickedListener;
  }

  List<ChatEntry> buildEntries(List<Message> messages, Map<Message, RawLocation> locations) {
    // One name entry stands for all of your own messages; each other sender gets one, keyed by
    // number.
    final ChatEntryName chatEntryYou =
      new ChatEntryName(context.getString(R.string.chat_you), true);
    final Map<String, ChatEntryName> chatEntryOthers = new HashMap<String, ChatEntryName>();
    final List<ChatEntry> result = new ArrayList<ChatEntry>();
    final ChatEntriesTimestampLogic timestampLogic = new ChatEntriesTimestampLogic(context);

    ChatEntryName lastEntryName = null;
    // The same separator instance is added wherever a break is needed.
    final ChatEntrySeparator separator = new ChatEntrySeparator();

    MessageId mostRecentlyRead = null;

    // Read receipts are looked up only for one-to-one chats with a known number that normalizes to
    // E.164.
    if (!addresses.isGroup() && addresses.getAddress().number != null) {
      if (ReadReceiptDatabase.isEnabled(context)) {
        final String normalized = E164NormalizedNumber.get(addresses.getAddress().number);
        if (normalized != null) {
          final ReadReceiptDatabase db = ReadReceiptDatabase.getInstance(context);
          mostRecentlyRead = db.getMostRecentlyRead(normalized);
        }
      }
    }

    for (final Message message : messages) {
      // Decided from the gap to the previous message's time, which is recorded at the end of each
      // iteration.
      final boolean addTimestamp = timestampLogic.shouldAddTimestamp(message.time);
      // Locations are looked up only for media SMS messages.
      final RawLocation location = message.isMediaSms() ? locations.get(message) : null;
      final Address sender = message.getSenderAddress();
      // A message with no sender address is treated as sent by you.
      final boolean isYou = sender == null;
      ChatEntryName current;

      if (isYou) {
        current = chatEntryYou;
      } else {
        // Keying by the caller-ID minimum match lets differently formatted forms of one number
        // share a name entry.
        String normalizedSenderNumber = PhoneNumberUtils.toCallerIDMinMatch(sender.number);
        current = chatEntryOthers.get(normalizedSenderNumber);
        if (current == null) {
          current = new ChatEntryName(sender.getName(), false);
          chatEntryOthers.put(normalizedSenderNumber, current);
        }
      }

      // A break is needed for a label or a change of sender, but never before the first entry.
      // Example in a group chat: messages from A, A, then B with no timestamps give name A, text,
      // text, separator, name B, text; in a one-to-one chat only the name entries drop out.
      if (addTimestamp || current != lastEntryName || location != null) {
        if (!result.isEmpty()) {
          result.add(separator);
        }
      }

      if (addTimestamp || location != null) {
        result.add(new ChatEntryLabel(addTimestamp, timestampLogic.getFormatter(message.time),
          isYou, asyncLocationStringProvider, message, location, locationClickedListener));
        // Clearing the last name makes the sender's name appear again below the label.
        lastEntryName = null;
      }

      if (current != lastEntryName) {
        // Names are shown only in group chats and never for your own messages, while the separator
        // on a change of sender still appears in one-to-one chats.
        if (addresses.isGroup() && current != chatEntryYou) {
          result.add(current);
        }

        lastEntryName = current;
      }

      if (message instanceof MMSMessage) {
        final MMSMessage mms = (MMSMessage) message;
        final List<ChatEntry> entries = buildMMSParts(mms, isYou);
        result.addAll(entries);
      } else {
        result.add(new ChatEntryText(message.getBody(), message, isYou,
          messageListener));
      }

      if (null != mostRecentlyRead) {
        // Treats the entry just added as this message's entry; on a match the marker is placed and
        // the lookup stops, so at most one entry is marked.
        final ChatEntryMessage last = (ChatEntryMessage) result.get(result.size() - 1);
        if (mostRecentlyRead.equalsMessage(last.getMessage())) {
          last.markAsMostRecentlyRead();
          mostRecentlyRead = null;
        }
      }

      // Recorded after the checks, so the next message's timestamp decision compares against this
      // one.
      timestampLogic.setLastMessageTime(message.time);
    }

    return result;
  }

  private List<ChatEntry> buildMMSParts(MMSMessage mms, boolean isYou) {
    final List<ChatEntry> entries = new ArrayList<ChatEntry>();

    // A tap message becomes a single entry built from its tap part, and its other parts are not
    // shown.
    if (mms.isTap()) {
      final Uri partUri = mms.getTapPart().getUri();
      final ChatEntry entry;

      if (TapUtils.isTapVideo(mms)) {
        entry = new ChatEntryTapVideo(partUri, mms, isYou, imageCache, messageListener,
          autoPlayManager);
      } else {
        entry = new ChatEntryTapImage(partUri, mms, isYou, imageCache, messageListener);
      }

      entries.add(entry);
    } else {
      // Each part becomes its own entry in part order, and types other than text and image become
      // generic attachments.
      for (final MMSMessage.Part part : mms.getParts()) {
        switch (part.type) {
          case TEXT:
            entries.add(new ChatEntryText(part.text, mms, isYou, messageListener));
            break;
          case IMAGE:
            entries.add(new ChatEntryImage(part.getUri(), imageCache, mms, isYou,
              imageClickListener, messageListener));
            break;
          default:
            entries.add(new ChatEntryAttachment(part.getUri(), part.contentType, mms, isYou,
              messageListener));
            break;
        }
      }
    }
    return entries;
  }
}
