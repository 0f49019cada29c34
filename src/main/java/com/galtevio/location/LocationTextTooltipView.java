/*
 * A tooltip panel with a downward stem that lets the user turn location text on or off for one
 * chat thread. It paints its own background: a rectangle shortened by the stem height, plus a
 * triangle near the right edge. The checkbox shows LocationTextUtils.getSetting for the holder's
 * thread and reports clicks to its listener. A note linking to settings appears when location text
 * is on globally but off here. The holder and listeners are called directly, so they must be set
 * before refreshCheckedState runs or the user taps.
 */
package com.galtevio.location;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galtevio.R;
import com.galtevio.analytics.Event;
import com.galtevio.settings.Settings;
import com.galtevio.utils.AnimationAnimatedListener;
import com.galtevio.utils.FadeInAnimation;
import com.galtevio.utils.ThemeUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LocationTextTooltipView extends RelativeLayout {
	/**
	 * Milliseconds showAnimated waits before its fade-out starts; the fade itself then takes
	 * ANIMATION_FADE_OUT_DURATION.
	 */
	private static final int ANIMATION_DELAY_DURATION = 4000;
	private static final int ANIMATION_FADE_OUT_DURATION = 200;

	/**
	 * Distance in dp from the right edge to the stem tip; init converts it to pixels.
	 */
	private static final float STEM_OFFSET = 78f;

	private final Rect newRect = new Rect();
	private final Rect oldRect = new Rect();
	private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path stemPath = new Path();

	private float stemXOffset;
	private float stemSize;

	private CheckBox checkbox;
	private TextView note;
	private ThreadIdHolder threadIdHolder;
	private SettingsClickedListener settingsClickedListener;
	private CheckboxChangedListener checkboxChangedListener;

	public LocationTextTooltipView(Context context) {
		super(context);
		init();
	}

	public LocationTextTooltipView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public LocationTextTooltipView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public void show() {
		updateTextForMapLanguageExperiment();
		setVisibility(VISIBLE);

		final Animation a = new FadeInAnimation();
		startAnimation(a);
	}

	/**
	 * Fades in, holds for 4000 ms, then fades out over 200 ms. When the fade-out completes, the
	 * view becomes GONE and the listener fires. fillAfter keeps the faded-out state instead of
	 * snapping back to opaque before GONE applies.
	 */
	public void showAnimated(final TooltipGoneListener tooltipGoneListener) {
		updateTextForMapLanguageExperiment();
		setVisibility(View.VISIBLE);

		final Animation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
		fadeOutAnimation.setDuration(ANIMATION_FADE_OUT_DURATION);
		fadeOutAnimation.setStartOffset(ANIMATION_DELAY_DURATION);
		fadeOutAnimation.setAnimationListener(new AnimationAnimatedListener(this, fadeOutAnimation) {
			@Override
			public void onAnimationAnimated() {
				LocationTextTooltipView.this.setVisibility(View.GONE);
				tooltipGoneListener.onTooltipGone();
			}
		});

		final AnimationSet animationSet = new AnimationSet(false);
		animationSet.addAnimation(new FadeInAnimation());
		animationSet.addAnimation(fadeOutAnimation);
		animationSet.setFillAfter(true);

		startAnimation(animationSet);
	}

	public void close() {
		clearAnimation();
		setVisibility(GONE);
	}
	
	public void refreshCheckedState() {
		// Checked only when both the per-thread value and the global location text setting are on.
		checkbox.setChecked(
				LocationTextUtils.getSetting(getContext(), threadIdHolder.getThreadId()));
		updateNoteVisibility();
	}

	public void setThreadIdHolder(ThreadIdHolder threadIdHolder) {
		this.threadIdHolder = threadIdHolder;
	}

	public void setSettingsClickedListener(	SettingsClickedListener settingsClickedListener) {
		this.settingsClickedListener = settingsClickedListener;
	}

	public void setCheckboxChangedListener(CheckboxChangedListener checkboxChangedListener) {
		this.checkboxChangedListener = checkboxChangedListener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.getClipBounds(oldRect);
		newRect.set(oldRect);
		// The rectangle stops stemSize px above the clip bottom, leaving that strip for the stem.
		newRect.bottom -= stemSize;
		canvas.drawRect(newRect, backgroundPaint);

		stemPath.reset();
		// The triangle's base is 2*stemSize wide, centred stemXOffset px from the right edge, and
		// its tip touches the full bottom. With a right edge of 400, stemXOffset 156 and stemSize
		// 10, the base runs from x 234 to 254 and the tip sits at 244.
		stemPath.moveTo(oldRect.right - stemXOffset - stemSize, newRect.bottom);
		stemPath.lineTo(oldRect.right - stemXOffset + stemSize, newRect.bottom);
		stemPath.lineTo(oldRect.right - stemXOffset, oldRect.bottom);
		stemPath.close();
		canvas.drawPath(stemPath, backgroundPaint);

		super.onDraw(canvas);
	}

	@Override
	protected void onFinishInflate() {
		checkbox = (CheckBox) findViewById(R.id.checkbox);
		checkbox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The checkbox has already toggled when onClick runs, so isChecked is the new
				// state.
				final boolean isChecked = checkbox.isChecked();
				checkboxChangedListener.onCheckboxChanged(isChecked);
				Event.logEvent("Location text checkbox clicked", "state",
						String.valueOf(isChecked));
				updateNoteVisibility();
			}
		});

		note = (TextView) findViewById(R.id.note);
		setNoteText(R.string.location_text_off_for_chat_text);
	}

	private void updateTextForMapLanguageExperiment() {
		// Only the experiment's treatment group gets the alternate wording; everyone else keeps
		// the layout text and the default note.
		if (LocationTextUtils.treatmentForMapLanguageExperiment(getContext())) {
			((TextView) findViewById(R.id.textview))
					.setText(R.string.pref_location_text_summary_map_version);
			setNoteText(R.string.location_text_off_for_chat_text_map_version);
		}
	}

	private void updateNoteVisibility() {
		final Context context = getContext();
		final boolean noteVisible = Settings.locationText.getValue(context)
				&& !checkbox.isChecked();
		note.setVisibility(noteVisible ? VISIBLE : GONE);
	}

	/**
	 * The string must contain a bracketed part, such as 'Off for this chat. [Settings]'. The
	 * brackets are removed and the inner text becomes a link that calls settingsClickedListener. A
	 * string with no brackets throws, and the greedy pattern spans from the first '[' to the last
	 * ']'.
	 */
	private void setNoteText(int noteResId) {
		final String text = getResources().getString(noteResId);
		final Pattern p = Pattern.compile("\\[(.*)\\]");
		final Matcher m = p.matcher(text);

		if (!m.find()) {
			throw new IllegalStateException("String doesn't contain the necessary symbols");
		}

		final String outer = m.group();
		final String inner = m.group(1);
		final String displayString = text.replace(outer, inner);
		final SpannableString ss = new SpannableString(displayString);
		final ClickableSpan clickableSpan = new ClickableSpan() {
			@Override
			public void onClick(View view) {
				settingsClickedListener.onSettingsClicked();
			}
		};

		final int displayStringLength = displayString.length();
		// The span covers the last inner.length() characters, so the bracketed part must end the
		// string. For 'Off. Settings' (13 chars) with inner 'Settings' (8), it covers 5 to 13.
		ss.setSpan(clickableSpan, displayStringLength - inner.length(),
				displayStringLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		note.setText(ss);
		note.setMovementMethod(LinkMovementMethod.getInstance());
	}

	private void init() {
		backgroundPaint.setColor(ThemeUtils.getColor(getContext(), R.attr.color_location_text_tooltip_background));
		stemXOffset = STEM_OFFSET * getResources().getDisplayMetrics().density;

		// The stem height is the negated bottom margin, so that dimension is expected to be
		// negative. The panel then extends into the space below it, and the stem fills that strip.
		stemSize = -getResources().getDimension(R.dimen.location_text_tooltip_margin_bottom);

		// ViewGroups skip onDraw by default; without this the background and stem would not be
		// painted.
		setWillNotDraw(false);
	}

	public interface ThreadIdHolder {
		long getThreadId();
	}

	public interface TooltipGoneListener {
		void onTooltipGone();
	}

	public interface SettingsClickedListener {
		public void onSettingsClicked();
	}

	public interface CheckboxChangedListener {
		public void onCheckboxChanged(boolean enabled);
	}
}
