/*
 * Checks that findUri pulls a link out of the text around it only when the host is one of the
 * site's and the path is a media path, /a/ or /map/.
 */
package com.galtevio.mediasms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MediaSmsTest {
    @Test
    public void findUriFindsOnlyTheSitesMediaLinks() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(Uri.parse("https://site-one.example/a/Xy12"),
                MediaSms.findUri(context, "Ann sent you a picture: https://site-one.example/a/Xy12 see it"));
        assertEquals(Uri.parse("https://site-two.example/map/Q9"),
                MediaSms.findUri(context, "Here I am\nhttps://site-two.example/map/Q9"));
        // An /i/ path on the right host and an /a/ path on another host both give null.
        assertNull(MediaSms.findUri(context, "Join me https://site-one.example/i/Xy12"));
        assertNull(MediaSms.findUri(context, "https://other.example/a/Xy12"));
    }
}
