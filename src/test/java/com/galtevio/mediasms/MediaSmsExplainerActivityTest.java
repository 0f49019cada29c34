package com.galtevio.mediasms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.os.Looper;
import android.widget.RadioButton;

import com.galtevio.R;
import com.galtevio.mmssms.MMSSendService;
import com.galtevio.mmssms.Messaging;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * The media SMS setting the explainer writes decides how a picture goes to a number without the
 * app: as an SMS with its link, or as MMS.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaSmsExplainerActivityTest {

    private final Application context = RuntimeEnvironment.getApplication();

    private String serviceStartedForAPicture() {
        Messaging.sendImage(context, Uri.parse("file:///photo.jpg"), null, null, "+15550002222");
        return shadowOf(context).getNextStartedService().getComponent().getClassName();
    }

    private void choose(int button) {
        ActivityController<MediaSmsExplainerActivity> controller =
                Robolectric.buildActivity(MediaSmsExplainerActivity.class).setup();
        ((RadioButton) controller.get().findViewById(button)).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
    }

    @Test
    public void choiceDecidesBetweenLinkAndMms() {
        assertEquals(SendService.class.getName(), serviceStartedForAPicture());

        choose(R.id.radio_button_off);
        assertEquals(MMSSendService.class.getName(), serviceStartedForAPicture());

        choose(R.id.radio_button_on);
        assertEquals(SendService.class.getName(), serviceStartedForAPicture());
    }
}
