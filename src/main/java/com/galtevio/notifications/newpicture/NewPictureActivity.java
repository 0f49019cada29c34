/*
 * Handles taps on the new-picture notification: each intent action maps to an Action that builds
 * the outgoing intent and supplies a title and an analytics event. newIntent builds the
 * notification's target intent, wrapped in a DispatchActivity task intent for the picker or the
 * send action. onCreate either acts on the intent's photo at once and finishes, or shows a
 * thumbnail grid whose clicks act on the chosen photo. onResume and onPause start and cancel the
 * grid's loading.
 */
package com.galtevio.notifications.newpicture;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galtevio.BaseFragmentActivity;
import com.galtevio.DispatchActivity;
import com.galtevio.MainActivity;
import com.galtevio.R;
import com.galtevio.analytics.Event;
import com.galtevio.photogallery.AutoSizingGridLayoutManager;
import com.galtevio.photogallery.PhotoAdapter;
import com.galtevio.photogallery.PhotoThumbnailLoader;
import com.galtevio.photogallery.SquareThumbnailView;
import com.galtevio.share.SharePhotoActivity;
import com.galtevio.utils.AsyncDataProvider;
import com.galtevio.utils.BitmapLruCache;
import com.galtevio.utils.Language;
import com.galtevio.utils.TransitionUtils;

import java.util.HashMap;
import java.util.Map;

public class NewPictureActivity extends BaseFragmentActivity {

	private static final String JPEG_CONTENT_TYPE = "image/jpeg";

	// Intent actions
	static final String ACTION_CLICK_SEND = NewPictureActivity.class.getName() + ".click_send";
	static final String ACTION_CLICK_SHARE = NewPictureActivity.class.getName() + ".click_share";
	static final String ACTION_CLICK_VIEW = NewPictureActivity.class.getName() + ".click_view";

	// Intent extras
	static final String EXTRA_USE_PICKER = NewPictureActivity.class.getName() + ".use_picker";

