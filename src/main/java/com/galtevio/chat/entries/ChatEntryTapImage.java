/*
 * Binds a tap photo entry in the chat list: it fills the inherited entry view with the image from
 * the shared thumbnail cache, opens message details on long press, and reports a plain tap to the
 * listener. The long-click and touch listeners share isLongClick, so a release that ends a long
 * press is swallowed instead of also counting as a tap.
 */
package com.galtevio.chat.entries;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.util.LruCache;
import android.view.MotionEvent;
import android.view.View;

import com.galtevio.R;
import com.galtevio.mmssms.Message;

public class ChatEntryTapImage extends ChatEntryTap {

    /**
     * Set by the long-click listener and cleared on each ACTION_DOWN; read on ACTION_UP to tell a
     * long press from a tap.
     */
    private boolean isLongClick;

    public ChatEntryTapImage(Uri uri, Message message, boolean isYou, LruCache<Uri, Bitmap> thumbnailCache, Listener listener) {
        super(isYou, message, R.layout.chat_entry_tap_image, listener, uri, thumbnailCache);
    }

    @Override
    public View getView(final Context context, View recycleView) {
        View view = super.getView(context, recycleView);
        isLongClick = false;
        ChatImageLayout tapLayout = (ChatImageLayout) view.findViewById(R.id.tap_image_layout);
        // No message is passed, so the layout never looks up or shows a location label for these
        // entries.
        tapLayout.setImage(uri, thumbnailCache, null);

        tapLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                isLongClick = true;
                showDetails(getMessage(), context);
                return true;
            }
        });

        tapLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean consume;
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (!isLongClick) {
                        listener.onEntryMessageTap();
                    }
                    consume = isLongClick;
                } else {
                    if (event.getAction() == MotionEvent.ACTION_DOWN){
                        isLongClick = false;
                    }

                    consume = v.onTouchEvent(event);
                }

                return consume;
            }
        });

        TapOverlayView overlayView = (TapOverlayView) view.findViewById(R.id.tap_overlay);
        overlayView.setIsYou(isYou);

        return view;
    }

}
