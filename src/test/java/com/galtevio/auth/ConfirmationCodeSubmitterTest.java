package com.galtevio.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.galtevio.CurrentInstall;
import com.galtevio.backend.Await;
import com.galtevio.backend.BackendServer;
import com.galtevio.backend.SmsGateway;
import com.galtevio.net.HelloAsyncHttpClient;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfirmationCodeSubmitterTest {

    private static final String NUMBER = "+16502530000";

    private final Context context = RuntimeEnvironment.getApplication();
    private BackendServer server;
    private String installId;

    @Before
    public void registerInstall() throws Exception {
        server = BackendServer.start();
        installId = server.installs.register(CurrentInstall.getOrCreateSecret(context), null).id;
        CurrentInstall.saveInstallId(context, installId);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void aWrongCodeIsRefusedAndTheCodeSentBySmsConfirmsTheNumber() {
        HelloAsyncHttpClient client = new HelloAsyncHttpClient(context);
        final AtomicReference<ConfirmationCodeDetector> detector = new AtomicReference<>();
        new RequestConfirmation(context, client, NUMBER, new RequestConfirmation.Listener() {
            @Override public void onSuccess(ConfirmationCodeDetector codeDetector) {
                detector.set(codeDetector);
            }
            @Override public void onError(Throwable error) {
                throw new AssertionError(error);
            }
        }).start();
        Await.until(() -> detector.get() != null);

        SmsGateway.Sms sms = server.sms.deliver(NUMBER);
        String code = detector.get().getCode(sms.from, sms.body);
        String wrongCode = (char) ('0' + (code.charAt(0) - '0' + 1) % 10) + code.substring(1);

        final AtomicReference<Boolean> existed = new AtomicReference<>();
        ConfirmationCodeSubmitter submitter = new ConfirmationCodeSubmitter(context, client, NUMBER,
                new ConfirmationCodeSubmitter.Listener() {
            @Override public void onSuccess(boolean phoneNumberExisted) {
                existed.set(phoneNumberExisted);
            }
            @Override public void onError(Throwable e) {
                throw new AssertionError(e);
            }
        });
        final AtomicBoolean refused = new AtomicBoolean();
        submitter.prepend(wrongCode, () -> refused.set(true));
        Await.until(refused::get);
        assertEquals(null, server.installs.get(installId).verifiedNumber);

        submitter.prepend(code, () -> {
            throw new AssertionError("refused the right code");
        });
        Await.until(() -> existed.get() != null);
        assertFalse(existed.get());
        assertEquals(NUMBER, server.installs.get(installId).verifiedNumber);
        assertTrue(refused.get());
    }
}
