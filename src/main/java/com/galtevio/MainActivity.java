/*
 * Hosts the SMS/MMS chat screen: a tabs list, a content area that holds one chat, new-chat or
 * camera fragment at a time, a composer and a location tooltip. Incoming intents are parsed by
 * handleNotificationInfo into a pending Transition, and onResumeFragments runs that Transition
 * once fragments can be committed. Taps from the tab list and the fragments arrive through the
 * listener callbacks and go to openChat, openNewChat or openCameraTab. Each of these first records
 * the shown tab in the static activeThreadId. That field is also saved across recreation, carried
 * through theme restarts, and read by the tooltip and by back handling.
 */
package com.galtevio;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.galtevio.analytics.Event;
import com.galtevio.appupdate.UpdateAppReceiver;
import com.galtevio.appupdate.WallOffActivity;
import com.galtevio.camera.CameraTabFragment;
import com.galtevio.camera.HasCustomBackState;
import com.galtevio.chat.ChatFragment;
import com.galtevio.chat.ChatHeaderFragment;
import com.galtevio.chat.ComposerFragment;
import com.galtevio.chat.NewChatFragment;
import com.galtevio.contacts.Addresses;
import com.galtevio.donate.DonateNotification;
import com.galtevio.emoji.EmojiPickerFragment;
import com.galtevio.facebooksync.FacebookSyncNotifications;
import com.galtevio.facebooksync.FacebookSyncService;
import com.galtevio.help.HelpActivity;
import com.galtevio.invite.InviteNotification;
import com.galtevio.location.LocationTextTooltipView;
import com.galtevio.mmssms.MMSSMSUtils;
import com.galtevio.mmssms.Message;
import com.galtevio.ott.OttAuthNotification;
import com.galtevio.settings.Settings;
import com.galtevio.settings.SettingsActivity;
import com.galtevio.share.ShareImageUtils;
import com.galtevio.shortcut.Shortcut;
import com.galtevio.shortcut.ShortcutNotification;
import com.galtevio.tabs.CameraTabLayout;
import com.galtevio.tabs.ChatTabEntry;
import com.galtevio.tabs.FooterTabLayout;
import com.galtevio.tabs.NewChatTabLayout;
import com.galtevio.tabs.TabsFragment;
import com.galtevio.tabs.TabsLayout;
import com.galtevio.tabs.Welcome;
import com.galtevio.tabs.WelcomeFragment;
import com.galtevio.utils.ThemeUtils;
import com.galtevio.utils.TransitionUtils;

import java.util.Arrays;

