/*
 * Row for a non-image attachment. After ChatEntryMessage binds the shared parts, the attachment
 * view is wired so a tap opens the content in another app and a long press opens the details
 * dialog. A label and an icon are then chosen by content type. Audio and video share a play icon
 * but have separate labels, while any other type gets the generic label and attachment icon.
 */
package com.galtevio.chat.entries;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galtevio.R;
import com.galtevio.google.android.mms.ContentType;
import com.galtevio.mmssms.Message;
import com.galtevio.utils.ThemeUtils;

public class ChatEntryAttachment extends ChatEntryMessage {
    private final Uri uri;
    private final String contentType;

    public ChatEntryAttachment(Uri uri, final String contentType, Message message, boolean isYou, Listener listener) {
        // allowRetry is false, so failure options for attachments are shown without retry.
        super(isYou, message, false, R.layout.chat_entry_attachment, listener);
        this.uri = uri;
        this.contentType = contentType;
    }

    @Override
    public View getView(final Context context, View convertView) {
        View view = super.getView(context, convertView);

        View attachment = view.findViewById(R.id.attachment);
        attachment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, contentType);
                // The read-grant flag lets the receiving app open the content URI.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                // Starting only when some activity resolves avoids ActivityNotFoundException; with
                // no handler the tap does nothing.
                if (context.getPackageManager().resolveActivity(intent, 0) != null) {
                    context.startActivity(intent);
                }
            }
        });

        attachment.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showDetails(getMessage(), context);
                return true;
            }
        });


        // Audio is tested before video, so a type matching both would get the audio label.
        int attachmentString = R.string.attachment_unknown;
        if (ContentType.isAudioType(contentType)) {
            attachmentString = R.string.attachment_audio;
        } else if (ContentType.isVideoType(contentType)) {
            attachmentString = R.string.attachment_video;
        }

        TextView tv = (TextView) view.findViewById(R.id.attachment_type);
        tv.setText(context.getResources().getString(attachmentString));
        tv.setTextColor(getAuthorTextColor(context));

        // The same variable is reused for a drawable id taken from a theme attribute chosen by
        // isYou.
        attachmentString = ThemeUtils.getResourceId(context, isYou ? R.attr.drawable_btn_attachment_you_statelist : R.attr.drawable_btn_attachment_other_statelist);

        if (ContentType.isAudioType(contentType) || ContentType.isVideoType(contentType)) {
            attachmentString = ThemeUtils.getResourceId(context, isYou ? R.attr.drawable_btn_play_you_statelist : R.attr.drawable_btn_play_other_statelist);
        }

        ImageView ivIcon = (ImageView) view.findViewById(R.id.attachment_icon);
        ivIcon.setImageDrawable(context.getResources().getDrawable(attachmentString));

        return view;
    }


}
