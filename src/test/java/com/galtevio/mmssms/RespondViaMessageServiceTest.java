/*
 * Starts RespondViaMessageService with a RESPOND_VIA_MESSAGE intent and checks that the text from
 * EXTRA_TEXT is sent, through the shadow SmsManager's multipart call, to the number taken from the
 * smsto URI.
 */
package com.galtevio.mmssms;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.SmsManager;

import com.galtevio.backend.Await;
import com.galtevio.host.SmsHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

@RunWith(RobolectricTestRunner.class)
public class RespondViaMessageServiceTest {

    @Test
    public void quickReplySendsTheTextToTheCaller() {
        Context context = RuntimeEnvironment.getApplication();
        SmsHost.install(context);
        ShadowSmsManager smsManager = shadowOf(SmsManager.getDefault());

        Intent intent = new Intent("android.intent.action.RESPOND_VIA_MESSAGE", Uri.parse("smsto:+15551234567"))
                .putExtra(Intent.EXTRA_TEXT, "Can't talk now");
        Robolectric.buildService(RespondViaMessageService.class, intent).create().startCommand(0, 1);
        // The send does not happen synchronously with startCommand, so the test polls until the
        // shadow has recorded a multipart send.
        Await.until(() -> smsManager.getLastSentMultipartTextMessageParams() != null);

        assertEquals("+15551234567", smsManager.getLastSentMultipartTextMessageParams().getDestinationAddress());
        // The parts are joined because the service uses the multipart call even for a short text.
        assertEquals("Can't talk now", String.join("", smsManager.getLastSentMultipartTextMessageParams().getParts()));
    }
}
