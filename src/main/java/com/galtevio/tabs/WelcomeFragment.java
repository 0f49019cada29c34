/*
 * Runs a swipe-to-dismiss welcome screen whose horizontal drag offset drives the screen's fade,
 * the slide of the message and privacy text, and, through the Listener, the scroll of the tabs
 * behind it. onCreateView picks the start state: an all-done view after a saved auth result,
 * swiping for listed locales, and otherwise waiting on SyncService to choose between swiping and a
 * continue button that launches auth. Touch goes to a GestureDetector only while swiping is
 * enabled. Drags move the offset directly, and flings or releases animate it to 0 or offsetMax.
 * Reaching offsetMax calls onWelcomeFinish. setListener must be called before any scroll,
 * animation or configuration change, since those call the listener without a null check.
 */
package com.galtevio.tabs;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galtevio.CurrentInstall;
import com.galtevio.R;
import com.galtevio.SyncService;
import com.galtevio.auth.OttAuthLauncherActivity;
import com.galtevio.net.UriHelper;
import com.galtevio.utils.ImageUtils;
import com.galtevio.utils.TransitionUtils;
import com.galtevio.utils.ViewTreeObserverUtils;
import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.view.ViewHelper;

import java.util.Arrays;
import java.util.Locale;

public class WelcomeFragment extends Fragment implements View.OnTouchListener {
	private static final String ARROW_TEXT = "->";

	private static final String OTT_AUTH_SHOW_DONE = "ott auth show done";

	/**
	 * Halves the offset passed to the listener and doubles the fade rate: the view is fully
	 * transparent at offsetMax/2, while the tabs scroll by at most offsetMax/2.
	 */
	private static final int OFFSET_RATIO = 2;

	private static final int PRIVACY_PADDING_BOTTOM = 10;

	private static final int REQUEST_CODE_OTT_AUTH_LAUNCHER = 100;

	private static final int RELATIVE_LAYOUT_FALSE = 0;

	public interface Listener {
		void onWelcomeScroll(int width);
		void onWelcomeFinish();
	}
	
	private View welcome;
	private View welcomeLogo;
	private View welcomeMessage;
	private TextView swipe;
	private TextView privacyPolicy;
	private TextView summaryText;
	private View progressBar;
	private View continueView;
	private ViewTreeObserver.OnGlobalLayoutListener welcomeLayoutListener;
	private GestureDetector gestureDetector;
	private int offset = 0;
	private int offsetMax;
	private boolean swipingEnabled = false;
	private boolean ottAuthShowDone = false;
	private Listener listener;
	
	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Activity activity = getActivity();
		welcome = inflater.inflate(R.layout.fragment_welcome, container, false);

		welcomeLogo = welcome.findViewById(R.id.welcome_logo);
		welcomeMessage = welcome.findViewById(R.id.welcome_message);
		summaryText = (TextView)welcomeMessage.findViewById(R.id.welcome_summary);
		summaryText.setVisibility(View.GONE);

		privacyPolicy = (TextView) welcome.findViewById(R.id.welcome_privacy_policy);
		SpannableString spannableString = new SpannableString(getString(R.string.welcome_privacy_policy));
		spannableString.setSpan(new UnderlineSpan(), 0, spannableString.length(), 0);
		privacyPolicy.setText(spannableString);
		privacyPolicy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String privacyPolicyUrl = UriHelper.siteUrl("/privacy");
				
