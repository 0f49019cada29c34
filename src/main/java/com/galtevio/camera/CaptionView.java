/*
 * Shows a bitmap scaled to fit, with an editable caption laid over it that the user can drag up
 * and down, and can bake that caption into a copy of the bitmap. setDraft loads a Draft (caption
 * text, vertical position as a ratio of free space, and whether the user moved it) together with
 * the bitmap. onMeasure and onLayout then size the view to the fitted image and place the caption
 * through a YTranslator, which uses property animation on newer platforms and view Animations on
 * older ones. Background drags go through a GestureDetector that moves the caption and writes the
 * new ratio back into the draft, while a TextWatcher copies each edit into draft.caption. setDraft
 * must run before the first measure, because measuring, layout and drawing all read the bitmap and
 * the draft.
 */
package com.galtevio.camera;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;

import com.galtevio.R;
import com.galtevio.emoji.EmojiFilter;
import com.galtevio.emoji.EmojiUtils;
import com.galtevio.utils.Keyboard;
import com.galtevio.utils.ThemeUtils;

public class CaptionView extends FrameLayout {
	
	/**
	 * Sentinel for previousRotation, so the first layout never matches a real display rotation and
	 * is never animated.
	 */
	private static final int UNKNOWN_ROTATION = -1;
	
	/**
	 * Maps the bitmap into view coordinates for onDraw; it is rebuilt in onLayout only when the
	 * bounds change.
	 */
	private final Matrix bitmapMatrix = new Matrix();
	private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	/**
	 * Scratch objects reused by measure and layout so those passes allocate nothing.
	 */
	private final Matrix tempMatrix = new Matrix();
	private final RectF tempBitmap = new RectF();
	private final RectF tempView = new RectF(); 
	
	private PreviewEditText caption;
	private BackgroundTouchHandler backgroundTouchListener;
	private GestureDetector backgroundGestures;
	private ViewConfiguration vc;
	private WindowManager wm;
	
	private Bitmap bitmap;
	private Draft draft;
	private int previousRotation = UNKNOWN_ROTATION;
	/**
	 * Full height offered by the parent in the last onMeasure, which can exceed this view's
	 * measured height; onLayout fits the bitmap into this height.
	 */
	private int availableHeight = 0;
	private YTranslator translator;

	public CaptionView(Context context) {
		super(context);
		init();
	}

	public CaptionView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CaptionView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// ViewGroups skip onDraw by default, and the bitmap is drawn only in onDraw.
		setWillNotDraw(false);
		LayoutInflater.from(getContext()).inflate(R.layout.caption_view, this);
		
		caption = (PreviewEditText) findViewById(R.id.caption);
		caption.setFilters(new InputFilter[] { new EmojiFilter() });
		caption.addTextChangedListener(new SaveDraftTextWatcher());
		
