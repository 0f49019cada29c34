/*
 * Builds a short label from an optional location and an optional formatted time, in that order,
 * joined by a middle-dot separator.
 */
package com.galtevio.chat;

import android.text.TextUtils;

import com.galtevio.utils.StringUtils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

public class ChatUtils {

    private static final String JOIN_DELIMITER = " · ";

    public static String locationAndTimestampLabel(
            Long time, DateFormat timeLabelFormat, String locationLabel) {

        List<String> elements = new ArrayList<String>(2);

        if (locationLabel != null) {
            elements.add(locationLabel);
        }
        if (time != null) {
            elements.add(StringUtils.getFormattedTimestamp(time, timeLabelFormat));
        }

        // If both inputs are null the label is empty; with only one present, no separator appears.
        return TextUtils.join(JOIN_DELIMITER, elements);
    }
}
