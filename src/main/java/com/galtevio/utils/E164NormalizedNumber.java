package com.galtevio.utils;

import android.content.Context;
import android.support.v4.util.LruCache;

import com.galtevio.mmssms.MMSSMSUtils;

/** Caches phone number normalizations to the E.164 standard to improve performance. If normalization is not possible, a null
 * will be returned in <code>get(String)</code> and the number will be returned as-is in <code>getIfPossible(String)</code>
 * to maintain compatibility with older phone number field values and other improbable situations so that phone numbers will
 * still work. */
public class E164NormalizedNumber {
    /**
     * Cached for numbers that cannot be normalized, so the formatter is not asked again.
     */
    private static final Long NOT_NORMALIZABLE = Long.MAX_VALUE;
    /**
     * 16 * 1024 = 16384 entries, as each entry counts as 1.
     */
    private static final LruCache<String, Long> cache = new LruCache<String, Long>(16 * 1024);
    private static Context appContext;

    public static void setContext(Context context) {
        appContext = context;
    }

    public static String get(String phoneNumber) {
        return get(phoneNumber, null);
    }

    public static String getIfPossible(String phoneNumber) {
        return get(phoneNumber, phoneNumber);
    }

    private static String get(String phoneNumber, String fallback) {
        Long normalized = cache.get(phoneNumber);

        if (normalized == null) {
            normalized = NumberFormatter.getInstance(appContext).get(phoneNumber, MMSSMSUtils.getCountryIso()).e164;
            if (normalized == null) {
                normalized = NOT_NORMALIZABLE;
            }

            cache.put(phoneNumber, normalized);
        }

        // Reference comparison against the cached sentinel object. Example: a cached 15551234567
        // gives "+15551234567".
        return normalized != NOT_NORMALIZABLE ? "+" + normalized : fallback;
    }

    /**
     * Also true for numbers found not normalizable, since the sentinel is cached.
     */
    public static boolean isCached(String phoneNumber) {
        return cache.get(phoneNumber) != null;
    }
}
