/*
 * Shows one image in a zoomable TouchImageView, decoding it off the main thread from a Uri kept in
 * the fragment arguments. newInstance stores the Uri; onCreateView reads it back and starts a
 * background decode capped at MAX_PIXELS. On success the decode shows the bitmap, keeps it for
 * getBitmap and tells the host activity. Clicks and scale changes on the image go to the same
 * host, which must implement Listener.
 */
package com.galtevio.gallery;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galtevio.R;
import com.galtevio.utils.CancelableAsyncTask;
import com.galtevio.utils.ImageUtils;

import java.io.IOException;

public class ImageFragment extends Fragment {
    /**
     * Callbacks for the host activity; onPagingEnabledChanged gets true only while the scale is
     * below SCALE_ZOOMED_OUT.
     */
    public interface Listener {
        void onImageClicked();

        void onBitmapLoaded();

        void onPagingEnabledChanged(boolean isPagingEnabled);
    }

    private static final String EXTRA_IMAGE_URI = "uri";
    /**
     * Leaves a small margin above 1: a scale of 1.02 reports paging enabled, while 1.05 or more
     * reports it disabled.
     */
    private static final float SCALE_ZOOMED_OUT = 1.05f;
    /**
     * Pixel budget for the decoded bitmap, 1,440,000 pixels.
     */
    private static final int MAX_PIXELS = 1200 * 1200;

    /**
     * Null until the background decode succeeds, and stays null if the decode returned null.
     */
    private Bitmap bitmap;

    /**
     * The Uri goes in the arguments Bundle so the framework can supply it again when it re-creates
     * the fragment.
     */
    public static ImageFragment newInstance(Uri imageUri) {
        final Bundle args = new Bundle();
        args.putParcelable(EXTRA_IMAGE_URI, imageUri);

        final ImageFragment fragment = new ImageFragment();
        fragment.setArguments(args);

        return fragment;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_image, null);
        final TouchImageView imageView = (TouchImageView) view.findViewById(R.id.image);

        final Uri imageUri = getArguments().getParcelable(EXTRA_IMAGE_URI);

        new CancelableAsyncTask<Void, Void, Bitmap>() {
            @Override protected Bitmap doInBackground(final Void... params) {
                try {
                    return ImageUtils.getOrientedImageResizedToMaxPixels(imageUri, MAX_PIXELS);
                } catch (IOException e) {
                    // A failed read yields null, which onPostExecute ignores, leaving the view
                    // empty and bitmap null.
                    return null;
                }
            }

            @Override protected void onPostExecute(final Bitmap result) {
                if (result != null) {
                    imageView.setImageBitmap(result);
                    ImageFragment.this.bitmap = result;

                    // Looked up again here because the decode may finish after the fragment is
                    // detached, when getActivity returns null and the callback is skipped.
                    final Listener listener = (Listener) getActivity();
                    if (listener != null) {
                        listener.onBitmapLoaded();
                    }
                }
            }
        }.executeInParallel();

        // Captured once at view creation; the host activity must implement Listener or this cast
        // throws ClassCastException.
        final Listener listener = (Listener) getActivity();
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                listener.onImageClicked();
            }
        });
        imageView.setOnScaleChangedListener(new TouchImageView.OnScaleChangedListener() {
            @Override public void onScaleChanged(final float scale) {
                // Reports paging as enabled only below SCALE_ZOOMED_OUT, so the host can stop
                // paging while the image is zoomed in.
                listener.onPagingEnabledChanged(scale < SCALE_ZOOMED_OUT);
            }
        });

        return view;
    }
}