				Intent browserIntent = new Intent(Intent.ACTION_VIEW);
				browserIntent.setData(Uri.parse(privacyPolicyUrl));
				startActivity(browserIntent);
			}
		});

		DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
		// Example: a 1080 px wide screen gives 1080 * 0.67 * 2 = 1447.2, stored as 1447, the
		// offset at which the welcome finishes.
		offsetMax = (int) (displaymetrics.widthPixels * 0.67 * OFFSET_RATIO);
		
		gestureDetector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener(){
			@Override
		    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// A fling counts only when it is more horizontal than vertical. A leftward fling
				// closes toward 0, using the fling speed only when offset is not negative;
				// otherwise it falls back to the default 180 ms and plays the hint bounce. A
				// rightward fling opens toward offsetMax.
				boolean swiped = Math.abs(velocityX) > Math.abs(velocityY);
		        if (swiped){
		        	if (velocityX < 0) {
		        		float velocity = offset >= 0 ? Math.abs(velocityX) : 0;
		        		animate(false, velocity);
		        		if (offset < 0) showSwipeDirectionHint();
		        	} else {
		        		animate(true, Math.abs(velocityX));
		        	}
		        }
		        return swiped;
		    }
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// distanceX is the previous x minus the current x, so a rightward drag gives a
				// negative value and raises offset.
				updateWelcomeViewValues((int)distanceX);
				return true;
			}
			@Override
			public boolean onDown(MotionEvent e) {
				// Claiming the down event keeps the detector receiving the rest of the gesture.
				return true;
			}
		});
		welcome.setOnTouchListener(this);
		
		swipe = (TextView) welcome.findViewById(R.id.welcome_swipe);
        Spannable swipeTextWithArrow = new SpannableString(swipe.getText() + ARROW_TEXT);
        swipeTextWithArrow.setSpan(new ImageSpan(activity, R.drawable.welcome_arrow_aligned, ImageSpan.ALIGN_BASELINE), swipeTextWithArrow.length() - ARROW_TEXT.length(), swipeTextWithArrow.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        swipe.setText(swipeTextWithArrow);

        progressBar = welcome.findViewById(R.id.welcome_progress_bar);
		continueView = welcome.findViewById(R.id.welcome_continue);
		continueView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(OttAuthLauncherActivity.newIntent(activity, "welcome", false, false), REQUEST_CODE_OTT_AUTH_LAUNCHER);
				TransitionUtils.setEnterTransition(activity);
			}
		});	
		
		// Saved state wins, so a recreated fragment returns to the all-done view. A listed locale
		// skips the sync wait. Otherwise the sync outcome decides: success defers to
		// handleSyncFinished, while failure enables swiping.
		if (savedInstanceState!= null && savedInstanceState.getBoolean(OTT_AUTH_SHOW_DONE, false)) {
			showAllDone();
		} else if (isLocaleWhitelisted()) {
			enableSwiping();
		} else {
			if (SyncService.isSyncing()) {
				SyncService.setListener(new SyncService.Listener() {
					@Override
					public void onSyncSuccess() {
						handleSyncFinished();
					}

					@Override
					public void onSyncFailure() {
						enableSwiping();
					}
				});
			} else {
				handleSyncFinished();
			}
		}
		
		welcomeLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
			// The logo height is kept after the first non-zero read, so later passes compare
			// against that value once the logo is hidden.
			private int logoHeight = 0;
			@Override
			public void onGlobalLayout() {
				if (logoHeight == 0) {
					logoHeight = welcomeLogo.getHeight();
				}
				int logoVisibility = welcomeLogo.getVisibility();
				// The logo is hidden when the message fills the container, and shown again only
				// when message plus logo fit strictly inside it, which keeps the two checks from
				// flipping each other on the next pass.
				if (logoVisibility == View.VISIBLE && welcomeMessage.getHeight() >= welcome.getHeight()) {
					welcomeLogo.setVisibility(View.GONE);
				} else if (logoVisibility == View.GONE && welcomeMessage.getHeight() + logoHeight < welcome.getHeight()) {
					welcomeLogo.setVisibility(View.VISIBLE);
				}
			}
		};
		
		alignPrivacyPolicy();
		return welcome;
	}

	private static boolean isLocaleWhitelisted() {
		String currentLocale = Locale.getDefault().toString();
		String[] localeWhitelist = new String[] {"en_AU", "en_CA", "en_GB", "en_IN", "en_PH", "en_US", "ko_KR"};
		// binarySearch only works because the array literal is in ascending order; a new entry
		// must be inserted in sorted position or lookups can miss.
		return Arrays.binarySearch(localeWhitelist, currentLocale) >= 0;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The layout listener is only attached while resumed and is detached in onPause, so it
		// never runs on a paused fragment.
		welcome.getViewTreeObserver().addOnGlobalLayoutListener(welcomeLayoutListener);
	}

	@Override
	public void onPause() {
		super.onPause();
		ViewTreeObserverUtils.removeOnGlobalLayoutListener(welcome.getViewTreeObserver(), welcomeLayoutListener);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(OTT_AUTH_SHOW_DONE, ottAuthShowDone);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Clearing the sync listener stops a sync that ends after the view is gone from calling
		// enableSwiping or handleSyncFinished on this fragment's views.
		SyncService.setListener(null);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result code from the auth launcher switches to the all-done view, including a
		// cancelled one.
		if (REQUEST_CODE_OTT_AUTH_LAUNCHER == requestCode) {
			showAllDone();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Scrolls the tabs back to the start and resets fade and offset, since the layout
		// is redone for the new size.
		listener.onWelcomeScroll(0);
		ViewHelper.setAlpha(welcome, 1);
		offset = 0;
		super.onConfigurationChanged(newConfig);
		alignPrivacyPolicy();
		adjustMargins();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// While swiping is disabled every touch is still consumed, so nothing beneath the welcome
		// view receives it.
		boolean handled = true;
		if (swipingEnabled) {
			handled = gestureDetector.onTouchEvent(event);
			if (event.getAction() == MotionEvent.ACTION_UP && !handled){
				// A release that was not a fling snaps open past a quarter of offsetMax and closes
				// otherwise. Example: with offsetMax 1447 the threshold is 361, so releasing at
				// 400 opens and releasing at 300 closes.
				animate(offset > (offsetMax/4), 0);
        		if (offset < 0) showSwipeDirectionHint();
			}
		}
		return handled;
	}
	
	public void updateWelcomeViewValues(int distanceX) {
		// A leftward drag (positive distanceX) that would make the offset negative is shrunk to
		// its natural log. Example: 20 px becomes (int) 2.99 = 2, and 1 px becomes 0, so dragging
		// past the start barely moves.
		int newOffset = offset - distanceX;
		// Dampen dragging past the start position
		if (newOffset < 0 && distanceX > 0) distanceX = (int) Math.log(distanceX);
		
		offset -= distanceX;
		welcomeMessage.offsetLeftAndRight(-distanceX);
		privacyPolicy.offsetLeftAndRight(-distanceX);
		// Alpha falls linearly and is clamped at 0. Example: offsetMax 1447 and offset 361 give 1
		// - 0.249 * 2 ≈ 0.50.
		ViewHelper.setAlpha(welcome, Math.max(0, 1 - (float)offset/offsetMax * OFFSET_RATIO));
		listener.onWelcomeScroll(offset/OFFSET_RATIO);
	}

	private void animate(boolean open, float velocity){
		int finalX = open ? offsetMax : 0;
		ValueAnimator va = ValueAnimator.ofInt(offset, finalX);
		// Duration is the time needed to cover the remaining distance at the fling speed, capped
		// at 180 ms. Example: 500 px at 5000 px/s gives 100 ms, while 1000 px gives 200 ms, capped
		// to 180.
		int diff = Math.abs(offset - finalX);
		if (velocity > 0)
			va.setDuration((long) Math.min(180, diff * 1000/velocity));
		else
			va.setDuration(180);
		va.setInterpolator(new LinearInterpolator());
		va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			public void onAnimationUpdate(ValueAnimator animation) {
				int value = (Integer) animation.getAnimatedValue();
				// Passing offset - value as the scroll distance makes updateWelcomeViewValues move
				// offset to the animated value, so drags and animation share one update path.
				updateWelcomeViewValues(offset - value);
				// The last frame reaches offsetMax only on an opening animation, so this fires
				// onWelcomeFinish when opening completes.
				if (value >= offsetMax) {
					listener.onWelcomeFinish();
				}
			}
		});
		va.start();
	}

	private void showSwipeDirectionHint() {
		Animation anim = AnimationUtils.loadAnimation(welcome.getContext(), R.animator.welcome_start_text_bounce);
		View swipeView = welcome.findViewById(R.id.welcome_swipe);
		swipeView.startAnimation(anim);
	}

	private void handleSyncFinished() {
		// A stored install with a secret offers the continue button instead of swiping. In that
		// state swipingEnabled stays false until auth returns and showAllDone enables it.
		if (CurrentInstall.hasInstallWithSecret(getActivity())) {
			showContinueButton();
		} else {
			enableSwiping();
		}
	}

	private void enableSwiping() {
		progressBar.setVisibility(View.GONE);
		swipe.setVisibility(View.VISIBLE);
		summaryText.setVisibility(View.VISIBLE);
		swipingEnabled = true;
	}

	private void showContinueButton() {
		progressBar.setVisibility(View.GONE);
		continueView.setVisibility(View.VISIBLE);
		summaryText.setText(R.string.welcome_summary_ott_eligible);
		summaryText.setVisibility(View.VISIBLE);
	}

	private void showAllDone() {
		progressBar.setVisibility(View.GONE);
		continueView.setVisibility(View.GONE);
		privacyPolicy.setVisibility(View.GONE);
		welcomeLogo.setVisibility(View.GONE);
		summaryText.setVisibility(View.GONE);
		welcome.findViewById(R.id.welcome_all_done).setVisibility(View.VISIBLE);
		swipe.setVisibility(View.VISIBLE);
		ottAuthShowDone = true;
		swipingEnabled = true;
	}

	private void alignPrivacyPolicy() {
		int privacyPadding = 0;
		// The entries map in order to ALIGN_BOTTOM, ALIGN_PARENT_BOTTOM, ALIGN_PARENT_LEFT and
		// ALIGN_PARENT_RIGHT. All four are set on every call, and 0 clears a rule, so rotating
		// removes the other orientation's anchors.
		int[] rules = new int[] { RELATIVE_LAYOUT_FALSE, RELATIVE_LAYOUT_FALSE, RELATIVE_LAYOUT_FALSE, RELATIVE_LAYOUT_FALSE};
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// Landscape pins the text to the bottom of the message and to the right edge, with
			// extra vertical padding. Portrait pins it to the parent's bottom-left corner.
			rules[0] = R.id.welcome_message;
			rules[1] = RELATIVE_LAYOUT_FALSE;
			rules[2] = RELATIVE_LAYOUT_FALSE;
			rules[3] = RelativeLayout.TRUE;
			privacyPadding = getResources().getDimensionPixelSize(R.dimen.welcome_vertical_padding);
		} else {
			rules[0] = RELATIVE_LAYOUT_FALSE;
			rules[1] = RelativeLayout.TRUE;
			rules[2] = RelativeLayout.TRUE;
			rules[3] = RELATIVE_LAYOUT_FALSE;
		}

		RelativeLayout.LayoutParams privacyParams = (RelativeLayout.LayoutParams) privacyPolicy.getLayoutParams();
		privacyParams.addRule(RelativeLayout.ALIGN_BOTTOM, rules[0]);
		privacyParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, rules[1]);
		privacyParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, rules[2]);
		privacyParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, rules[3]);
		privacyPolicy.setPadding(0, 0, 0, privacyPadding + ImageUtils.dpToPx(PRIVACY_PADDING_BOTTOM));
		privacyPolicy.setLayoutParams(privacyParams);
	}
	
	private void adjustMargins(){
		int margin = getResources().getDimensionPixelSize(R.dimen.welcome_horizontal_margin);
		ViewGroup.MarginLayoutParams welcomeLayoutParams = (ViewGroup.MarginLayoutParams)welcomeMessage.getLayoutParams();
		// Margins are re-read from resources after a configuration change, which may select a
		// different welcome_horizontal_margin value; requestLayout applies them.
		welcomeLayoutParams.setMargins(margin, 0, margin, 0);
		welcomeMessage.requestLayout();
	}
	
	public void setListener(Listener listener){
		this.listener = listener;
	}
}
