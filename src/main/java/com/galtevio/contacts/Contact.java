/*
 * Wraps one phone entry from the Android contacts provider (contact id, display name, number,
 * phone type and custom label) and offers static queries that build such entries: listing every
 * phone row, looking one up by number, and reading the owner profile photo. Provider access in the
 * static queries, photo readers and hasMultiplePhones goes through the shared static context, so
 * setContext must be called before any of them. Instances travel in Parcels, with writeToParcel
 * and the Parcel constructor using the same field order. Label helpers join a bold network name, a
 * raised dot image, and the type label with the formatted number into one styled string.
 */
package com.galtevio.contacts;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;

import com.galtevio.R;
import com.galtevio.mmssms.MMSSMSUtils;
import com.galtevio.utils.IOUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class Contact implements Parcelable {

    /**
     * Splits on runs of whitespace, so "Ann  Lee" gives two words rather than an empty middle
     * word; only getFirstName uses it.
     */
    private static final Pattern NAME_SPLIT = Pattern.compile("\\s+");
    /**
     * Shared by every instance and static query; it stays null until setContext is called.
     */
    private static Context context;

    private long contactId;
    private String name;
    private String number;
    private int type;
    private String label;
    /**
     * Null means the phone count has not been read yet; it is not written to the Parcel, so a copy
     * built from a Parcel queries again.
     */
    private Boolean cachedHasMultiplePhones = null;

    private Contact(long contactId, String name, String number, int type, String label) {
        this.contactId = contactId;
        this.name = name;
        this.number = number;
        this.type = type;
        this.label = label;
    }

    public static void setContext(Context ctx) {
        context = ctx;
    }

    public static List<Contact> getAllContacts() {
        return getAllContacts(true);
    }

    /**
     * Each row of the phone table becomes one Contact, so a contact with two numbers shows up
     * twice with the same contact id. Returns an empty list when the resolver gives no cursor.
     */
    public static List<Contact> getAllContacts(boolean byName) {
        List<Contact> toRet = new ArrayList<Contact>();
        String sortOrder = byName ? "display_name COLLATE LOCALIZED ASC" : Phone.LAST_TIME_CONTACTED + " DESC";
        Cursor c = context.getContentResolver().query(
                Phone.CONTENT_URI,
                new String[] {Phone.CONTACT_ID, Phone.NUMBER, Phone.DISPLAY_NAME, Phone.TYPE,
                        Phone.LABEL},
                null,
                null,
                sortOrder);
        if (c != null) {
            while (c.moveToNext()) {
                long id = c.getLong(c.getColumnIndex(Phone.CONTACT_ID));
                String name = c.getString(c.getColumnIndex(Phone.DISPLAY_NAME));
                String number = c.getString(c.getColumnIndex(Phone.NUMBER));
                int type = c.getInt(c.getColumnIndex(Phone.TYPE));
                String label = c.getString(c.getColumnIndex(Phone.LABEL));
                Contact cont = new Contact(id, name, number, type, label);
                toRet.add(cont);
            }
            c.close();
        }
        return toRet;
    }

    public long getContactId() {
        return contactId;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    /**
     * Takes the first letter of the first word that starts with a letter, then the first letter of
     * the last such word after it. For "Mary-Ann 2 van Dyke" the first pass stops at index 0 with
     * 'M' and the second scans down from "Dyke", giving "md". "Cher" gives "c", and a name with no
     * word starting with a letter, or a null name, gives "".
     */
    public String getInitials() {
        String initials = "";
        if (name != null) {
            String[] nameWords = name.trim().split(" ");
            int i;
            for (i = 0; i < nameWords.length; i++) {
                if (hasValidFirstCharacter(nameWords[i])) {
                    initials += nameWords[i].charAt(0);
                    break;
                }
            }
            // The bound j > i keeps the same word from being used for both initials; if the first
            // pass found nothing, i equals the length and this loop does not run.
            for (int j = nameWords.length - 1; j > i; j--) {
                if (hasValidFirstCharacter(nameWords[j])) {
                    initials += nameWords[j].charAt(0);
                    break;
                }
            }
        }
        return initials.toLowerCase(Locale.getDefault());
    }

    private boolean hasValidFirstCharacter(String name) {
        return !TextUtils.isEmpty(name) && Character.isLetter(name.charAt(0));
    }

    public String getFirstName() {
        // A null name yields an empty array, so the result is "" rather than null.
        String[] words = name == null ? new String[0] : TextUtils.split(name.trim(), NAME_SPLIT);
        return words.length > 0 ? words[0] : "";
    }

    public String getTypeLabel(Context context) {
        // The framework returns the custom label when the type is the custom type, otherwise the
        // localized name of the type.
        return Phone.getTypeLabel(context.getResources(), type, label).toString();
    }

    public static final Creator<Contact> CREATOR = new Creator<Contact>() {
        public Contact createFromParcel(Parcel in) {
            return new Contact(in);
        }

        public Contact[] newArray(int size) {
            return new Contact[size];
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel writes them; the phone-count cache starts
     * unset.
     */
    private Contact(Parcel in) {
        this.contactId = in.readLong();
        this.name = in.readString();
        this.number = in.readString();
        this.type = in.readInt();
        this.label = in.readString();
    }

    /**
     * @return whether this contact has more than a single phone
     */
    public boolean hasMultiplePhones() {
        // Counts the phone rows for this contact id; two or more rows mean true. The result is
        // cached only when a cursor came back, so a null cursor gives false now and a fresh query
        // on the next call.
        if (cachedHasMultiplePhones == null) {
            Cursor c = context.getContentResolver().query(
                    Phone.CONTENT_URI,
                    new String[] {Phone.NUMBER},
                    Phone.CONTACT_ID + " = ?",
                    new String[] {String.valueOf(contactId)},
                    null);
            if (c != null) {
                cachedHasMultiplePhones = c.getCount() > 1;
                c.close();
            }
        }
        return cachedHasMultiplePhones != null && cachedHasMultiplePhones;
    }

    /**
     * Returns null when the contact has no photo or decoding throws; the stream is closed on both
     * the success and failure paths.
     */
    public Bitmap getFullBitmap(boolean fullResolution) {
        Uri uri = ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId);
        InputStream ins = openPhotoInputStream(uri, fullResolution);
        if (ins != null) {
            try {
                return BitmapFactory.decodeStream(ins);
            } catch (Exception e) {
                return null;
            } finally {
                IOUtils.closeQuietly(ins);
            }
        }
        return null;
    }

    /**
     * Opens the thumbnail stream only to test that a photo exists, without decoding it.
     */
    public boolean hasFullBitmap() {
        Uri uri = ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId);
        InputStream ins = openPhotoInputStream(uri, false);
        if (ins != null) {
            IOUtils.closeQuietly(ins);
            return true;
        }
        return false;
    }

    /**
     * Opens the contact photo stream; the resolution can only be chosen on SDK 14+.
     */
    @SuppressLint("NewApi")
    private InputStream openPhotoInputStream(Uri uri, boolean fullRes) {
        ContentResolver resolver = context.getContentResolver();
        // Below SDK 14 the two-argument overload is used and fullRes is ignored.
        if (Build.VERSION.SDK_INT < 14)
            return Contacts.openContactPhotoInputStream(resolver, uri);
        return Contacts.openContactPhotoInputStream(resolver, uri, fullRes);
    }

    /**
     * Returns null for an empty number, a missing cursor or no match. When several contacts match,
     * rows are sorted by name, and the first one with a photo wins.
     */
    public static Contact lookupByPhoneNumber(String number) {
        if (TextUtils.isEmpty(number)) {
            return null;
        }

        Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        Cursor c = context.getContentResolver().query(
                uri,
                new String[] {
                        PhoneLookup._ID,
                        PhoneLookup.NUMBER,
                        PhoneLookup.DISPLAY_NAME,
                        PhoneLookup.TYPE,
                        PhoneLookup.LABEL,
                        PhoneLookup.PHOTO_ID,
                },
                null,
                null,
                PhoneLookup.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
        if (c == null) {
            return null;
        }

        try {
            if (c.moveToNext()) {
                int colId = c.getColumnIndex(PhoneLookup._ID);
                int colName = c.getColumnIndex(PhoneLookup.DISPLAY_NAME);
                int colNumber = c.getColumnIndex(PhoneLookup.NUMBER);
                int colType = c.getColumnIndex(PhoneLookup.TYPE);
                int colLabel = c.getColumnIndex(PhoneLookup.LABEL);
                int colPhotoId = c.getColumnIndex(PhoneLookup.PHOTO_ID);

                long id = c.getLong(colId);
                String name = c.getString(colName);
                String andNumber = c.getString(colNumber);
                int type = c.getInt(colType);
                String label = c.getString(colLabel);

                // Prefer the first match that has a photo; otherwise keep the first match
                Contact contact = new Contact(id, name, andNumber, type, label);
                // A zero photo id is treated as no photo and starts a scan of the remaining rows.
                long photoId = c.getLong(colPhotoId);
                if (photoId == 0) {
                    // With rows A and B without photos and C with one, this returns C; if no later
                    // row has a photo the loop hits the end and the first match A is returned.
                    do {
                        if (!c.moveToNext()) {
                            return contact;
                        }
                        photoId = c.getLong(colPhotoId);
                    } while (photoId == 0);
                    // Re-reads every field from the row whose photo id is non-zero, replacing the
                    // first match.
                    id = c.getLong(colId);
                    name = c.getString(colName);
                    andNumber = c.getString(colNumber);
                    type = c.getInt(colType);
                    label = c.getString(colLabel);
                    contact = new Contact(id, name, andNumber, type, label);
                }
                return contact;
            } else {
                return null;
            }
        } finally {
            // The finally block closes the cursor on every return path, including the early return
            // inside the loop.
            c.close();
        }
    }

    public static Intent viewContactIntent(long id) {
        Intent toRet = new Intent(Intent.ACTION_VIEW);
        toRet.setData(ContentUris.withAppendedId(Contacts.CONTENT_URI, id));
        return toRet;
    }

    /**
     * Opens the insert-or-edit picker with the number prefilled as the phone field, plus a boolean
     * extra for the receiving editor.
     */
    public static Intent insertOrEditContactIntent(String phoneNumber) {
        Intent toRet = new Intent(Intent.ACTION_INSERT_OR_EDIT);
        toRet.setType(Contacts.CONTENT_ITEM_TYPE);
        toRet.putExtra(ContactsContract.Intents.Insert.PHONE, phoneNumber);
        toRet.putExtra("finishActivityOnSaveCompleted", true);
        return toRet;
    }

    @SuppressLint("NewApi")
    public static Bitmap getOwnPhotoBitmap(int maxWidth, int maxHeight) {
        Bitmap avatar = null;

        if (Build.VERSION.SDK_INT >= 14) {
            Cursor c = context.getContentResolver().query(
                    ContactsContract.Profile.CONTENT_URI,
                    new String[] {ContactsContract.Profile.PHOTO_URI},
                    null,
                    null,
                    null);
            if (c != null) {
                int colPhotoUri = c.getColumnIndex(ContactsContract.Profile.PHOTO_URI);
                if (c.moveToNext()) {
                    AssetFileDescriptor fd = null;
                    String photoUri = c.getString(colPhotoUri);
                    if (photoUri != null) {
                        try {
                            fd = context.getContentResolver().openAssetFileDescriptor(Uri.parse(
                                    photoUri), "r");
                        } catch (FileNotFoundException e) {}
                    }
                    if (fd != null) {
                        InputStream is = null;
                        try {
                            try {
                                is = fd.createInputStream();
                            } catch (IOException e) {}
                            if (is != null) {
                                Bitmap bitmap = BitmapFactory.decodeStream(is);
                                if (bitmap != null) {
                                    float scale = Math.max(
                                            (float) maxWidth / bitmap.getWidth(),
                                            (float) maxHeight / bitmap.getHeight());
                                    if (scale < 1f) {
                                        avatar = Bitmap.createScaledBitmap(
                                                bitmap,
                                                (int) (bitmap.getWidth() * scale),
                                                (int) (bitmap.getHeight() * scale),
                                                true);
                                        // The original is recycled only after the scaled copy
                                        // exists; in the unscaled branch it is returned itself and
                                        // must stay alive.
                                        bitmap.recycle();
                                    } else {
                                        avatar = bitmap;
                                    }
                                }
                            }
                        } finally {
                            IOUtils.closeQuietly(fd);
                        }
                    }
                }
                // Closed whether or not the profile had a row.
                c.close();
            }
        }

        return avatar;
    }

    public CharSequence getPhoneLabel(Context context, Network network) {
        SpannableStringBuilder ssb = editableNetworkLabel(context, network);

        // A single placeholder character that the dot image span then covers, from length - 1 to
        // length.
        ssb.append('\0');
        ssb.setSpan(new LiftedImageSpan(context, R.drawable.dot_separator,
                0.28f), ssb.length() - 1, ssb.length(), 33);

        // Type label and number.
        String label = context.getString(R.string.contact_phone_label, getTypeLabel(context),
                MMSSMSUtils.formatNumberForDisplay(getNumber()));
        ssb.append(label);
        return ssb;
    }

    /**
     * Returns the same bold builder as the private helper, typed as a plain CharSequence.
     */
    public static CharSequence getNetworkLabel(Context context, Network network) {
        return editableNetworkLabel(context, network);
    }

    /**
     * Get the editable (non-immutable) network label, shown in bold.
     */
    private static SpannableStringBuilder editableNetworkLabel(Context context, Network network) {
        // Bold covers the whole network name; later appends in getPhoneLabel go after it.
        SpannableStringBuilder ssb = new SpannableStringBuilder(network.getString(context));
        ssb.setSpan(new StyleSpan(Typeface.BOLD), 0, ssb.length(), 33);
        return ssb;
    }

    /**
     * Draws a baseline-aligned drawable and then raises it by a fraction of the distance from the
     * line top to the baseline.
     */
    private static class LiftedImageSpan extends ImageSpan {
        private final float relativeAboveBaseline;

        public LiftedImageSpan(Context context, int drawableResId, float relativeAboveBaseline) {
            super(context, drawableResId, ImageSpan.ALIGN_BASELINE);
            this.relativeAboveBaseline = relativeAboveBaseline;
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top,
                int y, int bottom, Paint paint) {
            canvas.save();
            // Shifts up by the fraction times y - top; with that at 40 and 0.28 that is 11.2 pixels. save
            // and restore keep the shift from reaching later drawing.
            canvas.translate(0, -relativeAboveBaseline * (y - top));
            super.draw(canvas, text, start, end, x, top, y, bottom, paint);
            canvas.restore();
        }
    }

    /**
     * Each network holds a string resource id that is resolved against a Context only when a label
     * is shown.
     */
    public enum Network {
        OTT(R.string.network_hello),
        SMS(R.string.network_sms),
        GROUP_MMS(R.string.network_group_mms);

        private final int stringResId;

        private Network(int titleRes) {
            this.stringResId = titleRes;
        }

        String getString(Context context) {
            return context.getString(stringResId);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order must match the Parcel constructor; the phone-count cache is left out.
        dest.writeLong(contactId);
        dest.writeString(name);
        dest.writeString(number);
        dest.writeInt(type);
        dest.writeString(label);
    }
}
