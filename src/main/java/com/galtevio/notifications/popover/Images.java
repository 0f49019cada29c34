/*
 * Loads the bitmaps a popover panel shows for a message. load starts LoadImagesTask only for taps
 * or messages with an image attachment and passes its result to the listener from onPostExecute;
 * any other message gets null at once. A tap yields a masked thumbnail plus a blurred backdrop,
 * while a photo yields only the photo, with a null background.
 */
package com.galtevio.notifications.popover;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.galtevio.R;
import com.galtevio.chat.tapcam.TapUtils;
import com.galtevio.chat.tapcam.ThumbnailExtractor;
import com.galtevio.mmssms.MMSMessage;
import com.galtevio.mmssms.Message;
import com.galtevio.utils.CancelableAsyncTask;
import com.galtevio.utils.CrashlyticsWrapper;
import com.galtevio.utils.ImageUtils;

import java.io.IOException;

class Images {

    /**
     * Blurred backdrop sized to screen width by popover height; set only for taps, null for photo
     * attachments.
     */
    final Bitmap background;
    final Bitmap photo;

    private Images(Bitmap background, Bitmap photo) {
        this.background = background;
        this.photo = photo;
    }

    /**
     * Both accepted message kinds are cast to MMSMessage, since the task reads their parts and
     * URIs.
     */
    static void load(Context context, Message message, final LoadedListener listener) {
        if (message.isTap() || message.hasImageAttachment()) {
            new LoadImagesTask(context, (MMSMessage) message) {
                @Override
                protected void onPostExecute(Images images) {
                    listener.onLoaded(images);
                }
            }.executeInParallel();
        } else {
            // Listener receives null, which PopoverMessageView treats as having no images.
            listener.onLoaded(null);
        }
    }

    interface LoadedListener {
        void onLoaded(Images images);
    }

    /**
     * Task to load and process a tap or photo attachment for display in the popover panel.
     */
    private static abstract class LoadImagesTask extends CancelableAsyncTask<Void, Void, Images> {

        private final Context context;
        private final MMSMessage mmsMessage;

        LoadImagesTask(Context context, MMSMessage mmsMessage) {
            this.context = context;
            this.mmsMessage = mmsMessage;
        }

        @Override
        protected Images doInBackground(Void... params) {
            Resources res = context.getResources();
            Images images = null;
            // Used as the blur height for taps and as both square bounds for photos.
            int popoverHeight = (int) res.getDimension(R.dimen.popover_height);

            if (mmsMessage.isTap()) {
                int screenWidth = res.getDisplayMetrics().widthPixels;
                Bitmap tapMask = BitmapFactory.decodeResource(res, R.drawable.tap_mask_popover);
                // Decode bound for the tap image: with a 1080-pixel screen the bound is 216,
                // unless the mask is wider, e.g. a 300-pixel mask gives 300.
                int maxSize = (int)Math.max(screenWidth / 5f, tapMask.getWidth());

                Uri tapPartUri = mmsMessage.getTapPart().getUri();
                Bitmap sourceBitmap;

                if (TapUtils.isTapVideo(mmsMessage)) {
                    sourceBitmap = ThumbnailExtractor.extractThumbnail(context, tapPartUri);
                } else {
                    sourceBitmap = null;
                    try {
                        sourceBitmap = ImageUtils.getOrientedImageResizedToFill(tapPartUri, maxSize, maxSize, true);
                    } catch (IOException e) {
                        CrashlyticsWrapper.logException(e);
                    }
                }

                // When decoding or extraction fails, images stays null and the listener gets null.
                if (sourceBitmap != null) {
                    Bitmap resizedBitmap = Bitmap.createScaledBitmap(sourceBitmap, tapMask.getWidth(), tapMask.getHeight(), true);
                    Bitmap maskedBitmap = TapUtils.getMaskedBitmap(resizedBitmap, tapMask);
                    // createScaledBitmap can return the source itself when the sizes already
                    // match; recycling it then would break the blur step below.
                    if (resizedBitmap != sourceBitmap) {
                        resizedBitmap.recycle();
                    }
                    tapMask.recycle();

                    // Blurring needs sourceBitmap, so it must run before the source is recycled.
                    Bitmap blurredBitmap = TapUtils.getBlurredBitmap(sourceBitmap, screenWidth, popoverHeight);
                    sourceBitmap.recycle();
                    images = new Images(blurredBitmap, maskedBitmap);
                }
            } else if (mmsMessage.hasImageAttachment()) {
                Bitmap photoBitmap = null;
                try {
                    // Fills a square whose side is the popover height.
                    photoBitmap = ImageUtils.getOrientedImageResizedToFill(mmsMessage.getFirstImageUri(), popoverHeight, popoverHeight, false);
                } catch (IOException e) {
                    CrashlyticsWrapper.logException(e);
                }
                // photoBitmap is null if reading the image threw, giving Images with both fields
                // null.
                images = new Images(null, photoBitmap);
            } else {
                throw new IllegalArgumentException();
            }

            return images;
        }
    }
}
