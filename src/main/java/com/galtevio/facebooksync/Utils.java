/*
 * Helpers for the Facebook sync: name normalization for matching, and two blocking HTTP fetches.
 * One turns a Facebook id into a profile picture URL and the other turns that URL into image
 * bytes. Each fetch returns null on a null argument or on any malformed URL, I/O or JSON failure,
 * so callers only test for null.
 */
package com.galtevio.facebooksync;

import com.galtevio.utils.IOUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

import net.sf.junidecode.Junidecode;

import org.json.JSONException;
import org.json.JSONObject;

class Utils {

    /**
     * The system property that points the Graph requests at another server (e.g. a test's own);
     * without it Facebook's Graph host is used.
     */
    static final String GRAPH_URL_PROPERTY = "com.galtevio.facebook_graph_url";

    private static final String PHOTO_URL = "%s/%s/picture?height=320&redirect=false";
    private static final String JSON_DATA = "data";
    private static final String JSON_URL = "url";
    private static final int DEFAULT_BUFFER_SIZE = 1024 * 4;

    /**
     * Trims, transliterates to ASCII with Junidecode, and lower-cases in the default locale, so "
     * José " and "jose" match.
     */
    public static String normalizeName(String name) {
        return Junidecode.unidecode(name.trim()).toLowerCase(Locale.getDefault());
    }

    public static String getProfileImageUrl(String facebookId) {
        if (facebookId == null) {
            return null;
        }

        try {
            URL url = new URL(String.format(PHOTO_URL,
                    System.getProperty(GRAPH_URL_PROPERTY, "https://graph.facebook.com"), facebookId));
            String profileImageUrl = null;
            InputStream inputStream = url.openStream();

            if (inputStream == null) {
                return null;
            }

            try {
                StringWriter writer = new StringWriter();
                IOUtils.copy(inputStream, writer, DEFAULT_BUFFER_SIZE);
                JSONObject json = new JSONObject(writer.toString());
                json = json.getJSONObject(JSON_DATA);
                // Reads data.url from the reply. A missing key or bad JSON leaves the result null.
                profileImageUrl = json.getString(JSON_URL);
            } catch (JSONException | IOException ignored) {
            } finally {
                IOUtils.closeQuietly(inputStream);
            }

            return profileImageUrl;
        } catch (MalformedURLException ignored) {
        } catch (IOException ignored) {
        }
        return null;
    }

    public static byte[] downloadProfileImage(String profileImageUrl) {
        if (profileImageUrl == null) {
            return null;
        }

        try {
            URL url = new URL(profileImageUrl);
            byte[] image = null;
            InputStream inputStream = url.openStream();

            if (inputStream == null) {
                return null;
            }

            try {
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                IOUtils.copy(inputStream, outputStream, DEFAULT_BUFFER_SIZE);
                // The whole body is held in memory. An error while copying leaves image null.
                image = outputStream.toByteArray();
            } catch (IOException ignored) {
            } finally {
                IOUtils.closeQuietly(inputStream);
            }

            return image;
        } catch (MalformedURLException ignored) {
        } catch (IOException ignored) {
        }
        return null;
    }
}