		final Interpolator interpolator = new DecelerateInterpolator();
		// The property-animation translator is marked for API 14, so older platforms get the
		// Animation-based one.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			translator = new ICSTranslator(caption, interpolator);
		} else {
			translator = new GingerbreadTranslator(caption, interpolator);
		}
		
		vc = ViewConfiguration.get(getContext());
		backgroundTouchListener = new BackgroundTouchHandler();
		backgroundGestures = new GestureDetector(getContext(), backgroundTouchListener);
		
		// The hint is hidden while editing. On focus loss the hint comes back and the keyboard is
		// hidden.
		caption.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					caption.setHint("");
				} else {
					caption.setHint(R.string.preview_caption_hint);
					Keyboard.hide(caption);
				}
			}
		});
		
		setFocusable(true);
		setFocusableInTouchMode(true);
	}
	
	/** @param draft not null */
	public void setDraft(Draft draft, Bitmap image) {
		// reset also calls resetParent, which casts the parent to StableLayout, so this view must
		// already sit in one. The draft is assigned before setText so the watcher writes into the
		// new draft, not the old one.
		reset();
		this.draft = draft;
		caption.setText(draft.caption);
		this.bitmap = image;
		// A new bitmap can change the fitted size, so both measure and layout must run again.
		requestLayout();
	}
	
	public void reset() {
		draft = null;
		bitmap = null;
		translator.reset();
		resetParent();
	}
	
	public String getCaption() {
		return caption.getText().toString();
	}
	
	/**
	 * With an empty caption the same bitmap instance is returned. Otherwise the original is copied
	 * at full resolution, and the caption band and text are scaled up from view pixels to bitmap
	 * pixels.
	 */
	public Bitmap generateBitmap() {
		Bitmap result;
		if (TextUtils.isEmpty(caption.getText())) {
			result = bitmap;
		} else {
			result =  Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
			final Canvas canvas = new Canvas(result);
			canvas.drawBitmap(bitmap, 0, 0, null);
			
			// View-space bounds of the caption, including its current vertical offset; both draw
			// helpers scale them by bitmap width over caption width.
			final Rect captionBounds = translator.getDrawingRect();
			final int color = ThemeUtils.getColor(getContext(), R.attr.color_camera_tab_caption_background);
			drawCaptionBackground(captionBounds, color, canvas);
			
			// Total top padding keeps the text's vertical position in the bitmap matched to where
			// the EditText draws it.
			drawText(captionBounds, caption.getLayout(), caption.getTotalPaddingTop(), canvas);
		}
		
		return result;
	}
	
	@Override
	public void clearFocus() {
		clearCaptionFocus();
	}
	
	/**
	 * Every event is fed to the detector, even those a child would handle, so a drag that starts
	 * on the caption can still move it. Once the handler has claimed a vertical drag, this returns
	 * true and the caption stops receiving the gesture.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		final boolean result = super.onInterceptTouchEvent(ev);
		
		backgroundGestures.onTouchEvent(ev);
		
		return result || backgroundTouchListener.getShouldIntercept(); 
	}
	
	/**
	 * After interception, or when no child takes the gesture, events arrive here and still reach
	 * the detector. On up or cancel, any running caption animation is stopped.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final boolean superResult = super.onTouchEvent(event);
		final boolean result = backgroundGestures.onTouchEvent(event);
		
		if (isFinished(event)) {
			translator.stopAnimations();
		}
		
		return result || superResult;
	}
	
	@Override
	protected void onAttachedToWindow() {
		// Needed by onLayout to read the display rotation; wm is null while the view is detached.
		super.onAttachedToWindow();
		wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		wm = null;
	}
	
	/**
	 * Example: a 1080x1920 space with a 1000x500 bitmap scales by 1.08 to 1080x540, so this view
	 * measures 1080x540 and availableHeight is 1920. An unspecified spec yields size 0 here and is
	 * rejected.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int width = getDefaultSize(0, widthMeasureSpec);
		final int height = getDefaultSize(0, heightMeasureSpec);
		if (width == 0 || height == 0) {
			throw new IllegalStateException("Cannot use this view with an unspecified (or zero) dimension. Given: width = ["
			                                + View.MeasureSpec.toString(widthMeasureSpec) + "] height = ["
			                                + View.MeasureSpec.toString(heightMeasureSpec) + "]");
		}
		
		tempBitmap.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
		tempView.set(0, 0, width, height);
		tempMatrix.setRectToRect(tempBitmap, tempView, Matrix.ScaleToFit.CENTER);
		// The two-argument mapRect writes the mapped bitmap bounds into tempView, so tempView now
		// holds the fitted size.
		tempMatrix.mapRect(tempView, tempBitmap);
		
		final int resultWidth = Math.min(width, Math.round(tempView.width()));
		final int resultHeight = Math.min(height, Math.round(tempView.height()));
		setMeasuredDimension(resultWidth, resultHeight);
		
		// The caption gets the exact width but at most the fitted height.
		availableHeight = height;
		caption.measure(View.MeasureSpec.makeMeasureSpec(resultWidth, View.MeasureSpec.EXACTLY),
		                View.MeasureSpec.makeMeasureSpec(resultHeight, View.MeasureSpec.AT_MOST));
	}
	
	/**
	 * Places the caption at its saved ratio of free height, or at the middle while the keyboard is
	 * up. It animates only when the display rotation matches the previous layout, so after a
	 * rotation the caption jumps. Example: height 540, caption 100 high, ratio 0.25 gives a top of
	 * 110 and a bottom of min(540, 210) = 210.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		final ViewParent parent = getParent();
		if (!(parent instanceof StableLayout)) {
			throw new IllegalStateException("Caption's parent must be a StableLayout");
		}
		final boolean isKeyboardUp = ((StableLayout) parent).isKeyboardVisible();
		// wm is set only while the view is attached.
		int currentRotation = wm.getDefaultDisplay().getRotation();
		boolean animate = previousRotation == currentRotation;
		previousRotation = currentRotation;
		final int height = bottom - top;
		final int childTop = getCaptionTop(isKeyboardUp ? .5f : draft.topOffsetRatio, height);
		final int childBottom = Math.min(height, caption.getMeasuredHeight() + childTop);
		
		translator.layout(animate, 0, childTop, caption.getMeasuredWidth(), childBottom);
		
		// Fits the bitmap into width by availableHeight, centred, then shifts it up by the top
		// margin so the image starts at y 0. Example: a fitted height of 540 inside 1920 centres
		// at top 690; a translate of -690 puts it at 0.
		if (changed) {
			tempBitmap.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
			tempView.set(0, 0, right - left, availableHeight);
			bitmapMatrix.setRectToRect(tempBitmap, tempView, Matrix.ScaleToFit.CENTER);
			bitmapMatrix.mapRect(tempBitmap);
			bitmapMatrix.postTranslate(0, -tempBitmap.top);
		}
		
		if (isKeyboardUp && !draft.hasBeenMoved) {
			/* If a photo has a draft but the draft was never moved (or rotated) manually
			   then we must update the ytranslate as a percentage */
			tempBitmap.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
			bitmapMatrix.mapRect(tempBitmap);
			// caption.getHeight() is the height just set through translator.layout.
			final int maxTop = (int) (tempBitmap.height() - caption.getHeight());
			if (maxTop == 0) { // Prevent divsion by zero
				draft.topOffsetRatio = 0;
			} else {
				// bounded clamps childTop into [0, maxTop] and returns a float, so the division is
				// fractional. Example: childTop 220 and maxTop 440 give 0.5.
				draft.topOffsetRatio = bounded(0, childTop, maxTop) / maxTop;
			}
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// The bitmap is painted here, and children are drawn after onDraw, so the caption appears
		// on top of the image.
		super.onDraw(canvas);
		canvas.drawBitmap(bitmap, bitmapMatrix, bitmapPaint);
	}

	// helper methods

	private int getCaptionTop(float ratio, int available) {
		// Ratios above 1 are rejected. If the caption is taller than the available space, Math.max
		// clamps the top to 0. Example: available 540, caption 100, ratio 0.5 gives 220.
		if (ratio > 1) {
			throw new IllegalArgumentException("Offset ratio cannot be more than 1.  Given: " + ratio);
		}
		return (int) Math.max(0, (available- caption.getMeasuredHeight()) * ratio);
	}
	
	/**
	 * Clamps desired into [min, max] and returns a float.
	 */
	private float bounded(int min, float desired, int max) {
		return Math.max(min, Math.min(desired, max));
	}
	
	private boolean isFinished(MotionEvent event) {
		final int action = event.getActionMasked();
		return action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP;
	}
	
	/**
	 * Casts without a check, so a parent of another type throws here.
	 */
	private void resetParent() {
		((StableLayout) getParent()).reset();
	}
	
	/**
	 * Focus is cleared first, which restores the hint through the focus listener; the keyboard is
	 * then hidden even when the caption had no focus.
	 */
	private void clearCaptionFocus() {
		caption.clearFocus();
		Keyboard.hide(caption);
	}
	
	/**
	 * The band is scaled by bitmap width over caption width, so it spans the whole bitmap width.
	 * Example: caption 1080 wide from 110 to 210 on a 2000-wide bitmap scales by about 1.852 to
	 * 203.7..388.9; roundOut widens that to 203..389.
	 */
	private void drawCaptionBackground(Rect captionBounds, int color, Canvas canvas) {		
		final RectF background = new RectF(captionBounds);
		Matrix noScaleMatrix = new Matrix();
		float zoomFactor = bitmap.getWidth() / background.width();
		noScaleMatrix.postScale(zoomFactor, zoomFactor);
		noScaleMatrix.mapRect(background);
		
		Rect drawRect = new Rect();
		background.roundOut(drawRect);
		
		Paint bgPaint = new Paint();
		bgPaint.setColor(color);
		canvas.drawRect(drawRect, bgPaint);
	}
	
	/**
	 * The new layout reuses the EditText's paint, width, alignment and spacing, so line breaks
	 * match what was on screen before the whole layout is scaled.
	 */
	private void drawText(Rect caption, Layout textLayout, int topPadding, Canvas canvas) {		
		// lay the caption text out again with its emoji converted
		final Layout endResult = new StaticLayout(EmojiUtils.emojify(textLayout.getText().toString(), EmojiUtils.Size.NORMAL),
		                 textLayout.getPaint(), textLayout.getWidth(), textLayout.getAlignment(), 
		                 textLayout.getSpacingMultiplier(), textLayout.getSpacingAdd(), true);

		Matrix noScaleMatrix = new Matrix();
		// The float cast avoids integer division. Because the translation comes before the scale,
		// the offset is scaled too: top 110 plus padding 10 lands near 222 bitmap pixels at factor
		// 1.852.
		float zoomFactor = bitmap.getWidth() / (float) caption.width();
		noScaleMatrix.postScale(zoomFactor, zoomFactor);
		
		// translate only needs to happen in the y direction so preTranslate for correct text offset
		noScaleMatrix.preTranslate(0, caption.top + topPadding);
	
		// setMatrix replaces the canvas matrix rather than concatenating it; save and restore
		// limit that to this one draw.
		final int saveCount = canvas.save();
		canvas.setMatrix(noScaleMatrix);
		endResult.draw(canvas);
		canvas.restoreToCount(saveCount);
	}
	
	/**
	 * Writes each finished edit into the current draft; edits are dropped while no draft is set,
	 * as after reset.
	 */
	private class SaveDraftTextWatcher implements TextWatcher {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}
		
		@Override
		public void afterTextChanged(Editable s) {
			if (draft != null) {
				draft.caption = s.toString(); 
			}
		}
	}
	
	/**
	 * Parcels the caption, the ratio and the moved flag, in the order CREATOR reads them back; the
	 * flag travels as 1 or 0.
	 */
	public static class Draft implements Parcelable {
		public static Parcelable.Creator<Draft> CREATOR = new Creator<CaptionView.Draft>() {
			@Override
			public Draft createFromParcel(Parcel source) {
				final Draft out = new Draft();
				out.caption = source.readString();
				out.topOffsetRatio = source.readFloat();
				out.hasBeenMoved = source.readInt() == 1;
				return out;
			}

			@Override
			public Draft[] newArray(int size) {
				return new Draft[size];
			}
		};
		
		/**
		 * Fraction of the free vertical space above the caption: 0 puts it at the top and 1 at the
		 * bottom. getCaptionTop rejects values above 1.
		 */
		private float topOffsetRatio = 0f;
		private String caption = null;
		/**
		 * Set by a drag. While it is false and the keyboard is up, onLayout overwrites the ratio
		 * from the centred position.
		 */
		private boolean hasBeenMoved = false;
		
		@Override
		public int describeContents() {
			return 0;
		}
		
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(caption);
			dest.writeFloat(topOffsetRatio);
			dest.writeInt(hasBeenMoved ? 1 : 0);
		}
	}
	
	/**
	 * Hides how the caption's vertical position is applied. getOffset reports the top the caption
	 * is currently drawn at in CaptionView coordinates, and layout receives the target box.
	 */
	private interface YTranslator {
		int getOffset();
		void setOffset(int offset);
		Rect getDrawingRect();
		void stopAnimations();
		void layout(boolean animate, int ld, int t, int r, int b);
		void reset();
	}
	
	/**
	 * Lays the caption out at y 0 with its final height and carries its position in translationY,
	 * so moving it changes only the translation.
	 */
	@TargetApi(14)
	private static class ICSTranslator implements YTranslator {

		private final Interpolator interpolator;
		private final View view;
		
		public ICSTranslator(View view, Interpolator interpolator) {
			this.view = view;
			this.interpolator = interpolator;
		}
		
		@Override
		public int getOffset() {
			return (int) view.getTranslationY();
		}

		@Override
		public void setOffset(int offset) {
			view.setTranslationY(offset);
		}

		@Override
		public Rect getDrawingRect() {
			final Rect result = new Rect();
			view.getDrawingRect(result);
			result.offset(0, getOffset());
			return result;
		}

		@Override
		public void stopAnimations() {
			view.animate().cancel();
		}
		
		/**
		 * Animates only when the new top differs from the current translation by more than one
		 * pixel; otherwise it sets the translation directly.
		 */
		@Override
		public void layout(boolean animate, int left, int top, int right, int bottom) {
			final int previousPosition = getOffset();
			view.layout(left, 0, right, bottom - top);
			if (animate && Math.abs(previousPosition - top) > 1) {
				view.animate()
					.translationY(top)
					.setInterpolator(interpolator);
			} else {
				view.setTranslationY(top);
			}
		}

		@Override
		public void reset() {
			view.setTranslationY(0);
		}

		
	}
	
	/**
	 * Lays the caption out at its real top and expresses other offsets as Animations on the view.
	 * Drags use a zero-duration animation with fillAfter, which holds the offset without a new
	 * layout.
	 */
	private static class GingerbreadTranslator implements YTranslator {

		private static final int ANIMATION_MS = 300;
		private TranslateYAnimation anim;
		private final Interpolator interpolator;
		private final View view;
		/**
		 * After reset, offsets read as 0 until the next layout clears this flag.
		 */
		private boolean needsReset = false;
		
		public GingerbreadTranslator(View view, Interpolator interpolator) {
			this.view = view;
			this.interpolator = interpolator;
		}
		
		@Override
		public int getOffset() {
			// Adds the animation's current y value, if any, to the laid-out top.
			final int offset;
			if (needsReset) {
				offset = 0;
			} else {
				float viewTop = view.getTop();
				offset = (int) ((anim == null ? 0 : anim.getCurrentYTransformation()) + viewTop);
			}
			return offset;
		}
		
		public int getLayoutOffset() {
			return needsReset ? 0 : view.getTop();
		}

		/**
		 * Cancels any running animation. If the target equals the laid-out top, the animation is
		 * cleared so the view draws at its real position.
		 */
		@Override
		public void setOffset(int offset) {
			if (anim != null) {
				anim.cancel();
			}
			final int actual = getLayoutOffset();
			if (offset != actual) {
				anim = new TranslateYAnimation(offset - actual, offset - actual);
				anim.setDuration(0);
				anim.setFillAfter(true);
				view.startAnimation(anim);
			} else if (anim != null) {
				anim = null;
				view.clearAnimation();
			}
		}

		@Override
		public Rect getDrawingRect() {
			final Rect result = new Rect();
			view.getDrawingRect(result);
			result.offset(0, getOffset());
			return result;
		}

		/**
		 * The layout request makes CaptionView's onLayout place the caption again from the draft
		 * ratio.
		 */
		@Override
		public void stopAnimations() {
			if (anim != null) {
				view.clearAnimation();
				anim.cancel();
				view.requestLayout();
			}
		}
		
		/**
		 * The visible offset is captured before the old animation is cleared, so the new animation
		 * starts from where the caption was shown; moves of one pixel or less are not animated.
		 */
		@Override
		public void layout(boolean animate, int left, int top, int right, int bottom) {
			final int animateFrom = getOffset(); 
			if (anim != null) {
				view.clearAnimation();
				anim.cancel();
				anim = null;
			}
			view.layout(left, top, right, bottom);
			if (animate && Math.abs(animateFrom - view.getTop()) > 1) {
				anim = new TranslateYAnimation(animateFrom - view.getTop(), 0);
				anim.setDuration(ANIMATION_MS);
				anim.setInterpolator(interpolator);
				view.startAnimation(anim);
			}
			needsReset = false;
		}

		@Override
		public void reset() {
			stopAnimations();
			anim = null;
			needsReset = true;
		}
	}

	/**
	 * On the first vertical drag that is not also a horizontal paging move, it asks ancestors not
	 * to intercept and makes CaptionView intercept the gesture itself.
	 */
	private class BackgroundTouchHandler extends GestureDetector.SimpleOnGestureListener {
		
		private final Rect captionRect = new Rect();
		private boolean hasPreventedInterception = false;

		/**
		 * -1 means no previous point in this gesture; onDown resets it.
		 */
		private float lastY = -1;
		
		public boolean getShouldIntercept() {
			return hasPreventedInterception;
		}
		
		/**
		 * Compares the tap's raw coordinates with the caption's global visible rect; a tap outside
		 * the caption clears its focus.
		 */
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			caption.getGlobalVisibleRect(captionRect);
			if (!captionRect.contains((int) e.getRawX(), (int) e.getRawY())) {
				clearCaptionFocus();
			}
			return true;
		}
		
		/**
		 * Moves by the change in raw y since the previous event. Example: offset 100 and a
		 * 30-pixel downward move give 130; with a view 540 high and a caption 100 high, the bottom
		 * limit is 440 and the ratio is about 0.295.
		 */
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			if (!hasPreventedInterception && hasScrolledVertically(e1, e2) && !hasPagedHorizontally(e1, e2)) {
				getParent().requestDisallowInterceptTouchEvent(true);
				hasPreventedInterception = true;
			}
			
			if (lastY == -1) {
				lastY = e1.getRawY();
			}
			final float diff = e2.getRawY() - lastY;
			lastY = e2.getRawY();
			final int captionHeight = caption.getHeight();
			final int bottom = getMeasuredHeight() - captionHeight;
			final float topOffset = bounded(0, translator.getOffset() + diff, bottom);
			draft.topOffsetRatio = bottom == 0 ? 0 : topOffset / bottom;
			draft.hasBeenMoved = true;
			translator.setOffset((int) topOffset);
			clearCaptionFocus();
			return true;
		}
		
		/**
		 * Resets the per-gesture state. Returning true makes the touch result true, so this view
		 * keeps receiving the gesture when no child takes it.
		 */
		@Override
		public boolean onDown(MotionEvent e) {
			hasPreventedInterception = false;
			lastY = -1;
			translator.stopAnimations();
			return true;
		}

		/**
		 * Horizontal movement is tested against the paging slop, vertical movement against the
		 * ordinary touch slop.
		 */
		private boolean hasPagedHorizontally(MotionEvent e1, MotionEvent e2) {
			return Math.abs(e1.getRawX() - e2.getRawX()) >= vc.getScaledPagingTouchSlop();
		}

		private boolean hasScrolledVertically(MotionEvent e1, MotionEvent e2) {
			return Math.abs(e1.getRawY() - e2.getRawY()) >= vc.getScaledTouchSlop();
		}
		
	}
	
	
}
