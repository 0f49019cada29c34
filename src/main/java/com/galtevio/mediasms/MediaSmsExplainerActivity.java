/*
 * Lets the user switch media SMS sending on or off with two radio buttons, then closes itself.
 * onCreate reads the stored setting once into savedPrefState and paints the buttons to match. A
 * click goes to saveStateToSharedPrefs, which detaches both listeners, repaints, writes the
 * setting only if it changed, and posts a delayed finish. finish reports RESULT_OK whether or not
 * the user picked anything.
 */
package com.galtevio.mediasms;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.RadioButton;

import com.galtevio.BaseFragmentActivity;
import com.galtevio.R;
import com.galtevio.settings.Settings;
import com.galtevio.utils.ThemeUtils;
import com.galtevio.utils.TransitionUtils;

public class MediaSmsExplainerActivity extends BaseFragmentActivity {

    /**
     * Milliseconds the chosen option stays on screen before the activity closes; passed to
     * Handler.postDelayed.
     */
    private static final int DELAY_ACTIVITY_FINISH = 200;

    private RadioButton radioButtonOn;
    private RadioButton radioButtonOff;
    /**
     * Value read in onCreate; a click compares against it to skip a redundant write.
     */
    private boolean savedPrefState;

    private int colorOn;
    private int colorOff;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_sms_explainer);

        savedPrefState = Settings.mediaSmsSend.getValue(this);

        colorOn = ThemeUtils.getColor(this, R.attr.color_media_sms_explainer_primary);
        colorOff = ThemeUtils.getColor(this, R.attr.color_media_sms_explainer_secondary);
        radioButtonOn = (RadioButton)findViewById(R.id.radio_button_on);
        radioButtonOff = (RadioButton)findViewById(R.id.radio_button_off);

        updateRadioGroup(savedPrefState);

        radioButtonOn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveStateToSharedPrefs(view, true);
            }
        });

        radioButtonOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveStateToSharedPrefs(view, false);
            }
        });
    }

    @Override
    public void finish() {
        setResult(RESULT_OK);
        super.finish();
        // Runs on every finish, both the delayed one after a click and any other call.
        TransitionUtils.setExitTransition(this);
    }

    /**
     * The selected button gets colorOn and the other gets colorOff; for example, false gives the
     * Off button colorOn and the On button colorOff.
     */
    private void updateRadioGroup(boolean isMmsEnabled) {
        radioButtonOn.setTextColor(isMmsEnabled ? colorOn : colorOff);
        radioButtonOff.setTextColor(isMmsEnabled ? colorOff : colorOn);

        if (isMmsEnabled) {
            radioButtonOn.setChecked(true);
        } else {
            radioButtonOff.setChecked(true);
        }
    }

    private void saveStateToSharedPrefs(View itemView, boolean isMmsEnabled) {
        // Disable further clicks before finishing
        radioButtonOn.setOnClickListener(null);
        radioButtonOff.setOnClickListener(null);

        updateRadioGroup(isMmsEnabled);

        // The pressed background is never reset, since the activity closes shortly after.
        itemView.setBackgroundColor(ThemeUtils.getColor(this, R.attr.color_media_sms_checkbox_background_pressed));

        // For example, if the stored value is true and the user taps On, nothing is written.
        if (isMmsEnabled != savedPrefState) {
            Settings.mediaSmsSend.setValue(this, isMmsEnabled);
        }

        // Briefly show the selection so the user can see the change before we exit this activity.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The activity may already be finishing during the delay, for example after a back
                // press; the check avoids a second finish and exit transition.
                if (!isFinishing()) {
                    finish();
                }
            }
        }, DELAY_ACTIVITY_FINISH);
    }
}
