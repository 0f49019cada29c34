package com.galtevio.mmssms;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Reads the MMS APN from the platform's carrier table. setContext must be called before
 * getApnData.
 */
public class ApnHelper {
    private static final Uri CURRENT_CARRIERS_URI = Uri.parse("content://telephony/carriers/current");
    private static final String[] APN_PROJECTION = {
            "type",
            "mmsc",
            "mmsproxy",
            "mmsport",
    };

    private static Context context;

    public static void setContext(Context context) {
        ApnHelper.context = context;
    }

    /**
     * The first current APN that carries MMS and names an MMSC. An APN carries MMS when its type
     * list holds "mms" or "*", or is empty. Returns null when there is none.
     */
    public static ApnData getApnData() {
        Cursor cursor = context.getContentResolver().query(CURRENT_CARRIERS_URI, APN_PROJECTION, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            while (cursor.moveToNext()) {
                String types = cursor.getString(0);
                String mmsc = cursor.getString(1);
                if (!TextUtils.isEmpty(mmsc) && isMmsType(types)) {
                    return new ApnData(mmsc.trim(), cursor.getString(2), cursor.getString(3));
                }
            }
        } finally {
            cursor.close();
        }
        return null;
    }

    private static boolean isMmsType(String types) {
        if (TextUtils.isEmpty(types)) {
            return true;
        }
        for (String type : types.split(",")) {
            String trimmed = type.trim();
            if (trimmed.equals("mms") || trimmed.equals("*")) {
                return true;
            }
        }
        return false;
    }
}
