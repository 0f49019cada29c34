/*
 * Base for message rows that hold a content URI and a thumbnail cache for subclasses, with retry
 * allowed on failure. Its content margin is the side padding minus one dp, so it sits one dp
 * closer to the edge than other message rows.
 */
package com.galtevio.chat.entries;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.util.LruCache;

import com.galtevio.mmssms.Message;
import com.galtevio.utils.ImageUtils;

public abstract class ChatEntryTap extends ChatEntryMessage {

    protected final Uri uri;

    protected final LruCache<Uri, Bitmap> thumbnailCache;

    public ChatEntryTap(boolean isYou, Message message, int resId, Listener listener, Uri uri, LruCache<Uri, Bitmap> thumbnailCache) {
        super(isYou, message, true, resId, listener);
        this.thumbnailCache = thumbnailCache;
        this.uri = uri;
    }

    @Override
    protected int getLeftMargin(Context context) {
        return super.getLeftMargin(context) - ImageUtils.dpToPx(1.0);
    }
}
