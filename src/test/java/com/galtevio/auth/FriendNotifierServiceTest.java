package com.galtevio.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.galtevio.CurrentInstall;
import com.galtevio.backend.Await;
import com.galtevio.backend.BackendServer;
import com.galtevio.backend.Installs;
import com.galtevio.backend.Pushes;
import com.galtevio.net.PhoneNumberHash;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FriendNotifierServiceTest {

    private static final String NUMBER = "+16502530000";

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
    public void tellsTheInstallsThatKnowTheNewNumberThatItJoined() {
        Installs.Install friend = server.installs.register("friend's secret", null);
        friend.gcmRegistrationId = "friend";
        friend.knownHashes.add(PhoneNumberHash.getPhoneNumberHash(NUMBER));
        server.installs.register("stranger's secret", null).gcmRegistrationId = "stranger";
        Installs.Install install = server.installs.register(CurrentInstall.getOrCreateSecret(context), null);
        install.verifiedNumber = NUMBER;
        CurrentInstall.saveInstallId(context, install.id);
        CurrentInstall.saveVerifiedNumber(context, NUMBER);

        FriendNotifierService service = Robolectric.buildService(FriendNotifierService.class,
                FriendNotifierService.newIntent(context)).create().get();
        service.onStartCommand(FriendNotifierService.newIntent(context), 0, 1);
        Await.until(() -> shadowOf(service).isStoppedBySelf());

        List<Pushes.Push> pushes = server.pushes.take("friend");
        assertEquals(1, pushes.size());
        assertEquals("friend_joined", pushes.get(0).data.get("t"));
        assertEquals(NUMBER, pushes.get(0).data.get("phone_number"));
        assertTrue(server.pushes.take("stranger").isEmpty());
    }
}
