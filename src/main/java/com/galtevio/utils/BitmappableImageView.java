/*
 * Shows images produced by Bitmappable objects in an ImageView. All instances share one static LRU
 * cache keyed by Bitmappable. setBitmappable() shows a cached bitmap at once, or clears the view
 * and loads the bitmap on a background task. When that task finishes with a bitmap, it caches it
 * and scales it in from the view's centre.
 */
package com.galtevio.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

/** An ImageView that gets its Bitmaps from Bitmappables */  
public class BitmappableImageView extends ImageView {
    private static final int ANIMATION_DURATION = 100;
    private final static int NUM_IMAGES_TO_CACHE = 20;
    /**
     * Holds at most 20 entries, because LruCache counts each bitmap as one unit whatever its size;
     * resetCache() replaces it with an empty cache.
     */
    private static LruCache<Bitmappable, Bitmap> cache;

    static {
        resetCache();
    }

    private CancelableAsyncTask<Void, Void, Bitmap> task;

    public BitmappableImageView(Context context) {
        super(context);
    }

    public BitmappableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BitmappableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public static void resetCache() {
        cache = new LruCache<Bitmappable, Bitmap>(NUM_IMAGES_TO_CACHE);
    }

    /** Sets the bitmap from the cache synchronously or animates in the Bitmap when it becomes available. */
    public void setBitmappable(final Bitmappable bitmappable) {
        // Cancelling the previous task keeps a late bitmap for the old Bitmappable from replacing
        // this one.
        if (task != null) {
            task.cancel(true);
            task = null;
        }

        clearAnimation();

        Bitmap cachedBitmap = cache.get(bitmappable);
        // On a cache miss this passes null, which clears the old image while the new one loads.
        setImageBitmap(cachedBitmap);

        if (cachedBitmap == null) {
            task = new CancelableAsyncTask<Void, Void, Bitmap>() {
                private final Context context = getContext();

                @Override
                protected Bitmap doInBackground(Void... params) {
                    return bitmappable.getBitmap(context);
                }

                @Override
                protected void onPostExecute(final Bitmap result) {
                    if (result != null) {
                        setImageBitmap(result);
                        cache.put(bitmappable, result);

                        // Scales from zero to full size about the view's centre over 100 ms, and
                        // fill-after keeps it at full size.
                        Animation animation = new ScaleAnimation(0, 1, 0, 1, getWidth() / 2, getHeight() / 2);
                        animation.setDuration(ANIMATION_DURATION);
                        animation.setFillAfter(true);
                        startAnimation(animation);
                    }
                }
            };

            task.executeInParallel();
        }
    }

}
