package com.galtevio.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.role.RoleManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Process;
import android.telephony.SmsManager;

import com.android.internal.telephony.ISms;
import com.galtevio.mmssms.ConversationHelper;
import com.galtevio.mmssms.MMSMessage;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowRoleManager;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;

/**
 * The phone's side of SMS for tests: the SMS/MMS provider stand-in, an SMS service behind
 * SmsManager (Robolectric has none; ShadowSmsManager records the sends), and the app chosen as the
 * default SMS app as a user would.
 */
public class SmsHost {

    public static void install(Context context) {
        installProvider();
        final Binder binder = new Binder();
        ISms sms = (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(), new Class<?>[] { ISms.class },
                (proxy, method, args) -> method.getName().equals("asBinder") ? binder
                        : ReflectionHelpers.defaultValueForType(method.getReturnType().getName()));
        ShadowServiceManager.addBinderService("isms", ISms.class, sms);
        // SmsManager.getDefault() outlives a test: nothing is sent yet in this one.
        shadowOf(SmsManager.getDefault()).clearLastSentMultipartTextMessageParams();
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(context.getPackageName());
        ShadowRoleManager.addRoleHolder(RoleManager.ROLE_SMS, context.getPackageName(), Process.myUserHandle());
    }

    /**
     * The SMS/MMS provider stand-in, new for this test. The app's per-process caches of the last
     * one's rows go with it: the conversations, and the MMS parts and senders by message id (a new
     * provider counts ids from 1 again).
     */
    public static void installProvider() {
        for (String authority : new String[] { "sms", "mms", "mms-sms" }) {
            Robolectric.buildContentProvider(TelephonyProvider.class).create(authority);
        }
        ConversationHelper.resetCache();
        MMSMessage.resetSenderCache();
        ReflectionHelpers.setStaticField(MMSMessage.class, "cachedParts", new HashMap<Long, List<MMSMessage.Part>>());
    }

    /**
     * The newest MMS row, with the given columns; null while there is none.
     */
    public static String[] lastMms(Context context, String... columns) {
        Cursor c = context.getContentResolver().query(Uri.parse("content://mms"), columns, null, null, "_id DESC");
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            String[] values = new String[columns.length];
            for (int i = 0; i < columns.length; i++) {
                values[i] = c.getString(i);
            }
            return values;
        } finally {
            c.close();
        }
    }

    /**
     * A received text as the radio hands it over: a GSM SMS-DELIVER PDU, sender in international
     * form, 7-bit default alphabet (plain ASCII letters, digits and spaces).
     */
    public static byte[] deliverPdu(String sender, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        String digits = sender.replace("+", "");
        pdu.write(0x00); // no SMSC
        pdu.write(0x04); // SMS-DELIVER, no more messages
        pdu.write(digits.length());
        pdu.write(0x91); // international number
        for (int i = 0; i < digits.length(); i += 2) {
            int low = digits.charAt(i) - '0';
            int high = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0x0F;
            pdu.write(high << 4 | low);
        }
        pdu.write(0x00); // protocol identifier
        pdu.write(0x00); // 7-bit default alphabet
        pdu.write(new byte[] { 0x42, 0x10, 0x10, 0x21, 0x43, 0x65, 0x00 }, 0, 7); // time stamp
        pdu.write(text.length());
        int bits = 0;
        int buffer = 0;
        for (int i = 0; i < text.length(); i++) {
            buffer |= (text.charAt(i) & 0x7F) << bits;
            bits += 7;
            while (bits >= 8) {
                pdu.write(buffer & 0xFF);
                buffer >>>= 8;
                bits -= 8;
            }
        }
        if (bits > 0) {
            pdu.write(buffer & 0xFF);
        }
        return pdu.toByteArray();
    }
}
