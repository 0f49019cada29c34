package com.galtevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.galtevio.appupdate.WallOffActivity;
import com.galtevio.backend.Await;
import com.galtevio.backend.BackendServer;
import com.galtevio.gcm.GcmRegistration;
import com.galtevio.ott.OttUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class SyncServiceTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
    private BackendServer server;

    @Before
    public void startServer() throws Exception {
        server = BackendServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
        // The wall-off state is cached in a static field, which outlives this test.
        WallOffActivity.saveWallOffState(context, 0, null);
    }

    /**
     * Runs the sync that syncIfNeeded starts, as MainActivity does on every resume.
     */
    private void sync() {
        SyncService.syncIfNeeded(context);
        run(application.getNextStartedService());
    }

    private void run(Intent intent) {
        assertEquals(SyncService.class.getName(), intent.getComponent().getClassName());
        SyncService service = Robolectric.buildService(SyncService.class, intent).create().startCommand(0, 1).get();
        Await.until(() -> shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void registersTheInstallWithItsSecretAndALaterSyncSendsItsId() {
        assertFalse(OttUtils.isOttEligible(context));
        sync();
        String installId = CurrentInstall.getInstallId(context);
        assertEquals(CurrentInstall.getSecret(context), server.installs.get(installId).secret);
        assertEquals(new GcmRegistration(context).getId(), server.installs.get(installId).gcmRegistrationId);
        assertTrue(OttUtils.isOttEligible(context));

        // Started as syncIfNeeded starts it once the last success is 12 hours old.
        run(new Intent(context, SyncService.class));
        assertEquals(installId, CurrentInstall.getInstallId(context));
    }

    @Test
    public void aMinimumVersionAboveTheAppsWallsItOffWithTheReason() {
        server.sync.requireVersion(229, "This version is too old: please update.");
        sync();

        // As MainActivity does on every resume.
        WallOffActivity.tryToShowWallOffActivity(context);
        Intent started = application.getNextStartedActivity();
        assertEquals(WallOffActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<WallOffActivity> screen = Robolectric.buildActivity(WallOffActivity.class, started).setup();
        assertEquals("This version is too old: please update.",
                ((TextView) screen.get().findViewById(R.id.message)).getText().toString());
        screen.pause().stop().destroy();
    }
}
