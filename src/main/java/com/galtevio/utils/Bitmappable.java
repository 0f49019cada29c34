package com.galtevio.utils;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Instances are used as LRU cache keys, so equals and hashCode decide cache hits.
 */
public interface Bitmappable {
    /** Should return a Bitmap representation, e.g., a bitmap from a thumbnailer. This method will be called from a
     * background thread. <code>getBitmap(context)</code> may be called more than once, for example, after the cache has been
     * trimmed. Implementations should consider caching the Bitmap. */
    Bitmap getBitmap(Context context);
}
