package com.galtevio.host;

import android.app.role.RoleManager;
import android.content.Context;
import android.os.Binder;
import android.os.Process;

import com.android.internal.telephony.ISms;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowRoleManager;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;

/**
 * The phone's side of SMS for tests: the SMS/MMS provider stand-in, an SMS service behind
 * SmsManager (Robolectric has none; ShadowSmsManager records the sends), and the app chosen as the
 * default SMS app as a user would.
 */
public class SmsHost {

    public static void install(Context context) {
        for (String authority : new String[] { "sms", "mms", "mms-sms" }) {
            Robolectric.buildContentProvider(TelephonyProvider.class).create(authority);
        }
        final Binder binder = new Binder();
        ISms sms = (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(), new Class<?>[] { ISms.class },
                (proxy, method, args) -> method.getName().equals("asBinder") ? binder
                        : ReflectionHelpers.defaultValueForType(method.getReturnType().getName()));
        ShadowServiceManager.addBinderService("isms", ISms.class, sms);
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(context.getPackageName());
        ShadowRoleManager.addRoleHolder(RoleManager.ROLE_SMS, context.getPackageName(), Process.myUserHandle());
    }
}
