/*
 * Builds the chat row that previews the user's own tap video while it is still pending. getView
 * inflates the layout through ChatEntry and moves the row's left padding into the video layout's
 * margin. It then sizes and offsets the video and freeze-frame views from the pending tap's
 * metadata and starts playback. While the tap is pending, a countdown cancel button reads its
 * progress from the tap's remaining time on every redraw and cancels the tap when clicked.
 */
package com.galtevio.chat.entries;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.galtevio.R;
import com.galtevio.chat.tapcam.PendingTap;
import com.galtevio.chat.tapcam.TapMetadata;
import com.galtevio.chat.tapcam.TapUtils;
import com.galtevio.utils.ImageUtils;
import com.galtevio.utils.TextureVideoView;

public class ChatEntryTapVideoPreview  extends ChatEntry {

    private final PendingTap pendingTap;
    private final LruCache<Uri, Bitmap> thumbnailCache;

    public ChatEntryTapVideoPreview(PendingTap currentPendingTap, LruCache<Uri, Bitmap> thumbnailCache) {
        super(true, R.layout.chat_entry_tap_video_preview);
        this.pendingTap = currentPendingTap;
        this.thumbnailCache = thumbnailCache;
    }

    @Override
    public View getView(Context context, View convertView) {
        View root = super.getView(context, convertView);
        TapOverlayView tapOverlayView = (TapOverlayView) root.findViewById(R.id.tap_overlay);
        tapOverlayView.setIsYou(true);

        final ChatTapVideoLayout videoLayout = (ChatTapVideoLayout) root.findViewById(R.id.tap_video_layout);
        ((ViewGroup.MarginLayoutParams) videoLayout.getLayoutParams()).leftMargin =
                getLeftMargin(context);
        // requestLayout is needed because the margin was changed in place on the existing params
        // object, which does not trigger a layout pass by itself.
        videoLayout.requestLayout();

        TextureVideoView previewVideoView = (TextureVideoView) videoLayout.findViewById(R.id.video_view);
        View previewFreezeView = videoLayout.findViewById(R.id.freeze_frame_image_view);

        int dimension = context.getResources().getDimensionPixelSize(R.dimen.tap_full_size);
        // The playing video and its freeze-frame image get the same size and offset, so they
        // overlap exactly.
        correctPreviewPosition(dimension, previewVideoView);
        correctPreviewPosition(dimension, previewFreezeView);

        previewVideoView.setOnErrorListener(new TapUtils.MediaPlayerErrorListener(context));

        // This manager returns true for every Uri, so the preview always starts playing on its
        // own.
        videoLayout.setUri(pendingTap.uri, thumbnailCache, new ChatTapVideoLayout.AutoPlayManager() {
            @Override
            public boolean shouldAutoPlay(Uri uri) {
                return true;
            }
        });

        final CountdownView cancelButton = (CountdownView) root.findViewById(R.id.cancel_button);
        // Pending state is read once per getView call, so the button's visibility only changes
        // when the row is bound again.
        if (pendingTap.isPending()) {
            cancelButton.setVisibility(View.VISIBLE);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pendingTap.cancel();
                }
            });
            cancelButton.setProgressProvider(new CountdownView.ProgressProvider() {
                @Override
                public float getProgress() {
                    // Progress is the remaining milliseconds divided by 4000, so 2000 ms left
                    // gives 0.5. CountdownView calls this on each redraw.
                    return pendingTap.getRemainingMillis() / 4000.0F;
                }
            });
        } else {
            cancelButton.setVisibility(View.GONE);
        }

        return root;
    }

    public boolean isPending() {
        return pendingTap.isPending();
    }

    @Override
    protected int getLeftPadding(Context context) {
        return 0;
    }

    /**
     * Stands in for the padding that getLeftPadding suppresses: the parent's left padding minus
     * 1dp, applied as the video layout's margin.
     */
    private int getLeftMargin(Context context) {
        return super.getLeftPadding(context) - ImageUtils.dpToPx(1.0);
    }

    /**
     * The long side is dimension and the short side is dimension times aspectRatio, with the two
     * swapped by recording orientation. For example, dimension 400 and aspectRatio 0.75 in
     * portrait give 400 wide by 300 tall. The preview position fractions become negative margins,
     * so an x of 0.25 shifts the view 100px left.
     */
    private void correctPreviewPosition(int dimension, View video) {
        TapMetadata tapMetadata = pendingTap.tapMetadata;
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) video.getLayoutParams();
        int largerDimension = dimension;
        int smallerDimension = Math.round(largerDimension * tapMetadata.aspectRatio);
        if (tapMetadata.recordedInPortrait()) {
            params.width = largerDimension;
            params.height = smallerDimension;
        } else {
            params.width = smallerDimension;
            params.height = largerDimension;
        }
        int leftMargin = (int) (largerDimension * tapMetadata.previewPosition.x);
        int topMargin = (int) (largerDimension * tapMetadata.previewPosition.y);
        params.setMargins(-leftMargin, -topMargin, 0, 0);
        video.setLayoutParams(params);
    }
}
