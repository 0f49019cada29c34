/*
 * Wraps an image Uri together with a flag saying whether an indicator should be shown, and makes
 * the pair Parcelable so that lists of them can travel in an Intent. writeToParcel and CREATOR
 * must write and read the fields in the same order.
 */
package com.galtevio.chat;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Image object that can be included inside an ArrayList
 * when being sent over an Intent.
 */
public class ChatViewImageUri implements Parcelable {

    private final Uri uri;
    private final boolean showIndicator;

    public ChatViewImageUri(Uri uri, boolean showIndicator) {
        this.uri = uri;
        this.showIndicator = showIndicator;
    }

    public boolean shouldShowIndicator(){
        return showIndicator;
    }

    public Uri getUri() {
        return uri;
    }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel out, int i) {
        out.writeParcelable(uri, i);
        // The flag travels as one byte, 1 for true and 0 for false. The reader treats any non-zero
        // byte as true.
        out.writeByte((byte) (showIndicator ? 1 : 0));
    }

    public static final Creator<ChatViewImageUri> CREATOR = new Creator<ChatViewImageUri>() {

        @Override
        public ChatViewImageUri createFromParcel(Parcel in) {
            ClassLoader classLoader = Uri.class.getClassLoader();

            // The Uri is read first to match the write order, using Uri's own class loader.
            Uri uri = in.readParcelable(classLoader);
            boolean showIndicator = in.readByte() != 0;

            return new ChatViewImageUri(uri, showIndicator);
        }

        @Override
        public ChatViewImageUri[] newArray(int i) {
            return new ChatViewImageUri[i];
        }
    };
}
