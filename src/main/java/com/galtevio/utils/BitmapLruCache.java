package com.galtevio.utils;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

/** An LruCache with keys and Bitmaps. Keeps track of the size of Bitmaps to determine how much garbage to remove from the
 * cache. */  
public class BitmapLruCache<Key> extends LruCache<Key, Bitmap> {
    public BitmapLruCache(double fractionOfMemory) {
        super(computeMaxSize(fractionOfMemory));
    }

    /**
     * Size in kilobytes, matching sizeOf: a 64 MB heap with fraction 0.125 gives 8192.
     */
    private static int computeMaxSize(double fractionOfMemory) {
        return (int) (Runtime.getRuntime().maxMemory() * fractionOfMemory / 1024);
    }

    @Override
    protected int sizeOf(Key Key, Bitmap value) {
        // Rounds up, so a 10x10 ARGB_8888 bitmap of 400 bytes counts as 1.
        return (int) Math.ceil(value.getRowBytes() * value.getHeight() / 1024.0);
    }
}