	/**
	 * onCreate and takeAction look up the received action here, so they assume it is one of these
	 * three keys; any other action gets null from get.
	 */
	private static final Map<String,Action> actions = new HashMap<>(3);
	static {
		actions.put(ACTION_CLICK_SEND, new Action(R.string.new_picture_activity_title_send, "New picture click send") {
			@Override
			Intent getIntent(Context context, Uri data) {
				Intent intent = new Intent(context, SharePhotoActivity.class);
				intent.putExtra(Intent.EXTRA_STREAM, data);
				intent.setType(JPEG_CONTENT_TYPE);
				return intent;
			}
		});
		actions.put(ACTION_CLICK_SHARE, new Action(R.string.new_picture_activity_title_share, "New picture click share") {
			@Override
			Intent getIntent(Context context, Uri data) {
				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType(JPEG_CONTENT_TYPE);
				share.putExtra(Intent.EXTRA_STREAM, data);
				// The chooser makes the user pick the receiving app each time, and the new-task
				// flag goes on the chooser intent, since that is what startActivity receives.
				Intent intent = Intent.createChooser(share, context.getString(R.string.share_image_chooser_title));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				return intent;
			}
		});
		actions.put(ACTION_CLICK_VIEW, new Action(R.string.new_picture_activity_title_view, "New picture click view") {
			@Override
			Intent getIntent(Context context, Uri data) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(data);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				return intent;
			}
		});
	}

	static Intent newIntent(Context context, String action, Uri photoUri, boolean usePicker) {

		Intent intent = new Intent(context, NewPictureActivity.class);
		intent.setAction(action);
		intent.setData(photoUri);
		intent.putExtra(EXTRA_USE_PICKER, usePicker);

		// Here the intent is attached to a DispatchActivity task intent for the active thread id
		// via setAdditionalActivities, and the caller gets that wrapper instead.
		if (usePicker || ACTION_CLICK_SEND.equals(action)) {

			Intent dispatch = DispatchActivity.newTaskIntent(context, MainActivity.getActiveThreadId());
			DispatchActivity.setAdditionalActivities(dispatch, intent);

			return dispatch;
		}

		// Need the flag here since we aren't wrapping in DispatchActivity
		if (ACTION_CLICK_VIEW.equals(action)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}

		return intent;
	}

	private PhotoAdapter<SquareThumbnailView> adapter;
	private AutoSizingGridLayoutManager manager;
	private RecyclerView photos;
	private AsyncDataProvider<Integer, Bitmap> provider;
	private ProgressBar spinner;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		String action = intent.getAction();
		Action spec = actions.get(action);
		Event.logEvent(spec.event);

		// Clear up any notifications that are showing
		NewPictureService.clearNotification(this);

		boolean usePicker = intent.getBooleanExtra(EXTRA_USE_PICKER, false);

		// The grid appears only when the picker was requested and the language is English. Calling
		// finish inside onCreate skips onResume and onPause, which would otherwise touch the
		// adapter and provider that stay null on this path.
		if (!usePicker || !Language.isEnglish()) {

			takeAction(action, intent.getData());
			this.finish();
			return;
		}

		setContentView(R.layout.activity_new_picture);

		spinner = (ProgressBar) findViewById(R.id.progress_bar);
		photos = (RecyclerView) findViewById(R.id.photos);

		// Thumbnails keyed by Integer load asynchronously into a bitmap cache; onPause cancels all
		// pending loads.
		provider = new AsyncDataProvider<>(new PhotoThumbnailLoader(getContentResolver()), new BitmapLruCache<Integer>(0.125));

		adapter = new PhotoAdapter<SquareThumbnailView>(provider) {
			@Override
			protected void onItemClick(Uri uri) {
				Event.logEvent("New picture click gallery cell");
				// This reuses the activity's launch action, so a picked photo gets the same send,
				// share or view handling as the notification button that opened the picker.
				NewPictureActivity.this.takeAction(getIntent().getAction(), uri);
			}

			@Override
			protected SquareThumbnailView createView(ViewGroup parent) {
				return new SquareThumbnailView(parent.getContext());
			}
		};

		// While the adapter has 0 items, the spinner shows and the grid is hidden; any item count
		// above 0 reverses this.
		adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
			@Override
			public void onChanged() {
				boolean empty = adapter.getItemCount() == 0;

				photos.setVisibility(empty ? View.GONE : View.VISIBLE);
				spinner.setVisibility(empty ? View.VISIBLE : View.GONE);
			}
		});

		manager = new AutoSizingGridLayoutManager(this, R.dimen.camera_tab_max_gallery_column);
		photos.setLayoutManager(manager);
		photos.setAdapter(adapter);
		photos.setHasFixedSize(true);

		TextView title = (TextView) findViewById(R.id.title);
		title.setText(getString(spec.resId));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The photo list reloads each time the activity comes to the foreground.
		adapter.refreshData(getContentResolver());
	}

	@Override
	protected void onPause() {
		super.onPause();
		adapter.cancelRefresh();
		provider.cancelAllTasks();
	}

	private void takeAction(String action, Uri uri) {

		Intent intent = actions.get(action).getIntent(this, uri);
		startActivity(intent);

		// Only send, which opens SharePhotoActivity, gets the enter transition after
		// startActivity.
		if (ACTION_CLICK_SEND.equals(action)) {
			TransitionUtils.setEnterTransition(this);
		}
	}

	// --------------------------------------------------------------------------------
	// Inner classes
	// --------------------------------------------------------------------------------

	private abstract static class Action {

		final int resId;
		final String event;

		Action(int resId, String event) {
			this.resId = resId;
			this.event = event;
		}

		/**
		 * Builds the intent to start for a photo URI; resId is the picker title and event is the
		 * name logged in onCreate.
		 */
		abstract Intent getIntent(Context context, Uri data);
	}
}
