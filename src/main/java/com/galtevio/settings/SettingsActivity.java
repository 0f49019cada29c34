/*
 * Shows the app's settings as one list of SettingsEntry rows, kept in a single ordered list that
 * also backs the adapter. onCreate wires the layout and a footer that cannot be selected, then
 * buildEntries fills the list once. Many rows are added only when a device, account or experiment
 * condition holds. A row click runs that row's ClickHandler, which flips a boolean setting, opens
 * a choice dialog, or starts another screen. Handlers that change a setting write it, update the
 * row summary where there is one, and call notifyDataSetChanged so rows redraw; onStart can add
 * the read receipts row later, and the ringtone picker result comes back through onActivityResult.
 */
package com.galtevio.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.flurry.android.FlurryAgent;
import com.galtevio.BaseFragmentActivity;
import com.galtevio.CurrentInstall;
import com.galtevio.R;
import com.galtevio.analytics.Event;
import com.galtevio.auth.OttAuthLauncherActivity;
import com.galtevio.donate.DonateActivity;
import com.galtevio.donate.DonateHelper;
import com.galtevio.location.LocationTextUtils;
import com.galtevio.mmssms.MMSSMSUtils;
import com.galtevio.net.UriHelper;
import com.galtevio.notifications.newpicture.NewPictureUtils;
import com.galtevio.notifications.popover.PopoverService;
import com.galtevio.ott.OttUtils;
import com.galtevio.shortcut.Shortcut;
import com.galtevio.shortcut.ShortcutActivity;
import com.galtevio.utils.E164NormalizedNumber;
import com.galtevio.utils.MultiTypeBaseAdapter;
import com.galtevio.utils.ThemeUtils;
import com.galtevio.utils.TransitionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SettingsActivity extends BaseFragmentActivity {

	/**
	 * Request code that ties the ringtone picker started in showNotificationSoundOptions to the
	 * matching branch in onActivityResult.
	 */
	private static final int REQUEST_NOTIFICATION_SOUND = 100;

	/**
	 * Kept so onActivityResult can store the picked sound in this row's setting and refresh its
	 * summary.
	 */
	private SettingsEntry soundNotificationEntry;
	/**
	 * Null when the OTT row is not shown; onStart uses its position to place the read receipts row
	 * right after it.
	 */
	private SettingsEntryCheckable ottEntry;
	/**
	 * Stays null until a verified number exists; onStart checks it so the read receipts row is
	 * added at most once.
	 */
	private SettingsEntryCheckable readReceiptsEntry;

	/**
	 * One shared instance serves every plain on/off row, because it reads the clicked row's own
	 * setting and keeps no per-row state.
	 */
	private final CheckableClickHandler checkableClickHandler = new CheckableClickHandler();

	/**
	 * Order here is display order, and this list is the adapter's only data, so every change must
	 * be followed by notifyDataSetChanged.
	 */
	private final List<SettingsEntry> entries = new ArrayList<SettingsEntry>();
	/**
	 * Each row builds its own view: getView passes the recycled view to the entry at that
	 * position.
	 */
	private final MultiTypeBaseAdapter adapter = new MultiTypeBaseAdapter(
			SettingsEntry.class, SettingsEntryCheckable.class) {

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return entries.get(position).getView(SettingsActivity.this,
					convertView);
		}

		@Override
		public Object getItem(int position) {
			return entries.get(position);
		}

		@Override
		public int getCount() {
			return entries.size();
		}
	};

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_settings);

		// The up control only finishes, which also runs the exit transition in the overridden
		// finish.
		findViewById(R.id.settings_up).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(final View view) {
						finish();
					}
				});

		final View signaturesView = getLayoutInflater().inflate(
				R.layout.settings_signatures, null);
		// The jobs link sits in the footer; FLAG_ACTIVITY_NEW_TASK opens whatever app handles the
		// URL as its own task.
		signaturesView.findViewById(R.id.jobs).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(final View view) {
						final Uri jobsUri = Uri
								.parse(UriHelper.siteUrl("/jobs"));
						final Intent jobsIntent = new Intent(
								Intent.ACTION_VIEW, jobsUri);
						jobsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(jobsIntent);
					}
				});

		final ListView listView = (ListView) findViewById(R.id.list_view);
		// Passing false for selectable keeps footer clicks away from the item click listener, so
		// every position it receives indexes into entries.
		listView.addFooterView(signaturesView, null, false);
		// The footer is added before the adapter is set, which older platform versions require.
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent,
					final View view, final int position, final long id) {
				final SettingsEntry entry = entries.get(position);
				entry.onClick();
			}
		});

		// Runs once per activity instance; entries is never cleared, so a second call would
		// duplicate every row.
		buildEntries();

	}

	@Override
	protected void onStart() {
		super.onStart();
		// Covers a number verified after onCreate, for example on return from the auth screen
		// started in toggleOtt. If ottEntry is absent, indexOf gives -1, so idx + 1 is 0 and the
		// row goes to the top.
		if (readReceiptsEntry == null && OttUtils.hasVerifiedNumber(this)) {
			final int idx = entries.indexOf(ottEntry);
			readReceiptsEntry = makeReadReceiptsEntry();
			entries.add(idx + 1, readReceiptsEntry);
		}

		// Redraws every row on each start so checkboxes reread stored values after the user
		// returns from other screens.
		adapter.notifyDataSetChanged();
	}

	@Override
	public void finish() {
		super.finish();
		TransitionUtils.setExitTransition(this);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		finish();
		return false;
	}

	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A cancelled picker gives a result other than RESULT_OK and leaves the setting untouched.
		if (requestCode == REQUEST_NOTIFICATION_SOUND
				&& resultCode == RESULT_OK) {
			final Uri uri = data
					.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);

			// A null URI, which the picker returns for its silent choice, is saved as null, and
			// getNotificationSoundSummary then shows the none label.
			final String uriStr = (uri == null) ? null : uri.toString();
			((SettingString) soundNotificationEntry.getSetting()).setValue(
					this, uriStr);
			soundNotificationEntry
					.setSummary(getNotificationSoundSummary(uriStr));
			adapter.notifyDataSetChanged();
		}
	}

	private void buildEntries() {
		// The default SMS/MMS client toggle appears only below API 19; from API 19 the platform
		// itself picks the default SMS app.
		if (android.os.Build.VERSION.SDK_INT < 19) {
			entries.add(new SettingsEntryCheckable(
					Settings.defaultSmsMmsClient,
					getString(R.string.pref_default_sms_mms_client_title),
					getString(R.string.pref_default_sms_mms_client_summary),
					checkableClickHandler));
		}

		entries.add(new SettingsEntryCheckable(Settings.soundChat,
				getString(R.string.pref_sound_chat_title),
				getString(R.string.pref_sound_chat_summary),
				checkableClickHandler));

		// true maps to the wake-up label and false to the LED label, the same mapping that
		// showDisplayNotificationOptions uses.
		final String displayNotificationSummary = getString(Settings.displayNotification
				.getValue(this) ? R.string.pref_display_notification_wake_up
				: R.string.pref_display_notification_led);

		entries.add(new SettingsEntry(
				Settings.displayNotification,
				getString(R.string.pref_display_notification_title),
				displayNotificationSummary, new SettingsEntry.ClickHandler() {
					@Override
					public void onClick(final SettingsEntry entry) {
						showDisplayNotificationOptions(entry);
					}
				}));

		// The summary is the current ringtone's title, resolved now from the stored URI string.
		soundNotificationEntry = new SettingsEntry(Settings.soundNotification,
				getString(R.string.pref_sound_notification_title),
				getNotificationSoundSummary(Settings.soundNotification
						.getValue(this)), new SettingsEntry.ClickHandler() {
					@Override
					public void onClick(final SettingsEntry entry) {
						showNotificationSoundOptions();
					}
				});
		entries.add(soundNotificationEntry);

		entries.add(new SettingsEntryCheckable(Settings.vibrate,
				getString(R.string.pref_vibrate_title),
				getString(R.string.pref_vibrate_summary), checkableClickHandler));

		if (PopoverService.isPopoverAllowed()) {
			entries.add(new SettingsEntryCheckable(
					Settings.popoverNotification,
					getString(R.string.pref_popover_notification_title),
					getString(R.string.pref_popover_notification_summary),
					checkableClickHandler));
		}

		if (LocationTextUtils.isLocationTextEligible(this)) {
			final int titleRes;
			final int summaryRes;
			// The experiment branch picks map-worded title and summary strings; both variants
			// drive the same locationText setting.
			if (LocationTextUtils.treatmentForMapLanguageExperiment(this)) {
				titleRes = R.string.pref_location_text_title_map_version;
				summaryRes = R.string.pref_location_text_summary_map_version;
			} else {
				titleRes = R.string.pref_location_text_title;
				summaryRes = R.string.pref_location_text_summary;
			}

			entries.add(new SettingsEntryCheckable(Settings.locationText,
					getString(titleRes), getString(summaryRes),
					new CheckableClickHandler() {
						@Override
						public void onClick(final SettingsEntry entry) {
							super.onClick(entry);
							// Logs after super.onClick has flipped the value, so the state sent is
							// the new one.
							Event.logEvent(
									"Location text setting changed",
									"state",
									String.valueOf(Settings.locationText
											.getValue(SettingsActivity.this)));
						}
					}));
		}

		if (CurrentInstall.hasInstallWithSecret(this)) {
			entries.add(new SettingsEntryCheckable(Settings.newPictureNotification,
					getString(R.string.pref_new_picture_notification_title),
					getString(R.string.pref_new_picture_notification_body),
					new CheckableClickHandler() {
						@Override
						public void onClick(final SettingsEntry entry) {
							super.onClick(entry);
							// Runs after the flip so the receiver state follows the value just
							// saved.
							NewPictureUtils.syncBroadcastReceiverEnabledState
									(SettingsActivity.this);
						}
					}));
		}

		entries.add(new SettingsEntryCheckable(
				Settings.friendJoinedNotification,
				getString(R.string.pref_friend_joined_notification_title),
				getString(R.string.pref_friend_joined_notification_body),
				checkableClickHandler));

		// The summary looks up, in the modes map, the string resource for the saved mode key.
		entries.add(new SettingsEntry(Settings.nightMode,
				getString(R.string.pref_nightmode_title),
				getString(ThemeUtils.getModesMap().get(ThemeUtils.getSavedMode(this))), new SettingsEntry.ClickHandler() {
			@Override
			public void onClick(final SettingsEntry entry) {
				showNightModeOptions(entry);
			}
		}));

		entries.add(new SettingsEntryCheckable(
				Settings.inviteReminders,
				getString(R.string.pref_invite_reminders_title),
				getString(R.string.pref_invite_reminders_summary),
				checkableClickHandler));

		// Shown for a verified number or an eligible device. Its handler is toggleOtt rather than
		// the shared flip, because turning it on may need authentication or a confirmation.
		if (OttUtils.hasVerifiedNumber(this) || OttUtils.isOttEligible(this)) {
			ottEntry = new SettingsEntryCheckable(Settings.ott,
					getString(R.string.pref_ott_auth_title),
					getString(R.string.pref_ott_auth_summary),
					new SettingsEntry.ClickHandler() {
						@Override
						public void onClick(final SettingsEntry entry) {
							toggleOtt();
						}
					});
			entries.add(ottEntry);
		}

		// When this holds, ottEntry was added just above, so the row follows it directly, the same
		// place onStart inserts it.
		if (OttUtils.hasVerifiedNumber(this)) {
			readReceiptsEntry = makeReadReceiptsEntry();
			entries.add(readReceiptsEntry);
		}

		if (ConflictingAppsActivity.hasConflictingApps(this)) {
			// Rows with a null setting only launch something; their handlers never call
			// getSetting.
			entries.add(new SettingsEntry(null,
					getString(R.string.conflicting_apps_title),
					getString(R.string.pref_conflicting_apps_summary),
					new SettingsEntry.ClickHandler() {
						@Override
						public void onClick(final SettingsEntry entry) {
							showConflictingApps();
						}
					}));
		}

		entries.add(new SettingsEntry(null,
				getString(R.string.pref_privacy_policy_title),
				getString(R.string.pref_privacy_policy_summary),
				new SettingsEntry.ClickHandler() {
					@Override
					public void onClick(final SettingsEntry entry) {
						launchPrivacyPolicy();
					}
				}));

		if (DonateHelper.hasBillingService(this)) {
			entries.add(new SettingsEntry(null,
					getString(R.string.pref_donate_title),
					getString(R.string.pref_donate_summary),
					new SettingsEntry.ClickHandler() {
						@Override
						public void onClick(final SettingsEntry entry) {
							final Intent intent = new Intent(
									SettingsActivity.this, DonateActivity.class);
							startActivity(intent);
							TransitionUtils.setEnterTransition(SettingsActivity.this);
						}
					}));
		}

		if (Shortcut.isShortcutsEligible(this)) {
			entries.add(new SettingsEntry(null,
					getString(R.string.shortcut_content_title),
					getString(R.string.shortcut_settings_subheading),
					new SettingsEntry.ClickHandler() {
						@Override
						public void onClick(final SettingsEntry entry) {
							final Intent intent = new Intent(SettingsActivity.this, ShortcutActivity.class);
							startActivity(intent);
							TransitionUtils.setEnterTransition(SettingsActivity.this);
						}
					}));
		}
	}

	/**
	 * Shared by buildEntries and onStart so both places create the same row.
	 */
	private SettingsEntryCheckable makeReadReceiptsEntry() {
		return new SettingsEntryCheckable(Settings.readReceipts,
				getString(R.string.pref_read_receipts_title),
				getString(R.string.pref_read_receipts_summary),
				checkableClickHandler);
	}

	private void showDisplayNotificationOptions(final SettingsEntry entry) {
		// The cast holds because buildEntries gives this row Settings.displayNotification, which
		// is read as a boolean.
		final SettingBoolean setting = (SettingBoolean) entry.getSetting();

		// LED is index 1, wakeups is index 0
		final int index = setting.getValue(this) ? 0 : 1;

		new AlertDialog.Builder(this)
				.setTitle(R.string.pref_display_notification_title)
				.setNegativeButton(android.R.string.cancel, null)
				.setSingleChoiceItems(R.array.display_notification, index,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog,
									final int which) {
								// which is the tapped index: 0 stores true and 1 stores false, and
								// the summary is rebuilt with the same mapping as buildEntries.
								final boolean wakeUpScreenSelected = which == 0;
								setting.setValue(SettingsActivity.this,
										wakeUpScreenSelected);

								final String summary = SettingsActivity.this
										.getString(wakeUpScreenSelected ? R.string.pref_display_notification_wake_up
												: R.string.pref_display_notification_led);
								entry.setSummary(summary);
								adapter.notifyDataSetChanged();
								dialog.dismiss();
							}
						}).show();
	}

	private void showNotificationSoundOptions() {
		final String str = Settings.soundNotification.getValue(this);
		// currentUri is null when no sound is stored.
		final Uri currentUri = (str == null) ? null : Uri.parse(str);

		final Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE,
				getString(R.string.pref_sound_notification_title));
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, currentUri);
		// SHOW_DEFAULT adds the system default notification sound to the choices.
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,
				RingtoneManager.TYPE_NOTIFICATION);

		// The chosen URI comes back through onActivityResult under REQUEST_NOTIFICATION_SOUND.
		startActivityForResult(intent, REQUEST_NOTIFICATION_SOUND);
	}

	private String getNotificationSoundSummary(final String uri) {
		// A null or empty stored URI, or a URI that RingtoneManager cannot resolve to a ringtone,
		// both give the none label.
		final Ringtone ringtone = TextUtils.isEmpty(uri) ? null : RingtoneManager
				.getRingtone(this, Uri.parse(uri));
		return (ringtone == null) ? getString(R.string.notification_sound_none)
				: ringtone.getTitle(this);
	}

	private void showNightModeOptions(final SettingsEntry entry) {
		// The map's iteration order sets the dialog order; keys and names are filled in parallel
		// so the tapped index maps back to a key.
		final LinkedHashMap<String, Integer> modes = ThemeUtils.getModesMap();
		final String[] nightModeNames =new String[modes.size()];
		final String[] nightModeKeys = new String[modes.size()];

		// checkedItem stays 0 when the saved mode matches no key, so the first mode is
		// preselected.
		int i = 0, checkedItem = 0;
		final String selectedMode = ThemeUtils.getSavedMode(this);

		for (final Map.Entry<String, Integer> mode : modes.entrySet()) {
			final String nightModeKey = mode.getKey();
			nightModeKeys[i] = nightModeKey;
			if (selectedMode.equals(nightModeKey)) {
				checkedItem = i;
			}
			// For example, with three modes and the saved one second, the loop sets checkedItem to
			// 1 and leaves i at 3.
			nightModeNames[i++] = getString(mode.getValue());
		}

		new AlertDialog.Builder(this)
				.setTitle(R.string.pref_nightmode_dialog_title)
				.setNegativeButton(android.R.string.cancel, null)
				.setSingleChoiceItems(nightModeNames, checkedItem,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog,
									final int which) {
								// Summary and setting are written before the theme check, so
								// hasThemeChanged sees the new mode.
								entry.setSummary(nightModeNames[which]);
								final String selectedMode = nightModeKeys[which];
								((SettingString) entry.getSetting()).setValue(SettingsActivity.this, selectedMode);
								// When the chosen mode changes the applied theme, the screen is
								// recreated so its views use it; the logging and refresh below
								// still run on the finishing instance.
								if (ThemeUtils.hasThemeChanged(SettingsActivity.this)) {
									restartSettingsActivity();
								}

								final Map<String, String> params = new HashMap<String, String>();
								params.put("mode", selectedMode);
								FlurryAgent.logEvent("Night mode setting changed", params);
								adapter.notifyDataSetChanged();
								dialog.dismiss();
							}
						}).show();
	}

	private void toggleOtt() {
		// There are three cases: with no verified number it starts authentication, when enabled it
		// turns OTT off, and when disabled it may re-enable as described below.
		final boolean ottEnabled = Settings.ott.getValue(this);
		final String verifiedNumber = CurrentInstall
				.getVerifiedNumber(SettingsActivity.this);

		if (verifiedNumber == null) {
			FlurryAgent.logEvent("Started OTT auth");
			startAuthActivity();
		} else if (ottEnabled) {
			FlurryAgent.logEvent("Disabled OTT");
			setOttEnabled(false);
		} else {
			// Re-enable directly only if the verified number is still this device's number
			final String ownNumber = MMSSMSUtils.getOwnNumber();
			// A null own number stays null, so equals fails and the dialog below is shown.
			final String normalizedOwnNumber = ownNumber == null ? null : E164NormalizedNumber
					.getIfPossible(ownNumber);
			if (verifiedNumber.equals(normalizedOwnNumber)) {
				FlurryAgent.logEvent("Re-enabled OTT");
				setOttEnabled(true);
			} else {
				final String formattedVerifiedNumber = MMSSMSUtils
						.formatNumberForDisplay(verifiedNumber);
				new AlertDialog.Builder(this)
						.setTitle(R.string.pref_ott_number_changed_title)
						.setMessage(
								getString(
										R.string.pref_ott_number_changed_message,
										formattedVerifiedNumber))
						.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog,
									final int which) {
								FlurryAgent.logEvent("Re-enabled OTT after change");
								setOttEnabled(true);
							}
						})
						.setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog,
									final int which) {
								FlurryAgent.logEvent("Re-authenticated OTT after change");
								startAuthActivity();
							}
						}).create().show();
			}
		}
	}

	private void startAuthActivity() {
		// Started without a result; when the user comes back, onStart and the redraw pick up any
		// new verification.
		final Intent intent = OttAuthLauncherActivity.newIntent(this, "settings", true, true);
		startActivity(intent);

		TransitionUtils.setEnterTransition(this);
	}

	private void setOttEnabled(final boolean enabled) {
		// Writes the setting, then redraws so the OTT checkbox reads the new value.
		Settings.ott.setValue(this, enabled);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Default handler for on/off rows: it reads the stored boolean, writes its negation and
	 * redraws. The row's setting must be a SettingBoolean or the cast fails.
	 */
	private class CheckableClickHandler implements SettingsEntry.ClickHandler {
		@Override
		public void onClick(final SettingsEntry entry) {
			final SettingBoolean setting = (SettingBoolean) entry.getSetting();

			final boolean enabled = !setting.getValue(SettingsActivity.this);
			setting.setValue(SettingsActivity.this, enabled);

			// Setting keys are string resource ids, so the popover row is recognised by comparing
			// ids.
			if (setting.getKey() == R.string.pref_popover_notification_key) {
				FlurryAgent.logEvent("Notifications popup setting changed",
						enabled);
			}

			adapter.notifyDataSetChanged();
		}
	}

  /**
   * finish runs first, then the pending transition is set to none so the old screen disappears and
   * the new copy appears without animation.
   */
  private void restartSettingsActivity() {
    finish();
    overridePendingTransition(0, 0);
    final Intent intent = new Intent(this, SettingsActivity.class);
    startActivity(intent);
  }

	private void showConflictingApps() {
		startActivity(new Intent(this, ConflictingAppsActivity.class));
		TransitionUtils.setEnterTransition(this);
	}

	private void launchPrivacyPolicy() {
		final String url = UriHelper.siteUrl("/privacy");
		// Unlike the footer's jobs link, no FLAG_ACTIVITY_NEW_TASK is added; both URLs come from
		// UriHelper.siteUrl.
		final Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		startActivity(intent);
	}
}
