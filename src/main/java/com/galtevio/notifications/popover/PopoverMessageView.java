/*
 * Builds one popover row for a message: sender avatar and name, the body text (hidden when empty),
 * and whatever Images were loaded. Tap messages get the blurred background and a tap title style,
 * while other messages hide the overlay and gradient layers. The photo view stays in its layout
 * default unless a photo bitmap exists.
 */
package com.galtevio.notifications.popover;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galtevio.R;
import com.galtevio.contacts.Address;
import com.galtevio.contacts.AvatarUtils;
import com.galtevio.mmssms.Message;

/**
 * View to display a single tap or photo message. Multiple {@link PopoverMessageView}s will be
 * displayed on top of each other if those messages are received very quickly.
 */
class PopoverMessageView extends LinearLayout {

    private final Message message;

    PopoverMessageView(Context context, Message message, Images images) {
        super(context);
        this.message = message;

        // Sender supplies both the circular avatar and the title text.
        final Address sender = message.getSenderAddress();
        inflate(context, R.layout.popover_message, this);

        ((ImageView) findViewById(R.id.avatar)).setImageBitmap(AvatarUtils.getCircularBitmap(context, sender));
        TextView senderView = (TextView) findViewById(R.id.title);
        senderView.setText(sender.getName());

        TextView messageView = (TextView) findViewById(R.id.message);
        String body = message.getBody();
        messageView.setText(body);
        // An empty or null body removes the text view from layout instead of leaving a blank line.
        messageView.setVisibility(TextUtils.isEmpty(body) ? View.GONE : View.VISIBLE);

        if (message.isTap()) {
            // A null images, from a failed load, leaves the background view unset.
            if (images != null) {
                ((ImageView) findViewById(R.id.background)).setImageBitmap(images.background);
            }
            senderView.setTextAppearance(context, R.style.tapNotificationTitle);
        } else {
            findViewById(R.id.overlay).setVisibility(GONE);
            findViewById(R.id.gradient).setVisibility(GONE);
        }

        // For taps this is the masked thumbnail; for photo attachments the scaled photo.
        if (images != null && images.photo != null) {
            ImageView photoView = (ImageView) findViewById(R.id.photo);
            photoView.setImageBitmap(images.photo);
            photoView.setVisibility(View.VISIBLE);
        }
    }

    Message getMessage() {
        return message;
    }
}
