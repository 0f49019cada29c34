/*
 * Full-screen activity that asks the user to confirm sending one image to a set of addresses.
 * newIntent puts the image Uri as data and the addresses as an extra. onCreate shows the image as
 * a non-selectable list header above a separator and one entry for the addresses. Tapping that
 * entry sends the image, returns RESULT_OK with the thread id and a placeholder flag, and
 * finishes. A status listener, registered in onCreate and removed in onDestroy, clears the address
 * layout cache and redraws the list; onPause clears the same cache.
 */
package com.galtevio.photoconfirmation;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.galtevio.BaseFragmentActivity;
import com.galtevio.R;
import com.galtevio.contacts.Addresses;
import com.galtevio.invite.Invite;
import com.galtevio.mmssms.MMSSMSUtils;
import com.galtevio.mmssms.Messaging;
import com.galtevio.notifications.ReviewAppService;
import com.galtevio.ott.OttStatusChangeEvents;
import com.galtevio.peoplepicker.PeoplePickerAddressesLayout;
import com.galtevio.peoplepicker.PeoplePickerImageLayout;
import com.galtevio.peoplepicker.entries.PeoplePickerEntry;
import com.galtevio.peoplepicker.entries.PeoplePickerEntrySendableAddresses;
import com.galtevio.peoplepicker.entries.PeoplePickerEntrySeparator;
import com.galtevio.utils.MultiTypeBaseAdapter;
import com.galtevio.utils.TransitionUtils;

import java.util.ArrayList;
import java.util.List;

public class ConfirmPhotoActivity extends BaseFragmentActivity {

	/**
	 * The extra keys are prefixed with the package name to keep them distinct from other intent
	 * extras.
	 */
	private static final String PREFIX = ConfirmPhotoActivity.class.getPackage().getName();

	public static final String EXTRA_THREAD_ID = PREFIX + ".thread_id";
	public static final String EXTRA_SHOW_PLACEHOLDER = PREFIX + ".show_placeholder";
	/**
	 * This key is private, so only newIntent can supply the addresses.
	 */
	private static final String EXTRA_PHONE_NUMBERS = PREFIX + ".phone_numbers";

	private final List<PeoplePickerEntry> entries = new ArrayList<PeoplePickerEntry>();

	private MultiTypeBaseAdapter adapter;

	private PeoplePickerImageLayout imageLayout;

	public static Intent newIntent(Context context, Uri uri, String[] addresses) {
		Intent intent = new Intent(context, ConfirmPhotoActivity.class);

		intent.setData(uri);
		intent.putExtra(EXTRA_PHONE_NUMBERS, addresses);

		return intent;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestWindowFeature must run before setContentView, so this order has to stay.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.activity_people_picker);

		final Uri imageUri = getIntent().getData();
		imageLayout = new PeoplePickerImageLayout(this, imageUri);

		// The separator goes first, so adapter position 0 is the separator and position 1 is the
		// addresses entry; the header is not counted in these positions.
		entries.add(new PeoplePickerEntrySeparator(this));

		// set title
		((TextView) findViewById(R.id.title)).setText(getString(R.string.send_photo_title));

		// setup back button
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		// populate list
		final String[] addresses = getIntent().getStringArrayExtra(EXTRA_PHONE_NUMBERS);
		Addresses contacts = new Addresses(addresses);
		entries.add(new PeoplePickerEntrySendableAddresses(this, contacts));
		
		Invite.getDiskStatus(this, contacts.getAddresses());

		// The two entry classes passed here are the only kinds stored in entries.
		adapter = new MultiTypeBaseAdapter(PeoplePickerEntrySeparator.class, PeoplePickerEntrySendableAddresses.class) {
			@Override
			public View getView(int position, View view, ViewGroup parent) {
				// Each entry builds or reuses its own row view.
				return entries.get(position).getView(view);
			}
			@Override
			public Object getItem(int position) {
				return entries.get(position);
			}
			@Override
			public int getCount() {
				return entries.size();
			}
			@Override
			public boolean isEnabled(int position) {
				// Only the addresses entry is clickable, so any item click means "send".
				return getItem(position) instanceof PeoplePickerEntrySendableAddresses;
			}
		};

		ListView listView = (ListView) findViewById(R.id.list_view);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// The position is ignored because the single enabled row always sends to every
			// address.
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// send the photo
				sendPhoto(imageUri, addresses);
				ReviewAppService.onMessageSent(ConfirmPhotoActivity.this);
			}
		});
		// The header is added before setAdapter, as older ListView versions require, and is marked
		// not selectable so it never triggers a send.
		listView.addHeaderView(imageLayout, null, false);
		listView.setAdapter(adapter);

		// hide the "Done" button
		findViewById(R.id.done).setVisibility(View.GONE);
		// hide the progress bar
		findViewById(R.id.progress_bar).setVisibility(View.GONE);

		// The listener field is initialised at construction, before onCreate runs, so it is
		// non-null here even though it is declared below.
		OttStatusChangeEvents.addListener(listener);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Redraws rows on return so they reflect any state that changed while the activity was
		// paused.
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The shared address layout cache is cleared whenever the activity leaves the foreground.
		PeoplePickerAddressesLayout.resetCache();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		TransitionUtils.setExitTransition(this);
	}

	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
		// The header image is resized to fit the new configuration.
		imageLayout.resize();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		OttStatusChangeEvents.removeListener(listener);
	}

	private void sendPhoto(Uri imageUri, String[] addresses) {
		// More than one address sends a group MMS, and exactly one uses sendImage with
		// addresses[0]; an empty array would throw here.
		if(addresses.length > 1) Messaging.sendMmsImage(this, imageUri, null, addresses);
		else Messaging.sendImage(this, imageUri, null, null, addresses[0]);

		// tell the chat view to show a placeholder
		Intent intent = new Intent();
		// The thread id for this address set tells the caller which conversation should show the
		// placeholder.
		intent.putExtra(EXTRA_THREAD_ID, MMSSMSUtils.getOrCreateThreadId(addresses));
		intent.putExtra(EXTRA_SHOW_PLACEHOLDER, true);

		setResult(RESULT_OK, intent);
		finish();
		// The transition is applied after finish so that it animates this exit.
		TransitionUtils.setEnterTransition(this);
	}

	private final OttStatusChangeEvents.Listener listener = new OttStatusChangeEvents.Listener() {
		@Override
		public void onStatusChanged() {
			PeoplePickerAddressesLayout.resetCache();
			// Any status change clears the cache before redrawing, so rows are rebuilt rather than
			// reused.
			adapter.notifyDataSetChanged();
		}
	};

}
