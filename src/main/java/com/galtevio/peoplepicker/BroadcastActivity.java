/*
 * Lets the user pick up to ten recipients from a people picker list and send one image, given by
 * the subclass's getUri, optionally with a caption and the last known location. onCreate builds
 * the list with an optional image preview header and a location checkbox header, restoring the
 * selection and any in-flight send from the saved bundle. A single recipient with no caption and
 * no location is sent through Messaging.sendImage and the activity finishes at once; otherwise
 * Messaging.broadcastImage returns a store token, the UI is blocked, and the activity finishes
 * when SendService broadcasts ACTION_STORED with that token or, on resume, when that store is no
 * longer in progress. Subclasses supply the event prefix and the image Uri, and may supply an
 * initial selection and their own finish behaviour.
 */
package com.galtevio.peoplepicker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galtevio.BaseFragmentActivity;
import com.galtevio.R;
import com.galtevio.analytics.Event;
import com.galtevio.contacts.Addresses;
import com.galtevio.location.LocationRequestUtils;
import com.galtevio.location.RawLocation;
import com.galtevio.mediasms.SendService;
import com.galtevio.mmssms.ConversationHelper;
import com.galtevio.mmssms.Messaging;
import com.galtevio.notifications.ReviewAppService;
import com.galtevio.ott.OttStatusChangeEvents;
import com.galtevio.utils.TransitionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public abstract class BroadcastActivity extends BaseFragmentActivity {
  protected static final String FLURRY_EVENT_PREFIX = "Broadcast ";
  /**
   * Parameter keys of the "sent" analytics event: recipient count, whether a caption was given and
   * whether location was added.
   */
  private static final String FLURRY_PARAM_SELECTED = "selected";
  private static final String FLURRY_PARAM_CAPTION = "caption";
  private static final String FLURRY_PARAM_LOCATION = "location";

  /**
   * Intent extra keys are namespaced with this package name, for example EXTRA_CAPTION is PREFIX
   * followed by ".caption".
   */
  private static final String PREFIX = BroadcastActivity.class.getPackage().getName();
  protected static final String EXTRA_HIDE_PREVIEW = PREFIX + ".hide_preview";
  protected static final String EXTRA_CAPTION = PREFIX + ".caption";

  private static final String SAVED_SELECTED = "selected";
  private static final String SAVED_RECIPIENT_NUMBERS = "recipient_numbers";
  private static final String SAVED_STORE_TOKEN = "store_token";
  private static final String SAVED_RETURN_TO_NUMBER = "return_to_number";

  private View header;
  private View progressBar;
  private ListView listView;
  private View previewView;
  private String caption;
  private PeoplePickerSelectableAdapter adapter;
  private BroadcastReceiver storedReceiver;
  /**
   * recipientNumbers is only restored from saved state; storeToken becomes non-null once a
   * broadcast send has started and, together with returnToNumber, drives whether onResume blocks
   * the UI or finishes.
   */
  private Set<String> recipientNumbers;
  private String storeToken;
  private View doneButton;
  private String returnToNumber;
  private CheckBox locationCheckbox;
  /**
   * Makes sure at most one location update is requested per activity instance.
   */
  private boolean hasLookedUpLocation = false;

  private final OttStatusChangeEvents.Listener listener = new OttStatusChangeEvents.Listener() {
    // The row cache holds network labels, which depend on OTT status, so it is dropped and every
    // row is redrawn.
    @Override public void onStatusChanged() {
      PeoplePickerAddressesLayout.resetCache();
      adapter.notifyDataSetChanged();
    }
  };

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    storedReceiver = new BroadcastReceiver() {
      @Override public void onReceive(Context context, Intent intent) {
        String storeToken = intent.getStringExtra(SendService.EXTRA_STORE_TOKEN);
        // Only the store this activity started finishes it; broadcasts for other tokens are
        // ignored.
        if (storeToken.equals(BroadcastActivity.this.storeToken)) {
          finish(returnToNumber, false);
        }
      }
    };

    setContentView(R.layout.activity_people_picker);
    final Uri uri = getUri();
    // Without an image there is nothing to send, so the activity closes and the rest of the setup
    // is skipped.
    if (uri == null) {
      finish();
    } else {
      Intent intent = getIntent();
      if (!intent.getBooleanExtra(EXTRA_HIDE_PREVIEW, false)) {
        previewView = new PeoplePickerImageLayout(this, uri);
      }

      ((TextView) findViewById(R.id.title)).setText(getString(R.string.send_photo_title));

      findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          onBackPressed();
        }
      });

      doneButton = findViewById(R.id.done);
      doneButton.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          // Disabled at once against repeated taps; sendPhoto enables it again when it rejects the
          // send.
          doneButton.setEnabled(false);
          sendPhoto(uri);
        }
      });

      header = findViewById(R.id.header);
      progressBar = findViewById(R.id.progress_bar);

      PeoplePickerAdapter.BuildListener buildListener = new PeoplePickerAdapter.BuildListener() {
        @Override public void onPreBuild() {
          // The done button stays hidden while the list builds and the progress bar shows instead.
          doneButton.setVisibility(View.GONE);
          progressBar.setVisibility(View.VISIBLE);
        }

        @Override public void onPostBuild() {
          doneButton.setVisibility(View.VISIBLE);
          progressBar.setVisibility(View.GONE);
        }
      };

      PeoplePickerSelectableAdapter.SelectionListener selectionListener = new PeoplePickerSelectableAdapter.SelectionListener() {
        @Override public boolean onAddSelection(int currentSelectionSize, Addresses toAddSelection) {
          // Caps the selection at ten: with ten already selected, currentSelectionSize is 10, a
          // toast is shown and false refuses the eleventh.
          if (currentSelectionSize >= 10) {
            Toast.makeText(BroadcastActivity.this, R.string.media_sms_max_selected, Toast.LENGTH_LONG).show();
            return false;
          }
          return true;
        }
      };

      final ArrayList<Addresses> initialSelected;
      if (savedInstanceState != null) {
        initialSelected = savedInstanceState.getParcelableArrayList(SAVED_SELECTED);

        String[] recipientNumberArray = savedInstanceState.getStringArray(SAVED_RECIPIENT_NUMBERS);
        if (recipientNumberArray != null) {
          // LinkedHashSet keeps the saved order of the numbers.
          recipientNumbers = new LinkedHashSet<>();
          for (String number : recipientNumberArray) {
            recipientNumbers.add(number);
          }
        }
        storeToken = savedInstanceState.getString(SAVED_STORE_TOKEN);
        returnToNumber = savedInstanceState.getString(SAVED_RETURN_TO_NUMBER);
      } else {
        initialSelected = getInitialSelected();
      }

      adapter = new PeoplePickerSelectableAdapter(this, buildListener, selectionListener, initialSelected);

      listView = (ListView)findViewById(R.id.list_view);
      // Without a preview header, the header height is added to the list's top padding instead.
      if (previewView == null) {
        int headerHeight = getResources().getDimensionPixelSize(R.dimen.people_picker_header_height);
        listView.setPadding(listView.getPaddingLeft(), listView.getPaddingTop() + headerHeight, listView.getPaddingRight(), listView.getPaddingBottom());
      } else {
        listView.addHeaderView(previewView, null, false);
      }

      View locationLayout = getLayoutInflater().inflate(R.layout.people_picker_header_add_location, null);
      locationCheckbox = (CheckBox) locationLayout.findViewById(R.id.checkbox);
      locationLayout.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          locationCheckbox.setChecked(!locationCheckbox.isChecked());
        }
      });

      // sharedPrefs to store boolean value indicating whether photo geotag checkbox was checked
      final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
      // A missing preference counts as checked, so location is added by default.
      boolean shouldAddLocation = prefs.getBoolean("should_add_location", true);
      locationCheckbox.setChecked(shouldAddLocation);
      // The saved state is applied before the change listener is attached, so startup does not
      // rewrite the preference; if it is checked, a location update is still requested here.
      updateLocationIfNeeded();

      locationCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
              // Each toggle requests an update if needed and saves the new state for the next time
              // the screen opens.
              updateLocationIfNeeded();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("should_add_location", isChecked);
            editor.apply();
          }
      });

      // Added after the preview header, so the location row sits below the image.
      listView.addHeaderView(locationLayout);

      caption = getIntent().getStringExtra(EXTRA_CAPTION);

      listView.setAdapter(adapter);

      OttStatusChangeEvents.addListener(listener);

      logEvent("shown", null);
    }
  }

  @Override public void onResume() {
    super.onResume();

    LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
    // Registered on every resume and unregistered on pause, so a store that ends while paused is
    // not seen by the receiver; the storeToken check below covers that case.
    localBroadcastManager.registerReceiver(storedReceiver, new IntentFilter(SendService.ACTION_STORED));

    if (storeToken != null) {
      // A store still running keeps the blocking UI; one that finished while paused finishes the
      // activity. With no send in progress the list is rebuilt from scratch.
      if (SendService.isStoreInProgress(storeToken)) {
        setBlockingSendingUI();
      } else {
        finish(returnToNumber, false);
      }
    } else if (recipientNumbers != null) {
      setBlockingSendingUI();
    } else {
      adapter.build();
    }
  }

  @Override public void onPause() {
    super.onPause();

    LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
    localBroadcastManager.unregisterReceiver(storedReceiver);

    // The build stops and both caches are dropped on pause; onResume rebuilds the list.
    adapter.cancelBuild();
    PeoplePickerAddressesLayout.resetCache();
    ConversationHelper.resetCache();
  }

  @Override public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);

    if (previewView instanceof PeoplePickerImageLayout) {
      ((PeoplePickerImageLayout)previewView).resize();
    }
  }

  @Override protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // Only the selection, the recipient numbers and the send state are saved; the list itself is
    // rebuilt on resume.
    outState.putParcelableArrayList(SAVED_SELECTED, adapter.getSelectedAddresses());
    if (recipientNumbers != null) {
      String[] recipientNumberArray = recipientNumbers.toArray(new String[recipientNumbers.size()]);
      outState.putStringArray(SAVED_RECIPIENT_NUMBERS, recipientNumberArray);
    }
    outState.putString(SAVED_STORE_TOKEN, storeToken);
    outState.putString(SAVED_RETURN_TO_NUMBER, returnToNumber);
  }

  protected abstract String getFlurryEventPrefix();

  protected abstract Uri getUri();

  /**
   * Default of no initial selection; the adapter then receives null.
   */
  protected ArrayList<Addresses> getInitialSelected() {
    return null;
  }

  protected void finish(String returnToNumber, boolean hasJustSentOneMessage) {
    // This base version ignores both arguments; subclasses can override it to use them.
    finish();
    TransitionUtils.setEnterTransition(this);
  }

  private void logEvent(String eventSuffix, Map<String, String> params) {
    // A subclass returning FLURRY_EVENT_PREFIX gives events named "Broadcast shown" and "Broadcast
    // sent".
    String eventName = getFlurryEventPrefix() + eventSuffix;
    if (params != null) {
      Event.logEvent(eventName, params);
    } else {
      Event.logEvent(eventName);
    }
  }

  private void sendPhoto(Uri uri) {
    Recipients recipients = new Recipients(adapter.getSelectedNumbers());
    if (recipients.isEmpty()) {
      Toast.makeText(BroadcastActivity.this, R.string.send_select_one, Toast.LENGTH_LONG).show();
      doneButton.setEnabled(true);
    } else {
      final boolean shouldLocationBeAdded = ((locationCheckbox != null) && locationCheckbox.isChecked());

      /**
       * Uses the last location known to the passive location provider.
       *
       * If there is none, the user is shown the 'location not found' message and the done button
       * is enabled again.
       */
      Location location = null;
      if (shouldLocationBeAdded) {
         location = ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
         if (location == null) {
           Toast.makeText(BroadcastActivity.this, R.string.location_not_found, Toast.LENGTH_LONG).show();
           doneButton.setEnabled(true);
           // Returning here means nothing is logged or sent, and the user can try again.
           return;
         }
      }

      // prepare flurry
      Map<String, String> flurryParams = new HashMap<>();
      flurryParams.put(FLURRY_PARAM_SELECTED, String.valueOf(recipients.size()));
      flurryParams.put(FLURRY_PARAM_CAPTION, Boolean.toString(caption != null));
      flurryParams.put(FLURRY_PARAM_LOCATION, Boolean.toString(shouldLocationBeAdded));
      logEvent("sent", flurryParams);

      // Example: one recipient, no caption and an unchecked box take the direct path; two
      // recipients, or any caption or location, take the blocking broadcast path.
      if ((recipients.size() > 1) || (caption != null) || (shouldLocationBeAdded)) {
        setBlockingSendingUI();

        // Kept in fields so that saved state, the stored receiver and onResume can tell when the
        // broadcast has been stored.
        returnToNumber = recipients.getReturnToNumber();
        RawLocation rawLocation = (location == null) ? null : new RawLocation(location.getLatitude(), location.getLongitude());
        storeToken = Messaging.broadcastImage(this, uri, caption, rawLocation, recipients.getNumbers());

        ReviewAppService.onMessageSent(this);

      } else {
        String returnToNumber = recipients.getReturnToNumber();
        // Caption and location are passed as null because this branch is only taken when neither
        // is present.
        Messaging.sendImage(this, uri, null, null, returnToNumber);

        ReviewAppService.onMessageSent(this);

        // true tells finish that a single message has just been sent.
        finish(returnToNumber, true);
      }
    }
  }

  /**
   * Hides the header and the list behind the progress bar while a send is in progress.
   */
  private void setBlockingSendingUI() {
    progressBar.setVisibility(View.VISIBLE);
    header.setVisibility(View.GONE);
    listView.setVisibility(View.GONE);
  }

  @Override protected void onDestroy() {
    super.onDestroy();
    // Pairs with the addListener call in onCreate.
    OttStatusChangeEvents.removeListener(listener);
  }

  /**
   * Requests location update to speed up location listener
   */
  private void updateLocationIfNeeded() {
      // Issued the first time the box is checked, so the later passive lookup in sendPhoto is more
      // likely to find a location.
      if (locationCheckbox.isChecked() && !hasLookedUpLocation) {
          LocationRequestUtils.requestSingleIgnoredUpdate(this);
          hasLookedUpLocation = true;
      }
  }
}
