/*
 * Splits its area between two children. The first is measured as a square whose side is the
 * shorter dimension, and the second gets exactly the space left over. When width is at most height
 * the square sits at the top with the second child below; otherwise the square is at the left with
 * the second to its right.
 */
package com.galtevio.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/** 
 * A layout that aligns the hero (square) view top or left, depending on device orientation.
 * The overflow view receives left over space after measuring the hero view.
 */
public class HeroAndOverflowLayout extends ViewGroup {

	private View hero;
	private View overflow;
	
	public HeroAndOverflowLayout(Context context) {
		super(context);
	}
	
	public HeroAndOverflowLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public HeroAndOverflowLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Children are read once inflation finishes; their order in the layout decides which one
	 * becomes the square.
	 */
	@Override
	protected void onFinishInflate() {
		if (getChildCount() != 2) {
			throw new IllegalStateException("Must have exactly two child views");
		}
		hero = getChildAt(0);
		overflow = getChildAt(1);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int width = getDefaultSize(0, widthMeasureSpec);
		final int height = getDefaultSize(0, heightMeasureSpec);
		setMeasuredDimension(width, height);
		
		// Example: 1080x1920 gives a 1080 square with a 1080x840 child below, and 1920x1080 gives
		// a 1080 square with an 840x1080 child to its right.
		final int min = Math.min(width, height);
		final int minSpec = MeasureSpec.makeMeasureSpec(min, MeasureSpec.EXACTLY);
		hero.measure(minSpec, minSpec);
		if (isPortrait(width, height)) {
			overflow.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), 
							 MeasureSpec.makeMeasureSpec(height - min, MeasureSpec.EXACTLY));
		} else {
			overflow.measure(MeasureSpec.makeMeasureSpec(width - min, MeasureSpec.EXACTLY), 
					 		 MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (isPortrait(r - l, b - t)) {
			hero.layout(0, 0, hero.getMeasuredWidth(), hero.getMeasuredHeight());
			overflow.layout(0, hero.getBottom(), overflow.getMeasuredWidth(), hero.getBottom() + overflow.getMeasuredHeight());
		} else {
			hero.layout(0, 0, hero.getMeasuredWidth(), hero.getMeasuredHeight());
			overflow.layout(hero.getRight(), 0, hero.getRight() + overflow.getMeasuredWidth(), overflow.getMeasuredHeight());
		}
	}
	
	/**
	 * A square area counts as portrait.
	 */
	private boolean isPortrait(int width, int height) {
		return width <= height;
	}

}
