package com.galtevio.mediasms;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.galtevio.net.UriHelper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A received SMS that holds a media link of the site: its sender, its whole body and the link.
 */
public class MediaSms implements Parcelable {
    /**
     * The media link forms of the site, as SourceLinks counts them: "/a/" for a picture or tap and
     * "/map/" for a location, each followed by the code.
     */
    private static final Pattern LINK = UriHelper.siteUrlPattern("/(?:a|map)/[^/\\s]+");

    private final String from;
    private final String body;
    private final Uri uri;

    public MediaSms(String from, String body, Uri uri) {
        this.from = from;
        this.body = body;
        this.uri = uri;
    }

    /**
     * Returns the first media link in the body, or null when there is none.
     */
    public static Uri findUri(Context context, String smsBody) {
        Matcher m = LINK.matcher(smsBody);
        return m.find() ? Uri.parse(m.group()) : null;
    }

    public String getFrom() {
        return from;
    }

    public String getBody() {
        return body;
    }

    public Uri getUri() {
        return uri;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(from);
        dest.writeString(body);
        dest.writeParcelable(uri, flags);
    }

    public static final Parcelable.Creator<MediaSms> CREATOR = new Parcelable.Creator<MediaSms>() {
        @Override
        public MediaSms createFromParcel(Parcel source) {
            // Read order must match writeToParcel: from, body, uri.
            String from = source.readString();
            String body = source.readString();
            Uri uri = source.readParcelable(Uri.class.getClassLoader());
            return new MediaSms(from, body, uri);
        }

        @Override
        public MediaSms[] newArray(int size) {
            return new MediaSms[size];
        }
    };
}
