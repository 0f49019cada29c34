/*
 * Lets the user enter a phone number, starts OttAuthService to check it, and shows the service's
 * progress on screen. Three containers share the layout: the input fields, a verifying panel and
 * an unavailable notice, and showContainer and showUnavailableContainer switch between them.
 * onResume registers this activity as the service listener and picks the container from the
 * service's current status. onPause removes the listener, so status callbacks arrive only while
 * the screen is in the foreground. The service is reset when the user backs out of verifying or
 * when the activity stops while finishing, and a successful check finishes with RESULT_OK.
 */
package com.galtevio.auth;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.galtevio.BaseFragmentActivity;
import com.galtevio.R;
import com.galtevio.analytics.Event;
import com.galtevio.mmssms.MMSSMSUtils;
import com.galtevio.ott.OttAuthNotification;
import com.galtevio.ott.OttUtils;
import com.galtevio.utils.CrashlyticsWrapper;
import com.galtevio.utils.Keyboard;
import com.galtevio.utils.Language;
import com.galtevio.utils.ToastUtils;
import com.galtevio.utils.TransitionUtils;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;

public class OttAuthActivity extends BaseFragmentActivity implements OttAuthService.Listener {

    /**
     * Source tag that OttAuthLauncherActivity hands to InviteActivity for invites opened from this
     * flow.
     */
    public static final String INVITE_SOURCE = "ott_auth";

    /**
     * Boolean extra keyed under the package name; when it is true, onCreate replaces the screen
     * title with the welcome title.
     */
    private static final String EXTRA_USE_WELCOME_TITLE = OttAuthActivity.class.getPackage().getName() + ".use_welcome_title";

    /**
     * Unicode no-break space (U+00A0). updateVerifyingViews puts it in place of each space of the
     * formatted number, so the summary never wraps inside the number.
     */
    private static final char NONBREAKING_SPACE = 160;
    /**
     * Length of each fade in showContainer. A swap plays a fade-out and then a fade-in, so it
     * takes 300 ms in all.
     */
    private static final int ANIM_DURATION = 150; /* ms */

    /**
     * onActivityResult matches this code to pick out the country selector's reply.
     */
    private static final int REQUEST_COUNTRY = 100;
    /**
     * Saved only when a real country is shown, never for the select-country placeholder.
     */
    private static final String SAVED_COUNTRY_NAME = "country_name";
    private static final String SAVED_COUNTRY_NAME_VISIBLE = "country_name_visible";
    private static final String SAVED_VERIFYING_SUMMARY = "verifying_summary";

    private final PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
    private ViewGroup verifyingContainer;
    private View verifyingBack;
    private View verifyingRetry;
    private View verifyingEnterCode;
    private View verifyingSkip;
    private View verifyingProgressBar;
    private ViewGroup inputContainer;
    private View unavailableContainer;
    private View unavailableSkip;
    private EditText countryCodeEditText;
    private TextView countryName;
    private EditText phoneNumberEditText;
    private TextView verifyingTitle;
    private TextView verifyingSummary;
    /**
     * Placeholder text shown in countryName; comparing against it tells whether a real country has
     * been chosen.
     */
    private String selectCountryLabel;

    /**
     * Builds the launch intent; pass true to show the welcome title in place of the layout's own
     * title.
     */
    public static Intent newIntent(final Context context, final boolean useWelcomeTitle) {
        Intent intent = new Intent(context, OttAuthActivity.class);
        intent.putExtra(EXTRA_USE_WELCOME_TITLE, useWelcomeTitle);
        return intent;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ott_auth);

        inputContainer = (ViewGroup) findViewById(R.id.input);
        countryCodeEditText = (EditText) inputContainer.findViewById(R.id.input_country_code);
        countryName = (TextView) inputContainer.findViewById(R.id.country);
        phoneNumberEditText = (EditText) inputContainer.findViewById(R.id.input_phone_number);
        selectCountryLabel = getString(R.string.ott_auth_select_country);

        verifyingContainer = (ViewGroup) findViewById(R.id.verifying);
        verifyingTitle = (TextView) verifyingContainer.findViewById(R.id.verifying_title);
        verifyingSummary = (TextView) verifyingContainer.findViewById(R.id.verifying_summary);
        verifyingProgressBar = verifyingContainer.findViewById(R.id.verifying_progress_bar);
        verifyingRetry = verifyingContainer.findViewById(R.id.verifying_retry);
        verifyingEnterCode = verifyingContainer.findViewById(R.id.verifying_enter_code);
        verifyingBack = verifyingContainer.findViewById(R.id.verifying_back);
        verifyingSkip = verifyingContainer.findViewById(R.id.verifying_skip);
        unavailableContainer = findViewById(R.id.unavailable);
        unavailableSkip = findViewById(R.id.unavailable_skip);

