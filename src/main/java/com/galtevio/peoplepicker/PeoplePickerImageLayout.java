/*
 * Shows a photo from a Uri as a header that fades in once a background task has decoded it, and
 * sizes itself by screen orientation. The constructor inflates the layout, sets decode bounds from
 * the screen's sides and starts the load. resize runs on each attach to a window, can be called
 * again later, and reads the bound kept in maxHeight.
 */
package com.galtevio.peoplepicker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.galtevio.R;
import com.galtevio.utils.CancelableAsyncTask;
import com.galtevio.utils.CrashlyticsWrapper;
import com.galtevio.utils.ImageUtils;
import com.galtevio.utils.ThemeUtils;

import java.io.IOException;

@SuppressLint("ViewConstructor")
public class PeoplePickerImageLayout extends FrameLayout {
    private static final float LANDSCAPE_HEIGHT_PERCENT = 0.45f; // 0-1.  Percent of screen height to take up when in landscape
    private final ImageView imageView;
    /**
     * Shorter screen side in pixels, captured once at construction. It is the full height in
     * portrait and the base for the landscape fraction.
     */
    private final int maxHeight;

    public PeoplePickerImageLayout(Context context, Uri uri) {
        super(context);

        LayoutInflater.from(context).inflate(R.layout.people_picker_header_photo, this, true);

        setBackgroundColor(ThemeUtils.getColor(context, R.attr.color_people_picker_image_background));

        imageView = (ImageView) findViewById(R.id.image_view);

        DisplayMetrics m = getResources().getDisplayMetrics();
        // max and min make the bounds independent of the orientation at construction: a 1080x1920
        // screen gives maxWidth 1920 and maxHeight 1080 either way.
        final int maxWidth = Math.max(m.widthPixels, m.heightPixels);
        maxHeight = Math.min(m.widthPixels, m.heightPixels);

        new CancelableAsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                try {
                    return ImageUtils.getOrientedImageResizedToFill(uri, maxWidth, maxHeight, false);
                } catch (IOException e) {
                    CrashlyticsWrapper.logException(e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                // A null bitmap, for instance after a logged IOException, shows a toast instead of
                // leaving the header blank.
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                    Animation animation = new AlphaAnimation(0, 1);
                    // Fill-after keeps the view fully opaque once the 200 ms fade ends.
                    animation.setFillAfter(true);
                    animation.setDuration(200);
                    imageView.startAnimation(animation);
                } else {
                    Toast.makeText(context, R.string.error_loading_photo, Toast.LENGTH_LONG).show();
                }
            }
        }.executeInParallel();
    }

    public void resize() {
        boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        ViewGroup.LayoutParams params = getLayoutParams();
        // Params are null when the view has no parent, and then only the scale type changes. In
        // landscape, a 1080 px shorter side gives 1080 * 0.45 = 486 px.
        if (params != null) {
            params.height = landscape ? (int) (maxHeight * LANDSCAPE_HEIGHT_PERCENT) : maxHeight;
            setLayoutParams(params);
        }

        imageView.setScaleType(landscape ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        resize();
    }
}
