package com.galtevio.settings;

import com.galtevio.R;
import com.galtevio.utils.ThemeUtils;

/**
 * Every user setting of the app, each stored in the default shared preferences under its
 * R.string key.
 */
public class Settings {

    public static final SettingBoolean ott = new SettingBoolean(R.string.pref_ott_key, false);
    public static final SettingBoolean readReceipts = new SettingBoolean(R.string.pref_read_receipts_key, true);
    public static final SettingBoolean soundChat = new SettingBoolean(R.string.pref_sound_chat_key, true);
    /**
     * The notification sound URI; null is no sound, as MessageNotification reads it.
     */
    public static final SettingString soundNotification = new SettingString(R.string.pref_sound_notification_key, null);
    public static final SettingBoolean vibrate = new SettingBoolean(R.string.pref_vibrate_key, false);
    /**
     * True wakes the screen up, false only blinks the LED.
     */
    public static final SettingBoolean displayNotification = new SettingBoolean(R.string.pref_display_notification_key, true);
    public static final SettingBoolean popoverNotification = new SettingBoolean(R.string.pref_popover_notification_key, true);
    public static final SettingBoolean locationText = new SettingBoolean(R.string.pref_location_text_key, false);
    public static final SettingBoolean newPictureNotification = new SettingBoolean(R.string.pref_new_picture_notification_key, true);
    public static final SettingBoolean friendJoinedNotification = new SettingBoolean(R.string.pref_friend_joined_notification_key, true);
    public static final SettingBoolean inviteReminders = new SettingBoolean(R.string.pref_invite_reminders_key, true);
    /**
     * One of ThemeUtils' modes: auto, always or never.
     */
    public static final SettingString nightMode = new SettingString(R.string.pref_nightmode_key, ThemeUtils.DEFAULT_MODE);
    public static final SettingBoolean defaultSmsMmsClient = new SettingBoolean(R.string.pref_default_sms_mms_client_key, true);
    public static final SettingBoolean mediaSmsSend = new SettingBoolean(R.string.pref_media_sms_send_key, true);
}
