/*
 * String constants naming preference keys and preference file names. The values are what is
 * actually stored, so changing one leaves data saved under the old string unreachable.
 */
package com.galtevio.utils;

public class PreferenceKeys {
	
	public static final String TOTAL_APP_LAUNCHES = "total_app_launches";
	
	public static final String LAST_APP_ON_START = "last_app_on_start";
	
	/**
	 * The stored string differs from the constant's name; keep it as is so existing saved ids are
	 * still read.
	 */
	public static final String INSTALL_ID = "pref_hello_id";
	
	public static final String FIRST_LAUNCH_VERSION = "first_launch_version";
	
	public static final String CAMERA_SHARED_PREFS = "camera";
	
	public static final String LEANPLUM_EXPERIMENT_SHARED_PREFS = "leanplum_experiment_treatments";
	
	public static final String EXPERIMENT_EXISTING_PREFS = "com.galtevio.analytics.existing_treatments";
	
	public static final String EXPERIMENT_WINNING_PREFS = "com.galtevio.analytics.winning_treatments";
	
	public static final String SMS_PENDING_SHARED_PREFS = "sms_pending";
	
	public static final String NEW_PICTURE_LAST_PHOTO_TIMESTAMP = "new_picture_last_photo_timestamp";
	
	public static final String LOCATION_TEXT_HAS_SENT_THREADS = "location_text_has_sent_threads";
	
	public static final String LOCATION_TEXT_TOOLTIP_SHOWN = "location_text_tooltip_shown";
	
	public static final String LOCATION_TEXT_THREAD_SETTINGS = "location_text_thread_settings";
	
	public static final String CLICKED_REVIEW_NOTIFICATION = "clicked_review_notification";
	
	public static final String SHOULD_ADD_LOCATION = "should_add_location";
	
	public static final String SHOULD_SHOW_SHORTCUT_NOTIFICATION = "should_show_shortcut_notification";
	
	public static final String FRIEND_JOINED_NOTIFICATION_RATE_LIMIT_TIMESTAMP = "friend_joined_notification_rate_limit_timestamp";
	
}
