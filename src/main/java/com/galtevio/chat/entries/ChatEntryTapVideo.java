/*
 * Binds a tap video entry: it picks whichever video layout the inflated view holds, gives it the
 * video uri and thumbnail cache, wires long press to message details, and shows the message body
 * as an emoji caption. The full layout shares an AutoPlayManager with other entries. Opening
 * details or failure options from it therefore first dismisses autoplay for this uri and stops
 * playback.
 */
package com.galtevio.chat.entries;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.util.LruCache;
import android.view.View;
import android.widget.TextView;

import com.galtevio.R;
import com.galtevio.emoji.EmojiUtils;
import com.galtevio.mmssms.MMSMessage;
import com.galtevio.mmssms.Message;

public class ChatEntryTapVideo extends ChatEntryTap {

    /**
     * Shared across video entries; it records which single uri may start playing by itself and
     * whether it already has.
     */
    private final ChatTapVideoLayout.AutoPlayManager autoPlayManager;

    public ChatEntryTapVideo(Uri uri, Message message, boolean isYou,
            LruCache<Uri, Bitmap> thumbnailCache, Listener listener, ChatTapVideoLayout.AutoPlayManager autoPlayManager) {
        super(isYou, message, R.layout.chat_entry_tap_video, listener, uri, thumbnailCache);
        this.autoPlayManager = autoPlayManager;
    }

    @Override
    public View getView(final Context context, View reuseView) {
        View view = super.getView(context, reuseView);

        final View tapLayout = view.findViewById(R.id.tap_video_layout);

        // The older layout only shows a thumbnail, so it has no playback to stop and takes no
        // AutoPlayManager.
        if (tapLayout instanceof ChatTapVideoLayoutGingerbread) {
            ChatTapVideoLayoutGingerbread videoLayout = (ChatTapVideoLayoutGingerbread) tapLayout;
            videoLayout.setUri(uri, thumbnailCache);

            videoLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    showDetails(getMessage(), context);
                    // Returns false, so the long press is not reported as consumed.
                    return false;
                }
            });
        } else {
            final ChatTapVideoLayout videoLayout = (ChatTapVideoLayout) tapLayout;
            videoLayout.setUri(uri, thumbnailCache, autoPlayManager);

            videoLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Dismissing before stopping keeps a later rebind of this view from auto
                    // playing the same video again.
                    autoPlayManager.dismissAutoPlay(uri);
                    videoLayout.stop();

                    showDetails(getMessage(), context);
                    return false;
                }
            });
        }

        TextView captionTextView = (TextView) view.findViewById(R.id.caption);
        String caption = getMessage().getBody();
        // A null body hides the caption; otherwise the text and its links take the author's
        // colour.
        if (caption != null) {
            int textColor = getAuthorTextColor(context);
            captionTextView.setVisibility(View.VISIBLE);
            captionTextView.setText(caption);
            captionTextView.setText(EmojiUtils.emojify(caption, EmojiUtils.Size.NORMAL));
            captionTextView.setTextColor(textColor);
            captionTextView.setLinkTextColor(textColor);
        } else {
            captionTextView.setVisibility(View.GONE);
        }

        TapOverlayView overlayView = (TapOverlayView) view.findViewById(R.id.tap_overlay);
        overlayView.setIsYou(isYou);


        return view;
    }

    @Override
    protected void showFailureOptions(Context context, View rootView) {
        View tapLayout = rootView.findViewById(R.id.tap_video_layout);

        // Only the full layout can be playing, so only it needs stopping before the options
        // appear.
        if (tapLayout instanceof ChatTapVideoLayout) {
            autoPlayManager.dismissAutoPlay(uri);
            ((ChatTapVideoLayout) tapLayout).stop();
        }

        super.showFailureOptions(context, rootView);
    }

    @Override
    public MMSMessage getMessage() {
        return (MMSMessage) super.getMessage();
    }

}
