/*
 * Shows a chat image with an optional location caption, loading both asynchronously for views
 * reused across list rows. setImage resets the view and cancels any load started by a previous
 * bind. It then either shows a cached bitmap at once or paints a themed placeholder and decodes
 * the image off the main thread, fading it in and caching it. For media SMS messages it also looks
 * up a location string, remembering each result, including the absence of one, in a cache shared
 * by all instances.
 */
package com.galtevio.chat.entries;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.util.LruCache;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galtevio.R;
import com.galtevio.location.LocationStringUtils;
import com.galtevio.mmssms.Message;
import com.galtevio.utils.CancelableAsyncTask;
import com.galtevio.utils.CrashlyticsWrapper;
import com.galtevio.utils.ImageUtils;
import com.galtevio.utils.ThemeUtils;

import java.io.IOException;

public class ChatImageLayout extends RelativeLayout {

    /**
     * Sentinel stored when a message has no location; it is checked by reference, so only this
     * exact instance means no location.
     */
    private static final String NO_LOCATION_STRING = "";
    /**
     * Static, so results survive view recycling and are shared by every layout; holds at most 32
     * messages.
     */
    private static final LruCache<Message, String> locationStrings = new LruCache<Message, String>(32);

    private View backgroundView;
    private ImageView imageView;
    private View gradient;
    private TextView locationLabel;

    /**
     * Handles to in-flight loads, kept so the next setImage can cancel them before a recycled view
     * shows another message.
     */
    private CancelableAsyncTask<Void, Void, Bitmap> task = null;
    private LocationStringUtils.Task locationTask = null;

    public ChatImageLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.chat_image_layout, this, true);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        this.backgroundView = findViewById(R.id.background_view);
        this.imageView = (ImageView) findViewById(R.id.image_view);
        this.gradient = findViewById(R.id.gradient);
        this.locationLabel = (TextView) findViewById(R.id.location_label);
    }

    public void setImage(final Uri imageUri, final LruCache<Uri, Bitmap> cache, final Message message) {
        imageView.clearAnimation();
        backgroundView.clearAnimation();
        locationLabel.clearAnimation();
        locationLabel.setVisibility(View.GONE);
        gradient.setVisibility(View.GONE);

        // Cancelling here keeps a slow load from an earlier bind from painting its image or label
        // into this row.
        if (task != null) {
            task.cancel(true);
            task = null;
        }
        if (locationTask != null) {
            locationTask.cancel(true);
            locationTask = null;
        }

        final Context context = getContext();
        // Without a uri only the placeholder is shown and no location lookup starts.
        if (imageUri == null) {
            showBitmap(null, ThemeUtils.getResourceId(context, R.attr.color_chat_image_background));
            return;
        }

        if (message != null && message.isMediaSms()) {
            String locationString = locationStrings.get(message);

            if (locationString != null) {
                // A cached sentinel means an earlier lookup found nothing, so the label stays
                // hidden and no new lookup starts.
                if (locationString != NO_LOCATION_STRING) {
                    locationLabel.setText(locationString);
                    locationLabel.setVisibility(View.VISIBLE);
                    gradient.setVisibility(View.VISIBLE);
                }
            } else {
                locationTask = LocationStringUtils.getLocationString(context, message, new LocationStringUtils.LocationStringListener() {

                    @Override
                    public void onLocationStringLoaded(String string) {
                        if (string != null) {
                            locationLabel.setText(string);
                            Animation animation = new AlphaAnimation(0, 1);
                            animation.setDuration(200);
                            locationLabel.startAnimation(animation);
                            locationLabel.setVisibility(View.VISIBLE);
                            gradient.setVisibility(View.VISIBLE);
                            locationStrings.put(message, string);
                        } else {
                            // Remember the miss so later binds of this message skip the lookup.
                            locationStrings.put(message, NO_LOCATION_STRING);
                        }
                    }

                });
            }
        }

        final Bitmap cachedBitmap = cache.get(imageUri);
        if (cachedBitmap != null) {
            showBitmap(cachedBitmap, android.R.color.transparent);
        } else {
            showBitmap(null, ThemeUtils.getResourceId(context, R.attr.color_chat_image_background));

            // The requested decode size comes from the layout params, so they must already be set
            // when setImage runs.
            ViewGroup.LayoutParams lp = this.getLayoutParams();
            final int imageWidth = lp.width;
            final int imageHeight = lp.height;

            task = new CancelableAsyncTask<Void, Void, Bitmap>() {

                @Override
                protected Bitmap doInBackground(Void... params) {
                    Bitmap bm = null;

                    try {
                        bm = ImageUtils.getOrientedImageResizedToFill(imageUri, imageWidth, imageHeight, true);
                    } catch (IOException e) {
                        CrashlyticsWrapper.logException(e);
                    }

                    return bm;
                }

                @Override
                protected void onPostExecute(Bitmap result) {
                    if (result != null) {
                        Animation animation;

                        animation = new AlphaAnimation(0, 1);
                        animation.setFillAfter(true);
                        animation.setDuration(200);

                        // The new image fades in over 200 ms while the placeholder background
                        // fades out; fillAfter keeps both at their final alpha.
                        imageView.setImageBitmap(result);
                        cache.put(imageUri, result);
                        imageView.startAnimation(animation);

                        animation = new AlphaAnimation(1, 0);
                        animation.setFillAfter(true);
                        animation.setDuration(200);

                        backgroundView.startAnimation(animation);

                        task = null;
                    }
                }

            }.executeInParallel();
        }
    }

    private void showBitmap(Bitmap bm, int backgroundResource) {
        imageView.setImageBitmap(bm);
        backgroundView.setBackgroundResource(backgroundResource);
    }

}
