package com.galtevio.utils;

import java.text.DateFormat;
import java.util.Date;

public class StringUtils {

    /**
     * The time in milliseconds since the epoch, formatted with the given format.
     */
    public static String getFormattedTimestamp(long time, DateFormat format) {
        return format.format(new Date(time));
    }
}
