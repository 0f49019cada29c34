package com.galtevio.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the carrier (APN) table of the system telephony provider, authority "telephony",
 * which the host does not have. It serves one current APN, of types default and mms, whose MMSC
 * is the stand-in MMSC running on this machine (Mmsc.start()); while none runs it serves no APN.
 * Read-only; selection and sort order are not applied (there is one row). Register it with
 * Robolectric.buildContentProvider(TelephonyCarriersProvider.class).create("telephony").
 */
public class TelephonyCarriersProvider extends ContentProvider {
    private static final String[] COLUMNS = {
            "_id", "name", "apn", "type", "mmsc", "mmsproxy", "mmsport", "current"
    };

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        String[] columns = projection != null ? projection : COLUMNS;
        MatrixCursor cursor = new MatrixCursor(columns);
        Mmsc mmsc = Mmsc.getRunning();
        if (mmsc != null) {
            List<Object> row = Arrays.<Object>asList(1, "Stand-in carrier", "mms", "default,mms",
                    mmsc.getUrl(), null, null, 1);
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                int column = Arrays.asList(COLUMNS).indexOf(columns[i]);
                values[i] = column >= 0 ? row.get(column) : null;
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("The carrier table is read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The carrier table is read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The carrier table is read-only");
    }
}
