/*
 * Opens the explainer screen several times, each time as a new activity, so a choice can only last
 * between openings through stored state. On the first opening the on button must be checked.
 */
package com.galtevio.mediasms;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.RadioButton;

import com.galtevio.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * The explainer saves the media SMS choice and shows it checked when it opens again.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaSmsExplainerActivityTest {

    private boolean isChecked(int button) {
        // Each call builds, sets up and destroys its own activity, so the saved choice is read
        // fresh.
        ActivityController<MediaSmsExplainerActivity> controller =
                Robolectric.buildActivity(MediaSmsExplainerActivity.class).setup();
        boolean checked = ((RadioButton) controller.get().findViewById(button)).isChecked();
        controller.pause().stop().destroy();
        return checked;
    }

    private void choose(int button) {
        ActivityController<MediaSmsExplainerActivity> controller =
                Robolectric.buildActivity(MediaSmsExplainerActivity.class).setup();
        ((RadioButton) controller.get().findViewById(button)).performClick();
        // The looper is moved ahead 200 ms so that work the click posts with a delay runs before
        // the finishing check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
    }

    @Test
    public void theChoiceIsKeptForTheNextOpening() {
        assertTrue(isChecked(R.id.radio_button_on));

        choose(R.id.radio_button_off);
        assertTrue(isChecked(R.id.radio_button_off));

        // Switching back to on shows the stored choice can be overwritten, not only set once.
        choose(R.id.radio_button_on);
        assertTrue(isChecked(R.id.radio_button_on));
    }
}