        if (getIntent().getBooleanExtra(EXTRA_USE_WELCOME_TITLE, false)) {
            TextView title = (TextView) findViewById(R.id.title);
            title.setText(R.string.ott_auth_welcome_title);
        }

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        inputContainer.findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateInput();
            }
        });

        // Only the IME Done action submits; other actions return false, so the keyboard handles
        // them as usual.
        phoneNumberEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
                boolean consumed = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    validateInput();
                    consumed = true;
                }
                return consumed;
            }
        });

        // Focusing the code field shows the country name, which tryToAddOwnNumber leaves unshown
        // when it prefills a number.
        countryCodeEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View v, final boolean hasFocus) {
                if (hasFocus) {
                    countryName.setVisibility(View.VISIBLE);
                }
            }
        });

        countryCodeEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
                // Any change to the code field, whether typed or set in code, resets a chosen
                // country name to the placeholder, because the name may no longer match the code.
                // The equality check avoids setting the same text again.
                if (!countryName.getText().equals(selectCountryLabel)) {
                    countryName.setText(selectCountryLabel);
                }
            }
        });

        verifyingRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resubmits the current inputs through validateInput, then sets the panel to the
                // WAITING layout.
                validateInput();
                updateVerifyingViews(OttAuthService.Status.WAITING);
            }
        });

        verifyingEnterCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(OttAuthActivity.this, OttManualAuthActivity.class));
                TransitionUtils.setEnterTransition(OttAuthActivity.this);
            }
        });

        verifyingBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Going back from the panel cancels the pending check, fades back to the input
                // fields and clears the number so the user can type another one.
                OttAuthService.reset(OttAuthActivity.this);
                showInputContainer(true);
                phoneNumberEditText.setText("");
                Keyboard.show(phoneNumberEditText);
            }
        });

        verifyingSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skipping finishes without setting RESULT_OK, so the caller gets the default
                // cancelled result.
                Event.logEvent("Ott auth skipped");
                finish();
                TransitionUtils.setEnterTransition(OttAuthActivity.this);
            }
        });

        unavailableSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                TransitionUtils.setEnterTransition(OttAuthActivity.this);
            }
        });

        countryName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chosen code and name come back through onActivityResult under
                // REQUEST_COUNTRY.
                startActivityForResult(new Intent(OttAuthActivity.this, CountrySelectorActivity.class), REQUEST_COUNTRY);
                TransitionUtils.setEnterTransition(OttAuthActivity.this);
            }
        });

        // On recreation the framework restores the edit fields itself, so only the summary and the
        // country visibility are put back here. A fresh start tries to prefill the device's own
        // number instead.
        if (savedInstanceState != null) {
            verifyingSummary.setText(savedInstanceState.getString(SAVED_VERIFYING_SUMMARY));
            boolean countryVisible = savedInstanceState.getBoolean(SAVED_COUNTRY_NAME_VISIBLE);
            countryName.setVisibility(countryVisible ? View.VISIBLE : View.GONE);
        } else {
            tryToAddOwnNumber();
        }

        Event.logEvent("OTT auth activity shown");
        OttAuthNotification.clearOttAuthNotification(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Ineligible devices get only the unavailable notice. For eligible ones the status picks
        // the view: SUCCEEDED finishes at once through onAuthSuccess, NONE shows the input fields,
        // and any other status shows the verifying panel for that status. None of these switches
        // is animated.
        if (OttUtils.isOttEligible(this)) {
            OttAuthService.setListener(this);
            OttAuthService.Status status = OttAuthService.getCurrentStatus();
            if (status == OttAuthService.Status.SUCCEEDED) {
                onAuthSuccess();
            } else if (status == OttAuthService.Status.NONE) {
                showInputContainer(false);
            } else {
                showVerifyingContainer(false, status);
            }
        } else {
            showUnavailableContainer();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removing the listener stops callbacks to a paused screen; onResume catches up by reading
        // the current status.
        OttAuthService.setListener(null);
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(SAVED_VERIFYING_SUMMARY, verifyingSummary.getText().toString());
        outState.putBoolean(SAVED_COUNTRY_NAME_VISIBLE, countryName.getVisibility() == View.VISIBLE);
        String name = countryName.getText().toString();
        // The placeholder is never saved, so a restore with no saved name keeps whatever label the
        // views already hold.
        if (!name.equals(selectCountryLabel)) {
            outState.putString(SAVED_COUNTRY_NAME, name);
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restoring the code field fires the text watcher, so the saved name is applied only
        // after the views have been restored.
        String name = savedInstanceState.getString(SAVED_COUNTRY_NAME);
        if (name != null) {
            countryName.setText(name);
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_COUNTRY && resultCode == RESULT_OK) {
            // The code is set first because its text watcher resets the name to the placeholder.
            // Setting the name second keeps the selected country.
            countryCodeEditText.setText(data.getStringExtra(CountrySelectorActivity.RESULT_COUNTRY_CODE));
            countryName.setText(data.getStringExtra(CountrySelectorActivity.RESULT_COUNTRY_NAME));
        }
    }

    @Override
    public void onBackPressed() {
        // While verifying, Back cancels the check and returns to the input fields instead of
        // leaving. On the input screen it logs a skip and leaves as usual.
        if (verifyingContainer.getVisibility() == View.VISIBLE) {
            OttAuthService.reset(this);
            showInputContainer(true);
        } else {
            Event.logEvent("Ott auth skipped");
            super.onBackPressed();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Placed here so that every call to finish gets the exit transition.
        TransitionUtils.setExitTransition(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Only a real finish resets the service. A stop from rotation or from leaving the app
        // keeps the check running.
        if (isFinishing()) {
            OttAuthService.reset(this);
        }
    }

    @Override
    public void onAuthSuccess() {
        // The result is set before finishing so that the caller, such as OttAuthLauncherActivity,
        // receives RESULT_OK.
        setResult(RESULT_OK);
        finish();
        Toast.makeText(this, R.string.ott_auth_success, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onAuthDelayed() {
        // This callback and onAuthFailure read the status from the service again, since it is not
        // passed in, and redraw the panel from it.
        updateVerifyingViews(OttAuthService.getCurrentStatus());
    }

    @Override
    public void onAuthFailure() {
        updateVerifyingViews(OttAuthService.getCurrentStatus());
    }

    private void tryToAddOwnNumber() {
        // Parses the device's own number, using its country ISO as the default region. On success
        // the code field gets the numeric country code (for example 44), the number field gets the
        // national format, and the method returns without showing the country name.
        String ownNumberString = MMSSMSUtils.getOwnNumber();
        String countryIso = MMSSMSUtils.getCountryIso();
        // If no number is available, or the number fails to parse, the fields stay empty and the
        // country name is shown so the user can pick a country.
        if (ownNumberString != null) {
            try {
                Phonenumber.PhoneNumber ownNumber = phoneUtil.parse(ownNumberString, countryIso);
                countryCodeEditText.setText(String.valueOf(ownNumber.getCountryCode()));
                phoneNumberEditText.setText(phoneUtil.format(ownNumber, PhoneNumberUtil.PhoneNumberFormat.NATIONAL));
                return;
            } catch (NumberParseException e) {
                CrashlyticsWrapper.logException(e);
            }
        }

        countryName.setVisibility(View.VISIBLE);
    }

    private void validateInput() {
        Phonenumber.PhoneNumber phoneNumber = getPhoneNumberFromInputs();
        // A number that fails to parse or is invalid only shows a toast and leaves the input
        // screen as it is.
        if (phoneNumber == null) {
            ToastUtils.showTopToast(this, R.string.ott_auth_invalid_number, Toast.LENGTH_SHORT);
        } else {
            // The service receives the E.164 form, a plus followed by digits with no spaces; for
            // example, code 1 with national digits 555 123 4567 becomes +15551234567.
            startService(OttAuthService.getIntent(this, phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164)));
            Keyboard.hide(phoneNumberEditText);
            showVerifyingContainer(true, OttAuthService.Status.WAITING);
            Event.logEvent("OTT auth started");
        }
    }

    private void showInputContainer(final boolean animate) {
        showContainer(true, animate);
    }

    private void showVerifyingContainer(final boolean animate, final OttAuthService.Status status) {
        showContainer(false, animate);
        updateVerifyingViews(status);
    }

    private void showUnavailableContainer() {
        inputContainer.setVisibility(View.GONE);
        verifyingContainer.setVisibility(View.GONE);
        unavailableContainer.setVisibility(View.VISIBLE);
    }

    /**
     * An animated swap fades the shown container out over ANIM_DURATION and sets it to GONE at the
     * end, then fades the target in. The target becomes visible at alpha 0 right away, so both
     * containers take up layout space during the fade-out. Only the non-animated path also hides
     * the unavailable notice.
     */
    private void showContainer(final boolean input, final boolean animated) {
        if (animated) {
            final ViewGroup fadeInView = input ? inputContainer : verifyingContainer;
            final ViewGroup fadeOutView = input ? verifyingContainer : inputContainer;

            ObjectAnimator fadeOut = ObjectAnimator.ofFloat(fadeOutView, "alpha", 1f, 0f);
            fadeOut.setDuration(ANIM_DURATION);
            fadeOut.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(final Animator animation) {
                }

                @Override
                public void onAnimationEnd(final Animator animation) {
                    fadeOutView.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(final Animator animation) {
                }

                @Override
                public void onAnimationRepeat(final Animator animation) {
                }
            });
            ViewHelper.setAlpha(fadeInView, 0f);
            fadeInView.setVisibility(View.VISIBLE);
            ObjectAnimator fadeIn = ObjectAnimator.ofFloat(fadeInView, "alpha", 0f, 1f);
            fadeIn.setDuration(ANIM_DURATION);

            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playSequentially(fadeOut, fadeIn);
            animatorSet.start();
        } else {
            inputContainer.setVisibility(input ? View.VISIBLE : View.GONE);
            verifyingContainer.setVisibility(input ? View.GONE : View.VISIBLE);
            unavailableContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Maps the status to the summary text, the buttons and the progress bar. The two FAILED cases
     * leave the title as it was. The default branch, used for any status not listed, looks like
     * WAITING but also keeps the title unchanged.
     */
    private void updateVerifyingViews(final OttAuthService.Status status) {
        int stringId;
        boolean showButtons;
        boolean showEnterCodeButton;
        boolean showProgressBar;
        switch (status) {
            case WAITING:
                stringId = R.string.ott_auth_verifying_summary;
                showButtons = false;
                showEnterCodeButton = false;
                showProgressBar = true;
                verifyingTitle.setText(R.string.ott_auth_verifying_title);
                break;
            case WAITING_TOO_LONG:
                stringId = R.string.ott_auth_verifying_summary;
                showButtons = true;
                showEnterCodeButton = true;
                showProgressBar = true;
                verifyingTitle.setText(R.string.ott_auth_verifying_title_still);
                break;
            case FAILED_RETRY:
                stringId = R.string.ott_auth_verifying_failed_retry;
                showButtons = true;
                showEnterCodeButton = false;
                showProgressBar = false;
                break;
            case FAILED_IMPOSSIBLE:
                stringId = R.string.ott_auth_verifying_failed_impossible;
                showButtons = true;
                showEnterCodeButton = false;
                showProgressBar = false;
                break;
            default:
                stringId = R.string.ott_auth_verifying_summary;
                showButtons = false;
                showEnterCodeButton = false;
                showProgressBar = true;
                break;
        }

        // The summary is rewritten only when the inputs still form a valid number; otherwise it
        // keeps its previous text, such as the text restored from saved state.
        Phonenumber.PhoneNumber phoneNumber = getPhoneNumberFromInputs();
        if (phoneNumber != null) {
            String formattedPhoneNumber = phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
            formattedPhoneNumber = formattedPhoneNumber.replace(' ', NONBREAKING_SPACE);
            verifyingSummary.setText(getString(stringId, formattedPhoneNumber));
        }

        verifyingRetry.setVisibility(showButtons ? View.VISIBLE : View.GONE);
        verifyingBack.setVisibility(showButtons ? View.VISIBLE : View.GONE);
        // The enter-code button needs both the WAITING_TOO_LONG state and Language.isEnglish().
        // Retry, Back and Skip share one flag, so they always appear together.
        verifyingEnterCode.setVisibility(showEnterCodeButton && Language.isEnglish() ? View.VISIBLE : View.GONE);
        verifyingSkip.setVisibility(showButtons ? View.VISIBLE : View.GONE);
        verifyingProgressBar.setVisibility(showProgressBar ? View.VISIBLE : View.GONE);
    }

    private Phonenumber.PhoneNumber getPhoneNumberFromInputs() {
        // Joins the fields as "+code number"; for example, "44" and "20 7946 0000" give "+44 20
        // 7946 0000". The leading plus lets the parser take the country from the code field.
        String formattedNumber = "+" + countryCodeEditText.getText().toString() + " " + phoneNumberEditText.getText().toString();
        try {
            // A parse error is logged to crash reporting. A number that parses but is invalid
            // returns null without logging, so callers see null in both cases.
            Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(formattedNumber, "");
            if (phoneUtil.isValidNumber(phoneNumber)) {
                return phoneNumber;
            }
        } catch (NumberParseException e) {
            CrashlyticsWrapper.logException(e);
        }

        return null;
    }
}
