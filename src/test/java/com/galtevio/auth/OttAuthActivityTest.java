package com.galtevio.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galtevio.CurrentInstall;
import com.galtevio.R;
import com.galtevio.SyncService;
import com.galtevio.android.provider.Telephony;
import com.galtevio.backend.Await;
import com.galtevio.backend.BackendServer;
import com.galtevio.backend.SmsGateway;
import com.galtevio.host.SmsHost;
import com.galtevio.settings.Settings;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OttAuthActivityTest {

    private static final String NUMBER = "+16502530000";

    private final Context context = RuntimeEnvironment.getApplication();
    private final ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
    private BackendServer server;
    private ActivityController<OttAuthActivity> screen;
    private ServiceController<OttAuthService> authService;

    @Before
    public void registerTheApp() throws Exception {
        server = BackendServer.start();
        SmsHost.install(context);
        SyncService.syncIfNeeded(context);
        Service sync = startNextService(SyncService.class).get();
        Await.until(() -> shadowOf(sync).isStoppedBySelf());
    }

    @After
    public void stopServer() {
        // Lets the screen's fades end: nineoldandroids keeps running animations in static lists,
        // which would hold back the animations of later tests.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        server.stop();
        screen.pause().stop().destroy();
        // The service's state is static and outlives this test.
        if (authService != null) {
            authService.destroy();
        }
        OttAuthService.reset(null);
    }

    private <T extends Service> ServiceController<T> startNextService(Class<T> type) {
        Intent intent = application.getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    private OttAuthActivity open() {
        screen = Robolectric.buildActivity(OttAuthActivity.class, OttAuthActivity.newIntent(context, false)).setup();
        return screen.get();
    }

    private OttAuthActivity requestCode(OttAuthActivity activity) {
        activity.findViewById(R.id.country).performClick();
        screen.pause();
        Intent request = application.getNextStartedActivity();
        ActivityController<CountrySelectorActivity> selector = Robolectric.buildActivity(CountrySelectorActivity.class, request).setup();
        ListView list = (ListView) selector.get().findViewById(R.id.list_view);
        Await.until(() -> list.getAdapter().getCount() > 0);
        int position = 0;
        while (!((CountryEntry) list.getAdapter().getItem(position)).getName().equals("United States")) {
            position++;
        }
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        assertTrue(selector.get().isFinishing());
        selector.pause().stop().destroy();
        shadowOf(activity).receiveResult(request, shadowOf(selector.get()).getResultCode(), shadowOf(selector.get()).getResultIntent());
        screen.resume();

        ((TextView) activity.findViewById(R.id.input_phone_number)).setText("650 253 0000");
        activity.findViewById(R.id.next).performClick();
        authService = startNextService(OttAuthService.class);
        // The code is watched for once the server has answered the request.
        Await.until(() -> !shadowOf(context.getContentResolver()).getContentObservers(Telephony.Sms.CONTENT_URI).isEmpty());
        return activity;
    }

    @Test
    public void aNumberTypedIsConfirmedByTheCodeInTheSmsThatArrives() {
        OttAuthActivity activity = open();
        ((TextView) activity.findViewById(R.id.input_phone_number)).setText("650 253 00");
        activity.findViewById(R.id.next).performClick();
        assertEquals(context.getString(R.string.ott_auth_invalid_number), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.input).getVisibility());

        requestCode(activity);
        SmsGateway.Sms sms = server.sms.deliver(NUMBER);
        Intent received = new Intent("android.provider.Telephony.SMS_DELIVER")
                .putExtra("pdus", new Object[] { SmsHost.deliverPdu(sms.from, sms.body) });
        context.sendOrderedBroadcast(received, "android.permission.RECEIVE_SMS");
        Await.until(activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(context.getString(R.string.ott_auth_success), ShadowToast.getTextOfLatestToast());
        assertEquals(NUMBER, CurrentInstall.getVerifiedNumber(context));
        assertTrue(Settings.ott.getValue(context));
        assertEquals(NUMBER, server.installs.get(CurrentInstall.getInstallId(context)).verifiedNumber);
        assertEquals(FriendNotifierService.class.getName(), application.getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void theCountryPickedStaysWhenTheScreenIsRecreated() {
        OttAuthActivity activity = open();
        activity.findViewById(R.id.country).performClick();
        Intent picked = new Intent().putExtra(CountrySelectorActivity.RESULT_COUNTRY_CODE, "44")
                .putExtra(CountrySelectorActivity.RESULT_COUNTRY_NAME, "United Kingdom");
        shadowOf(activity).receiveResult(application.getNextStartedActivity(), Activity.RESULT_OK, picked);
        screen.recreate();
        assertEquals("United Kingdom", ((TextView) screen.get().findViewById(R.id.country)).getText().toString());
    }

    @Test
    public void aCodeThatAnotherSmsAppStoresIsFoundInTheInbox() {
        OttAuthActivity activity = requestCode(open());
        SmsGateway.Sms sms = server.sms.deliver(NUMBER);
        ContentValues stored = new ContentValues();
        stored.put("address", sms.from);
        stored.put("body", sms.body);
        context.getContentResolver().insert(Uri.parse("content://sms/inbox"), stored);
        Await.until(activity::isFinishing);
        assertEquals(NUMBER, CurrentInstall.getVerifiedNumber(context));
    }

    @Test
    public void aWrongCodeTypedIsRefusedAndTheRightOneAccepted() {
        OttAuthActivity activity = requestCode(open());
        String code = server.sms.deliver(NUMBER).body.replaceAll("\\D", "");
        String wrongCode = (char) ('0' + (code.charAt(0) - '0' + 1) % 10) + code.substring(1);

        // No code has come after 20 seconds: the screen offers to type it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        typeCode(activity, wrongCode);
        Await.until(() -> context.getString(R.string.ott_auth_manual_code_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(CurrentInstall.getVerifiedNumber(context));

        typeCode(activity, code);
        Await.until(activity::isFinishing);
        assertEquals(NUMBER, CurrentInstall.getVerifiedNumber(context));
    }

    private void typeCode(OttAuthActivity activity, String code) {
        assertEquals(View.VISIBLE, activity.findViewById(R.id.verifying_enter_code).getVisibility());
        activity.findViewById(R.id.verifying_enter_code).performClick();
        screen.pause();
        ActivityController<OttManualAuthActivity> manual = Robolectric.buildActivity(OttManualAuthActivity.class,
                application.getNextStartedActivity()).setup();
        ((TextView) manual.get().findViewById(R.id.sms_code)).setText(code);
        manual.get().findViewById(R.id.next).performClick();
        assertTrue(manual.get().isFinishing());
        manual.pause().stop().destroy();
        screen.resume();
    }

    @Test
    public void aNumberNoSmsCanReachShowsThatFailure() {
        OttAuthActivity activity = requestCode(open());
        server.sms.refuse(NUMBER, SmsGateway.IMPOSSIBLE);
        // The server's status is first asked after 2 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Await.until(() -> OttAuthService.getCurrentStatus() == OttAuthService.Status.FAILED_IMPOSSIBLE);

        assertEquals(context.getString(R.string.ott_auth_verifying_failed_impossible, "+1\u00a0650-253-0000"),
                ((TextView) activity.findViewById(R.id.verifying_summary)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.verifying_retry).getVisibility());
    }
}
