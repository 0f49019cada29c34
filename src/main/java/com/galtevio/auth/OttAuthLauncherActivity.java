/*
 * Runs the OTT auth screen and the invite screen one after the other, in the order set by the
 * showOttAuthFirst extra, then finishes. When auth comes first, the invite screen follows only if
 * auth returned RESULT_OK. When invites come first, auth follows whatever the invite screen
 * returns. onCreate builds both intents on every creation, so onActivityResult can start the
 * second step after recreation, but it starts the first step only on a fresh start. Each launch is
 * logged with its source, and a notification source also marks the notification as tapped.
 */
package com.galtevio.auth;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.galtevio.BaseFragmentActivity;
import com.galtevio.R;
import com.galtevio.analytics.Event;
import com.galtevio.invite.InviteActivity;
import com.galtevio.ott.OttAuthNotification;
import com.galtevio.utils.TransitionUtils;

public class OttAuthLauncherActivity extends BaseFragmentActivity {

    public static final String SOURCE_WELCOME = "welcome";
    public static final String SOURCE_SETTINGS = "settings";
    public static final String SOURCE_NOTIFICATION = "notification";
    public static final String SOURCE_FIRST_PHOTO = "first photo";
    public static final String SOURCE_FRIEND_JOINED = "friend joined";

    private static final String PARAM_SOURCE = "source";

    private static final String EXTRA_OTT_AUTH_LAUNCH_SOURCE = OttAuthLauncherActivity.class.getPackage().getName() + ".extra_ott_auth_launch_source";
    private static final String EXTRA_OTT_AUTH_USE_WELCOME_TITLE = OttAuthLauncherActivity.class.getPackage().getName() + ".extra_ott_auth_use_welcome_title";
    private static final String EXTRA_SHOW_OTT_AUTH_FIRST = OttAuthLauncherActivity.class.getPackage().getName() + ".extra_show_ott_auth_first";

    /**
     * Two distinct codes let onActivityResult tell which child activity returned.
     */
    private static final int REQUEST_CODE_OTT_AUTH = 100;
    private static final int REQUEST_CODE_INVITE = 101;

    private Intent inviteIntent;
    private Intent ottAuthIntent;

    private boolean showOttAuthFirst;

    public static Intent newIntent(final Context context, final String launchSource, boolean showOttAuthFirst, boolean ottAuthUseWelcomeTitle) {
        Intent intent = new Intent(context, OttAuthLauncherActivity.class);
        intent.putExtra(EXTRA_OTT_AUTH_LAUNCH_SOURCE, launchSource);
        intent.putExtra(EXTRA_SHOW_OTT_AUTH_FIRST, showOttAuthFirst);
        intent.putExtra(EXTRA_OTT_AUTH_USE_WELCOME_TITLE, ottAuthUseWelcomeTitle);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();
        String source = intent.getStringExtra(EXTRA_OTT_AUTH_LAUNCH_SOURCE);
        Event.logEvent("Ott auth launched", PARAM_SOURCE, source);
        if (SOURCE_NOTIFICATION.equals(source)) {
            OttAuthNotification.notificationTapped(this);
            Event.logEvent("Ott notification tapped");
        }

        showOttAuthFirst = intent.getBooleanExtra(EXTRA_SHOW_OTT_AUTH_FIRST, false);

        ottAuthIntent = OttAuthActivity.newIntent(this, !intent.getBooleanExtra(EXTRA_OTT_AUTH_USE_WELCOME_TITLE, true));

        inviteIntent = InviteActivity.newIntent(this,
                OttAuthActivity.INVITE_SOURCE,
                R.string.ott_auth_title,
                R.string.ott_auth_invite_friends,
                true);

        // On recreation the first child already exists in the task, so starting it again here
        // would stack a duplicate.
        if (savedInstanceState == null) {
            if (showOttAuthFirst) {
                startActivityForResult(ottAuthIntent, REQUEST_CODE_OTT_AUTH);
            } else {
                startActivityForResult(inviteIntent, REQUEST_CODE_INVITE);
            }
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Auth-first moves on only after a successful auth. Invite-first moves on after any invite
        // result. Every other case ends the chain, including a cancelled auth and the return of
        // the second step.
        if (showOttAuthFirst && requestCode == REQUEST_CODE_OTT_AUTH && resultCode == RESULT_OK) {
            startActivityForResult(inviteIntent, REQUEST_CODE_INVITE);
            TransitionUtils.setEnterTransition(this);
        } else if (!showOttAuthFirst && requestCode == REQUEST_CODE_INVITE) {
            startActivityForResult(ottAuthIntent, REQUEST_CODE_OTT_AUTH);
            TransitionUtils.setEnterTransition(this);
        } else {
            finish();
            TransitionUtils.setExitTransition(this);
        }
    }
}
