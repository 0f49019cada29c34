/*
 * A frame that shows a preview image, sized from the screen's shorter side, and fades in each new
 * bitmap. Its height and scale type are set after inflation and again on every configuration
 * change, both through resize, which depends on the image view found in onFinishInflate.
 */
package com.galtevio.peoplepicker;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.galtevio.R;

public class PeoplePickerPreviewLayout extends FrameLayout {
	private Bitmap mBitmap;
	private ImageView mImageView;
	private static final float LANDSCAPE_HEIGHT_PERCENT = 0.45f;
	
	public PeoplePickerPreviewLayout(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mImageView = (ImageView) findViewById(R.id.image_view);
		
		int orientation = getResources().getConfiguration().orientation;
		// Must run after findViewById, because resize sets the scale type on the image view.
		resize(orientation);
	}
	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		resize(newConfig.orientation);
	}

	public void setBitmap(final Bitmap bitmap) {
		// Only a different bitmap starts the fade, so setting the same one again does not flash.
		if (mBitmap != bitmap) {
			mBitmap = bitmap;

			// Stops any running fade before starting it again from transparent.
			mImageView.clearAnimation();
			mImageView.setImageBitmap(bitmap);
			
			final Animation animation = new AlphaAnimation(0f, 1f);
			// Keeps the image fully opaque after the animation ends.
			animation.setFillAfter(true);
			animation.setDuration(200);
			mImageView.startAnimation(animation);
		}
	}
	
	private void resize(int orientation) {
		DisplayMetrics dimensions = getResources().getDisplayMetrics();
		int width = dimensions.widthPixels;
		int height = dimensions.heightPixels;
		int smallerDimension = width < height ? width : height;

		int finalHeight = smallerDimension;
		ImageView.ScaleType scaleType = ImageView.ScaleType.FIT_CENTER;
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// Example: a 1920x1080 landscape screen gives 1080 * 0.45 = 486 px, with the image
			// center-cropped to fill the box. In portrait the height equals the full shorter side
			// and the image fits centered.
			finalHeight = (int) (smallerDimension * LANDSCAPE_HEIGHT_PERCENT);
			scaleType = ImageView.ScaleType.CENTER_CROP;
		}
		
		AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, finalHeight);
		setLayoutParams(params);
		mImageView.setScaleType(scaleType);
	}	
}
