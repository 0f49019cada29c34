package com.galtevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CurrentInstallTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void keepsTheInstallStateOnceWritten() {
        assertEquals(0, CurrentInstall.getFirstLaunchVersion(context));
        CurrentInstall.setFirstLaunch(context);
        CurrentInstall.setFirstLaunch(context);
        assertEquals(228, CurrentInstall.getFirstLaunchVersion(context));

        String secret = CurrentInstall.getOrCreateSecret(context);
        assertEquals(secret, CurrentInstall.getOrCreateSecret(context));
        assertEquals(secret, CurrentInstall.getSecret(context));

        CurrentInstall.setSecretUploaded(context);
        assertFalse(CurrentInstall.hasInstallWithSecret(context));
        CurrentInstall.saveInstallId(context, "install-1");
        assertTrue(CurrentInstall.hasInstallWithSecret(context));

        CurrentInstall.saveVerifiedNumber(context, "+16502530000");
        assertEquals("+16502530000", CurrentInstall.getVerifiedNumber(context));
        CurrentInstall.clearVerifiedNumber(context);
        assertNull(CurrentInstall.getVerifiedNumber(context));
    }
}
