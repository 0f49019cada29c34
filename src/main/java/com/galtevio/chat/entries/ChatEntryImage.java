/*
 * Row for an image message. After the shared binding, the URI, thumbnail cache and message go to
 * ChatImageLayout. When a URI exists, a tap reports it to ImageClickListener and a long press
 * opens details. With a null URI both listeners are cleared and clicks are turned off, so a
 * recycled view keeps no handlers from an earlier image.
 */
package com.galtevio.chat.entries;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.util.LruCache;
import android.view.View;

import com.galtevio.R;
import com.galtevio.mmssms.Message;

public class ChatEntryImage extends ChatEntryMessage {

    private final Uri imageUri;
    private final LruCache<Uri, Bitmap> cache;
    private final ImageClickListener onClickListener;

    public ChatEntryImage(Uri imageUri, LruCache<Uri, Bitmap> cache, Message message, boolean isYou, ImageClickListener onClickListener, Listener listener) {
        // allowRetry is true, so failure options for images include retry.
        super(isYou, message, true, R.layout.chat_entry_image, listener);
        this.imageUri = imageUri;
        this.cache = cache;
        this.onClickListener = onClickListener;
    }

    public Uri getImageUri() {
        return imageUri;
    }

    @Override
    public View getView(final Context context, View convertView) {
        View view = super.getView(context, convertView);
        ChatImageLayout imageLayout = (ChatImageLayout) view.findViewById(R.id.image);
        final Message message = getMessage();
        imageLayout.setImage(imageUri, cache, message);

        if (imageUri != null) {
            imageLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    onClickListener.onImageClicked(imageUri);

                }
            });

            imageLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    showDetails(getMessage(), context);
                    return true;
                }
            });
        } else {
            imageLayout.setOnClickListener(null);
            // Setting a click listener, even a null one, makes a view clickable, so clickability
            // is turned off after the listener is cleared.
            imageLayout.setClickable(false);
            imageLayout.setOnLongClickListener(null);
        }

        return view;
    }

    public interface ImageClickListener {
        void onImageClicked(Uri uri);
    }
}
