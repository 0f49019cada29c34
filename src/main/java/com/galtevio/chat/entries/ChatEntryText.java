/*
 * Binds a plain text message entry: the text is emojified and coloured for its author, a long
 * press on either the row or the text opens message details, and a plain tap on text without links
 * is reported to the listener. As in the image entry, isLongClick links the long-click and touch
 * listeners so a release that ends a long press is not treated as a tap.
 */
package com.galtevio.chat.entries;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.galtevio.R;
import com.galtevio.emoji.EmojiUtils;
import com.galtevio.mmssms.Message;

public class ChatEntryText extends ChatEntryMessage {

    private boolean isLongClick;
    private final String text;

    public ChatEntryText(String text, Message message, boolean isYou, Listener listener) {
        super(isYou, message, true, R.layout.chat_entry_text_message, listener);
        this.text = text;
    }

    public String getText() {
        return text;
    }

    @Override
    public View getView(final Context context, View reuseView) {
        View view = super.getView(context, reuseView);
        isLongClick = false;
        int textColor = getAuthorTextColor(context);

        final TextView tv = (TextView) view.findViewById(R.id.message_text);
        tv.setText(EmojiUtils.emojify(text, EmojiUtils.Size.NORMAL));
        tv.setTextColor(textColor);
        tv.setLinkTextColor(textColor);

        // One listener is attached to both the row and the text view, so a long press anywhere in
        // the entry behaves the same.
        View.OnLongClickListener messageOnLongClickListener = new View.OnLongClickListener(){

            @Override
            public boolean onLongClick(View v) {
                isLongClick = true;
                if (getMessage() != null) {
                    showDetails(getMessage(), context);
                }
                return true;
            }

        };

        view.setOnLongClickListener(messageOnLongClickListener);
        tv.setOnLongClickListener(messageOnLongClickListener);

        tv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean consume;
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Text holding any URL span skips the tap callback, leaving the touch to link
                    // handling; a message with one link gives a length of 1 here.
                    if (tv.getUrls().length == 0 && !isLongClick) {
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

        return view;
    }

}