public class MainActivity extends BaseFragmentActivity
                          implements NewChatTabLayout.Listener,
                                     CameraTabLayout.Listener,
                                     ChatTabEntry.Listener,
                                     FooterTabLayout.Listener,
                                     ChatHeaderFragment.Listener,
                                     ChatFragment.Listener,
                                     EmojiPickerFragment.Listener,
                                     TabsFragment.Listener,
                                     ComposerFragment.LocationCheckboxListener {


    /**
     * The action and extra keys are prefixed with the package name. ACTION_RESTART is sent by
     * onRestart and read back in handleNotificationInfo so the same tab reopens.
     */
    public static final String ACTION_RESTART = MainActivity.class.getPackage().getName() + ".activity_restart";
    public static final String ACTION_START_FACEBOOK_SYNC = MainActivity.class.getPackage().getName() + ".start_facebook_sync";
    public static final String EXTRA_SHOW_KEYBOARD = MainActivity.class.getPackage().getName() + ".show_keyboard";
    public static final String EXTRA_THREAD_ID = MainActivity.class.getPackage().getName() + ".thread_id";

    private static final int REQUEST_SETTINGS = 100;
    private static final String SMS_BODY = "sms_body";
    private static final String SAVED_THREAD_ID = "thread_id";
    /**
     * Thirty minutes in milliseconds (1,800,000). A gap between starts longer than this counts as
     * a new app launch.
     */
    private static final long APP_LAUNCH_TIMER = 30 * DateUtils.MINUTE_IN_MILLIS;


    /**
     * Holds a positive thread id for an open chat, 0 for none, -1 for the new-chat tab and -2 for
     * the camera tab. It is static so getActiveThreadId works without an instance, and volatile so
     * reads on other threads see the latest write.
     */
    private static volatile long activeThreadId;


    /**
     * Holds up to 64 entries and is handed to chat fragments through getSharedLocationStringCache,
     * so they all share one cache.
     */
    private final LruCache<Message, String> locationStringCache = new LruCache<>(64);


    private ViewGroup content;
    private TabsFragment tabs;
    private TabsLayout tabsLayout;
    private ComposerFragment composer;

    /**
     * Holds one deferred navigation request. A later assignment replaces an earlier one, so only
     * the newest request runs. It is cleared after it runs.
     */
    private Transition pendingTransition;

    /**
     * Inflated in onCreate. Every callback that uses it depends on onCreate having run first.
     */
    private LocationTextTooltipView tooltipView;


    @Override
    public void onLocationCheckboxVisibilityUpdated(boolean isCheckboxVisible) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        if (isCheckboxVisible && !prefs.contains("location_text_tooltip_shown")) {
            if (!tooltipView.isShown()) {
                tooltipView.showAnimated(new LocationTextTooltipView.TooltipGoneListener() {
                    @Override
                    public void onTooltipGone() {
                        prefs.edit()
                            .putBoolean("location_text_tooltip_shown", true)
                            .apply();
                    }
                });
            }
        } else {
            tooltipView.close();
        }

        tooltipView.refreshCheckedState();
    }


    @Override
    public void onLocationCheckboxClicked() {
        if (!tooltipView.isShown()) {
            tooltipView.show();
        } else {
            tooltipView.close();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // A saved bundle restores the tab in use. A fresh start resets it to 0, because the static
        // field outlives earlier instances of this activity in the same process.
        if (savedInstanceState != null) {
            activeThreadId = savedInstanceState.getLong(SAVED_THREAD_ID);
        } else {
            activeThreadId = 0L;
        }

        content = (ViewGroup) findViewById(R.id.content);
        tabsLayout = (TabsLayout) findViewById(R.id.tabsLayout);

        FragmentManager fm = getSupportFragmentManager();
        tabs = (TabsFragment) fm.findFragmentById(R.id.tabs);
        composer = (ComposerFragment) fm.findFragmentById(R.id.composer);
        // The composer starts hidden.
        composer.getView().setVisibility(View.GONE);

        // Runs until the welcome modal is dismissed. On recreation an existing WelcomeFragment is
        // rewired to the new Welcome. Otherwise the welcome is shown and a sync is started, unless
        // the ott setting is on.
        if (!Welcome.isModalDismissed(this)) {
            CurrentInstall.setFirstLaunch(this);

            WelcomeFragment wf = (WelcomeFragment) fm.findFragmentByTag("welcome_fragment");
            final Welcome welcome = new Welcome(this, tabsLayout);
            if (wf != null) {
                wf.setListener(welcome);
            } else if (!Settings.ott.getValue(this)) {
                SyncService.syncIfNeeded(this);
                welcome.showWelcome();
            }
        }

        // Intents are handled only on first creation. After recreation, the saved activeThreadId
        // already restores the tab, and onNewIntent covers later intents.
        if (savedInstanceState == null) {
            handleNotificationInfo();
        }

        // clean up the images cache on startup
        ShareImageUtils.cleanImagesCache(this);

        // setup tooltip view
        ViewGroup contentHolder = (ViewGroup) findViewById(R.id.content_holder);
        // The parent is passed so layout params are built, but attachToRoot is false because the
        // view is added explicitly on the next line.
        tooltipView = (LocationTextTooltipView) getLayoutInflater()
            .inflate(R.layout.location_text_tooltip, contentHolder, false);
        contentHolder.addView(tooltipView);
        // The holder reads the static field at call time, so the tooltip always sees the thread
        // shown now.
        tooltipView.setThreadIdHolder(new LocationTextTooltipView.ThreadIdHolder() {
            @Override
            public long getThreadId() {
                return activeThreadId;
            }
        });
        tooltipView.setSettingsClickedListener(new LocationTextTooltipView.SettingsClickedListener() {
            @Override
            public void onSettingsClicked() {
                openSettings();
            }
        });
        tooltipView.refreshCheckedState();
        tooltipView.setVisibility(View.GONE);
        // Checkbox changes in the tooltip are forwarded to the composer so both show the same
        // state.
        tooltipView.setCheckboxChangedListener(new LocationTextTooltipView.CheckboxChangedListener() {
            @Override
            public void onCheckboxChanged(boolean isChecked) {
                composer.refreshCheckbox(isChecked);
            }
        });
    }


    /**
     * Counts a launch only when more than 30 minutes have passed since the last onStart. If no
     * start has been stored yet, it compares against the time the welcome modal was dismissed. For
     * example, a start 20 minutes after the last one is not counted, but one after 40 minutes is.
     * The last-start time is rewritten on every call, so frequent starts extend one session.
     */
    private void incrementLaunchCounterIfSessionExpired() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        int totalAppLaunches = CurrentInstall.getTotalAppLaunches(this);
        long timeToCompare = prefs.getLong("last_app_on_start", Welcome.getModalDismissedTime(this));
        if (System.currentTimeMillis() - timeToCompare > APP_LAUNCH_TIMER) {
            ++totalAppLaunches;
            editor.putInt("total_app_launches", totalAppLaunches);
        }

        editor.putLong("last_app_on_start", System.currentTimeMillis());
        editor.apply();
    }

    @Override
    protected void onStart() {
        super.onStart();
        OttAuthNotification.tryToShowOttAuthNotification(this);
        incrementLaunchCounterIfSessionExpired();
        tooltipView.refreshCheckedState();
    }

    @Override
    protected void onResume() {
        super.onResume();
        WallOffActivity.tryToShowWallOffActivity(this);
        // The default SMS app role exists only from Android 4.4 (KITKAT), so the call is skipped
        // on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            UpdateAppReceiver.clearNotificationIfDefaultSmsApp(this);
        }
        SyncService.syncIfNeeded(this);
        DonateNotification.tryToShowNotification(this);
        ShortcutNotification.tryToShowNotification(this);
        if (Settings.inviteReminders.getValue(this)) {
            InviteNotification.tryToShowInviteNotification(this);
        }
        FacebookSyncNotifications.tryToShowStartNotification(this);
    }

    /**
     * Fragment transactions are safe to commit here. Committing after state has been saved would
     * throw. The transition runs once and is then cleared.
     */
    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        if (pendingTransition != null) {
            pendingTransition.execute();
            pendingTransition = null;
        }
    }

    /**
     * When the theme needs a restart, this instance finishes and a new one is launched with
     * ACTION_RESTART and the current activeThreadId, so the same chat, new-chat or camera tab
     * reopens.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (ThemeUtils.shouldRestartActivity(this)) {
            finish();
            Intent intent = new Intent(this, MainActivity.class);
            intent.setAction(ACTION_RESTART);
            intent.putExtra(EXTRA_THREAD_ID, activeThreadId);
            startActivity(intent);
        }
    }

    /**
     * Opens settings instead of a menu. Returning false keeps any options menu from showing, so
     * the menu key works as a settings shortcut.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        openSettings();
        return false;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that handleNotificationInfo, which reads getIntent(), sees
        // the new one.
        setIntent(intent);
        handleNotificationInfo();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong(SAVED_THREAD_ID, activeThreadId);
    }

    /**
     * On the camera tab (-2), the content fragment may consume back. Elsewhere an open tooltip is
     * closed first. Anything not handled goes to the default behavior.
     */
    @Override
    public void onBackPressed() {
        boolean handled = false;
        if (activeThreadId == -2L) {
            final Fragment f = getSupportFragmentManager().findFragmentById(R.id.content);
            if (f instanceof HasCustomBackState) {
                handled = ((HasCustomBackState) f).onBackPressed();
            }
        } else if (tooltipView.isShown()) {
            tooltipView.close();
            handled = true;
        }
        if (!handled) {
            super.onBackPressed();
        }
    }

    public static long getActiveThreadId() {
        return activeThreadId;
    }

    /**
     * Skips intents launched from history so that reopening from recents does not replay an old
     * request. The branches are tested in order, and the first match sets pendingTransition. The
     * Facebook sync branch starts work directly and sets no transition.
     */
    private void handleNotificationInfo() {
        Intent intent = getIntent();
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
            // A VIEW intent with the mms-sms type uses the thread_id extra. When that is 0, it
            // looks up an existing thread by the single address. With no thread found, a new chat
            // opens with the address, if any.
            if (Intent.ACTION_VIEW.equals(intent.getAction()) && "vnd.android-dir/mms-sms".equals(intent.getType())) {
                long threadId = intent.getLongExtra("thread_id", 0);
                String address = intent.getStringExtra("address");
                final String[] addresses = address != null ? new String[] {address} : null;
                if (threadId == 0 && addresses != null) {
                    threadId = MMSSMSUtils.getExistingThreadId(addresses);
                }
                if (threadId != 0) {
                    pendingTransition = new OpenChatTransition(threadId, false, getDefaultText(intent));
                } else {
                    pendingTransition = new OpenNewChatTransition(addresses, getDefaultText(intent));
                }
            } else if (Arrays.asList("sms", "smsto", "mms", "mmsto").indexOf(intent.getScheme()) != -1) {
                // Prefix with '//' so that the addresses are parsed as the uri's authority
                Uri intentUri = intent.getData();
                // Example: "smsto:5551234;body=hi" has the part "5551234;body=hi". This becomes
                // "//5551234;body=hi" and then "//5551234?body=hi", so the authority is "5551234"
                // and the body query is "hi". Comma-separated authorities yield several addresses.
                String part = intentUri.getEncodedSchemeSpecificPart();
                if (!part.startsWith("//")) {
                    part = "//" + part;
                }
                // Replace the first occurance of ';' with a '?' so that everything after is treated as the query
                int semicolonIdx = part.indexOf(";");
                int questionIdx = part.indexOf("?");
                // The semicolon is rewritten only when it comes before any existing '?', so a real
                // query string is not disturbed.
                if (semicolonIdx != -1 && (questionIdx == -1 || semicolonIdx < questionIdx)) {
                    part = part.replaceFirst(";", "?");
                }
                Uri formattedUri = Uri.parse(intentUri.getScheme() + ":" + part);

                String[] addresses = TextUtils.split(formattedUri.getAuthority(), ",");
                long threadId = MMSSMSUtils.getExistingThreadId(addresses);
                // A body in the URI wins over the sms_body and EXTRA_TEXT extras.
                String defaultText = formattedUri.getQueryParameter("body");
                if (defaultText == null) {
                    defaultText = getDefaultText(intent);
                }

                if (threadId != 0) {
                    pendingTransition = new OpenChatTransition(threadId, false, defaultText);
                } else {
                    pendingTransition = new OpenNewChatTransition(addresses, defaultText);
                }
            } else if (ACTION_RESTART.equals(intent.getAction())) {
                // A missing extra defaults to -1 and so opens the new-chat tab. A value of 0
                // leaves nothing pending.
                long savedThreadId = intent.getLongExtra(EXTRA_THREAD_ID, -1);
                if (savedThreadId == -1) {  // -1 is a custom thread id for "new chat", -2 for the camera tab
                    pendingTransition = new OpenNewChatTransition(null, null);
                } else if (savedThreadId == -2L) {
                    pendingTransition = new OpenCameraTransition();
                } else if (savedThreadId != 0) {
                    pendingTransition = new OpenChatTransition(savedThreadId, false, null);
                }
            } else if (intent.hasExtra(Shortcut.EXTRA_PHONE_NUMBER)) {
                // A shortcut opens its existing thread with the keyboard shown, or starts a new
                // chat prefilled with the number.
                String[] number = new String[] { intent.getStringExtra(Shortcut.EXTRA_PHONE_NUMBER) };

                long threadId = MMSSMSUtils.getExistingThreadId(number);
                if (threadId != 0L) {
                    pendingTransition = new OpenChatTransition(threadId, true, null);
                } else {
                    pendingTransition = new OpenNewChatTransition(number, null);
                }

                Event.logEvent("Shortcut tapped");

            } else if (ACTION_START_FACEBOOK_SYNC.equals(intent.getAction())) {
                // Clears the start notification before starting the sync. No tab change is queued.
                FacebookSyncNotifications.clearNotification(this, FacebookSyncNotifications.START_TAG);
                FacebookSyncService.startSync(this);
            } else {
                // Plain launches with no thread extra read 0 and queue nothing. Here -2 is
                // ignored, unlike the restart branch, and the keyboard defaults to shown.
                long threadId = intent.getLongExtra(EXTRA_THREAD_ID, 0);
                // See above comment in 'ACTION_RESTART' handling
                if (threadId == -1) {
                    pendingTransition = new OpenNewChatTransition(null, null);
                } else if (threadId != 0 && threadId != -2L) {
                    boolean showKeyboard = intent.getBooleanExtra(EXTRA_SHOW_KEYBOARD, true);
                    pendingTransition = new OpenChatTransition(threadId, showKeyboard, null);
                }
            }
        }
    }

    /**
     * Prefers sms_body, then EXTRA_TEXT, and returns null when neither extra is present.
     */
    private String getDefaultText(Intent intent) {
        return intent.hasExtra(SMS_BODY) ? intent.getStringExtra(SMS_BODY) :
               intent.hasExtra(Intent.EXTRA_TEXT) ? intent.getStringExtra(Intent.EXTRA_TEXT) :
               null;
    }

    /**
     * Rejects thread 0 and defers the request while paused. The keyboard is shown only once the
     * welcome modal is dismissed. setActiveTab runs before the fragment swap so the tab list
     * highlights the new thread.
     */
    private void openChat(long threadId, boolean showKeyboard, String defaultText) {
        if (threadId == 0) {
            throw new IllegalArgumentException("no thread id in openChat");
        }
        if (isPaused()) {
            pendingTransition = new OpenChatTransition(threadId, showKeyboard, defaultText);
        } else {
            showKeyboard &= Welcome.isModalDismissed(this);
            setActiveTab(threadId);
            // Views left in the container are cleared before the fragment replace.
            content.removeAllViews();
            content.setBackgroundColor(ThemeUtils.getColor(this, R.attr.color_chat_background));
            ChatFragment chatFragment = ChatFragment.newInstance(threadId, showKeyboard, defaultText);
            getSupportFragmentManager().beginTransaction()
                .replace(R.id.content, chatFragment).commit();
        }
    }

    /**
     * Unlike openChat, this has no paused check. Callers reach it from taps or from
     * onResumeFragments.
     */
    private void openNewChat(String[] addresses, String defaultText) {
        setActiveTab(-1L);
        content.removeAllViews();
        content.setBackgroundColor(ThemeUtils.getColor(this, R.attr.color_chat_background));
        NewChatFragment newChatFragment = NewChatFragment.newInstance(addresses, defaultText);
        getSupportFragmentManager().beginTransaction()
            .replace(R.id.content, newChatFragment).commit();
    }

    /**
     * Uses a black background and hides both the keyboard and the composer, which the camera
     * screen does not use.
     */
    private void openCameraTab() {
        setActiveTab(-2L);
        content.removeAllViews();
        content.setBackgroundColor(getResources().getColor(android.R.color.black));
        composer.hideKeyboard(true);
        composer.getView().setVisibility(View.GONE);

        CameraTabFragment frag = CameraTabFragment.newInstance();
        getSupportFragmentManager().beginTransaction()
            .replace(R.id.content, frag).commit();
    }

    /**
     * The enter transition is applied right after starting the activity so it animates that
     * launch.
     */
    private void openSettings() {
        startActivityForResult(new Intent(this, SettingsActivity.class), REQUEST_SETTINGS);
        TransitionUtils.setEnterTransition(this);
    }

    @Override
    public void onNewChatClick() {
        openNewChat(null, null);
    }

    @Override
    public void onCameraTabClick() {
        openCameraTab();
    }

    @Override
    public void onChatClick(long threadId, boolean showKeyboard) {
        openChat(threadId, showKeyboard, null);
    }

    /**
     * The dialog is asynchronous. When the thread is not the active one, it opens behind the
     * dialog, so the user sees which chat they are deleting. The message falls back to an untitled
     * text when the thread has no addresses.
     */
    @Override
    public void onChatDelete(final long threadId) {
        final Resources resource = getResources();
        final Addresses addresses = MMSSMSUtils.getAddressesForThreadId(threadId);
        final String deleteMessage = (addresses == null) ?
            resource.getString(R.string.conversation_delete_confirm_no_title) :
            resource.getString(R.string.conversation_delete_confirm, addresses.getTitle());
        new AlertDialog.Builder(this)
            .setPositiveButton(resource.getString(R.string.dialog_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        tabs.deleteChatTab(threadId);
                    }
                })
            .setNegativeButton(resource.getString(R.string.dialog_cancel), null)
            .setTitle(resource.getString(R.string.delete))
            .setMessage(deleteMessage)
            .show();
        if (threadId != getActiveThreadId()) {
            // we need to open a chat
            openChat(threadId, false, null);
        }
    }

    /**
     * Forwarded only while the tabs fragment is resumed.
     */
    @Override
    public void onTabEmpty(long threadId) {
        if (tabs.isResumed()) {
            tabs.onTabEmpty(threadId);
        }
    }

    @Override
    public void onOpenClick() {
        tabsLayout.toggle();
    }

    @Override
    public void onSettingsClick() {
        openSettings();
    }

    @Override
    public void onTabsScroll() {
        tabsLayout.animate(true);
    }

    private void setActiveTab(long threadId) {
        activeThreadId = threadId;
        tabs.refresh();
    }

    /**
     * Gets the thread for the number, creating it if needed, so openChat never receives 0 from
     * here.
     */
    @Override
    public void openChatForNumber(String number) {
        long threadId = MMSSMSUtils.getOrCreateThreadId(number);
        openChat(threadId, false, null);
    }

    /**
     * Shows an error toast, then lets the tabs fragment pick another tab in place of the failed
     * thread.
     */
    @Override
    public void onChatLoadFailure(final long threadId) {
        Toast.makeText(this, getResources().getString(R.string.conversation_load_error), Toast.LENGTH_SHORT).show();
        tabs.selectDefaultTab(threadId);
    }

    @Override
    public LruCache<Message, String> getSharedLocationStringCache() {
        return locationStringCache;
    }

    /**
     * Tabs height is screen height minus keyboard height minus the top of the visible frame. For
     * example, 1920 − 800 − 75 = 1045 px. A height of 0 hides the emoji shadow and lets the tabs
     * fill the screen below rect.top.
     */
    @Override
    public void makeRoomForEmojiPicker(int keyboardHeight) {
        if (tabsLayout != null) {
            Rect rect = new Rect();
            findViewById(android.R.id.content).getWindowVisibleDisplayFrame(rect);

            RelativeLayout.LayoutParams tabsParams =
                (RelativeLayout.LayoutParams) tabsLayout.getLayoutParams();
            tabsParams.height = (getResources().getDisplayMetrics().heightPixels -
                                 keyboardHeight - rect.top);
            tabsLayout.setLayoutParams(tabsParams);
            findViewById(R.id.emoji_shadow).setVisibility((keyboardHeight != 0) ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onHelpClick() {
        Intent intent = new Intent(this, HelpActivity.class);
        startActivity(intent);
        TransitionUtils.setEnterTransition(this);
    }

    /**
     * A navigation step that is stored and run later, in onResumeFragments.
     */
    private interface Transition {
        public void execute();
    }

    /**
     * Replays openChat with the captured thread id, keyboard flag and prefill text.
     */
    private class OpenChatTransition implements Transition {
        private final long threadId;
        private final boolean showKeyboard;
        private final String defaultText;

        private OpenChatTransition(long threadId, boolean showKeyboard, String defaultText) {
            this.threadId = threadId;
            this.showKeyboard = showKeyboard;
            this.defaultText = defaultText;
        }

        @Override
        public void execute() {
            openChat(threadId, showKeyboard, defaultText);
        }
    }

    /**
     * Replays openNewChat with the captured addresses and prefill text. Either value may be null.
     */
    private class OpenNewChatTransition implements Transition {
        private final String[] addresses;
        private final String defaultText;

        private OpenNewChatTransition(String[] addresses, String defaultText) {
            this.addresses = addresses;
            this.defaultText = defaultText;
        }

        @Override
        public void execute() {
            openNewChat(addresses, defaultText);
        }
    }

    /**
     * Replays openCameraTab and needs no arguments.
     */
    private class OpenCameraTransition implements Transition {
        @Override
        public void execute() {
            openCameraTab();
        }
    }

}
