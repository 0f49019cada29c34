package com.galtevio.ott;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.galtevio.CurrentInstall;
import com.galtevio.SyncService;
import com.galtevio.backend.Await;
import com.galtevio.backend.BackendServer;
import com.galtevio.gcm.GcmRegistration;
import com.galtevio.host.Started;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OttUtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private BackendServer server;

    @Before
    public void startServer() throws Exception {
        server = BackendServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void theFirstSyncUploadsTheSecretAndTheGcmRegistration() {
        assertFalse(OttUtils.isOttEligible(context));

        SyncService.syncIfNeeded(context);
        Started.run(SyncService.class);
        Await.until(() -> OttUtils.isOttEligible(context));

        String gcmId = server.installs.get(CurrentInstall.getInstallId(context)).gcmRegistrationId;
        assertEquals(new GcmRegistration(context).getId(), gcmId);
    }
}
