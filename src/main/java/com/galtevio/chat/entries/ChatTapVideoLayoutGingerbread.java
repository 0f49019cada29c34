/*
 * Shows only a video thumbnail, with no playback, for the older video entry layout. setUri cancels
 * the previous extraction, then shows a cached thumbnail at once, or a themed placeholder while a
 * background extractor produces one that is stored in the shared cache and displayed.
 */
package com.galtevio.chat.entries;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.util.LruCache;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.galtevio.R;
import com.galtevio.chat.tapcam.ThumbnailExtractor;
import com.galtevio.utils.ThemeUtils;

public class ChatTapVideoLayoutGingerbread extends FrameLayout {

    private final ImageView freezeFrameImageView;

    private ThumbnailExtractor.Task thumbnailTask;

    public ChatTapVideoLayoutGingerbread(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.chat_tap_video_layout_contents, this);

        freezeFrameImageView = (ImageView) findViewById(R.id.freeze_frame_image_view);
    }

    void setUri(final Uri uri, final LruCache<Uri, Bitmap> thumbnailCache) {
        // Cancelling keeps a slow extraction from a previous bind from replacing this row's
        // thumbnail.
        if (thumbnailTask != null) {
            thumbnailTask.cancel(true);
        }

        Bitmap bitmap = thumbnailCache.get(uri);
        if (bitmap != null) {
            freezeFrameImageView.setImageBitmap(bitmap);
        } else {
            int resId = ThemeUtils.getResourceId(getContext(), R.attr.color_chat_image_background);
            freezeFrameImageView.setImageResource(resId);

            thumbnailTask = new ThumbnailExtractor.Task(getContext(), uri) {

                @Override
                protected void onPostExecute(Bitmap result) {
                    // A null result leaves the placeholder and caches nothing, so the next bind
                    // tries again.
                    if (result != null) {
                        thumbnailCache.put(uri, result);
                        freezeFrameImageView.setImageBitmap(result);
                    }
                }

            };
            thumbnailTask.executeInParallel();
        }
    }

}
