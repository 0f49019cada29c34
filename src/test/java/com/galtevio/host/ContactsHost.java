package com.galtevio.host;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

/**
 * The phone's contacts for tests: contacts saved, as the contacts app saves them, into the
 * contacts provider stand-in (registered by the test, see ContactsProvider).
 */
public class ContactsHost {

    /**
     * A raw contact with a name and a mobile number.
     */
    public static void add(Context context, String name, String number) {
        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(Data.RAW_CONTACT_ID, ContentUris.parseId(resolver.insert(RawContacts.CONTENT_URI, new ContentValues())));
        values.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        values.put(StructuredName.DISPLAY_NAME, name);
        resolver.insert(Data.CONTENT_URI, values);
        values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        values.put(Phone.NUMBER, number);
        values.put(Phone.TYPE, Phone.TYPE_MOBILE);
        resolver.insert(Data.CONTENT_URI, values);
    }
}
