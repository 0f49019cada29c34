/*
 * Shows a full-screen, swipeable pager of the photos passed in the launching intent, with a small
 * map below marking where the current photo was taken. Callers build the intent with newIntent.
 * onCreate reads the photo list and start index back, then wires up the pager, page indicators,
 * save and share buttons, and the map. Every page change, bitmap load, back press or map or
 * thumbnail tap funnels into updateViewState, which recomputes indicator selection, map size and
 * which controls show. The mapFullscreen flag is the shared state that switches between the normal
 * layout and a full-height map with a thumbnail. Sharing copies the current image on a background
 * task into the external cache and hands the result to a system chooser.
 */
package com.galtevio.gallery;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.MarkerOptions;
import com.galtevio.BaseFragmentActivity;
import com.galtevio.R;
import com.galtevio.location.MapUtils;
import com.galtevio.location.RawLocation;
import com.galtevio.utils.CancelableAsyncTask;
import com.galtevio.utils.CrashlyticsWrapper;
import com.galtevio.utils.IOUtils;
import com.galtevio.utils.SaveMediaUriService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The activity is also the listener for each ImageFragment page, so taps, paging changes and
 * bitmap loads inside a page reach it.
 */
public class GalleryActivity extends BaseFragmentActivity implements ImageFragment.Listener {

    /**
     * Both extra keys are prefixed with the class name so they cannot clash with other extras in
     * the same intent.
     */
    private static final String EXTRA_INITIAL_IMAGE_INDEX = GalleryActivity.class.getName() + ".initial_image_index";
    private static final String EXTRA_PHOTOS = GalleryActivity.class.getName() + ".photos";

    /**
     * Holds a {@link Uri} and a {@link com.galtevio.location.RawLocation}
     * for the {@link GalleryActivity}
     */
    public static class Photo implements Parcelable {

        final Uri uri;
        /**
         * The location may be null; updateViewState then hides the map for that photo.
         */
        final RawLocation location;

        public Photo(Uri uri, RawLocation location) {
            this.uri = uri;
            this.location = location;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The order written here must match the order read in createFromParcel: uri first,
            // then location.
            dest.writeParcelable(uri, flags);
            dest.writeParcelable(location, flags);
        }

        public static final Creator<Photo> CREATOR = new Creator<Photo>() {
            @Override
            public Photo createFromParcel(Parcel in) {
                final Uri uri = in.readParcelable(Uri.class.getClassLoader());
                final RawLocation location = in.readParcelable(RawLocation.class.getClassLoader());
                return new Photo(uri, location);
            }

            @Override
            public Photo[] newArray(int size) {
                return new Photo[size];
            }
        };

    }


    /**
     * This stays empty when there is only one photo, since onCreate adds indicators only for two
     * or more.
     */
    private List<ImageView> pageIndicators = new ArrayList<ImageView>();
    private ImageViewPager viewPager;
    private LinearLayout indicatorLayout;
    private GalleryMapView mapView;
    private GoogleMap map;
    private MarkerOptions marker;
    private View saveView;
    private ImageView shareView;
    private ImageView thumbnailView;
    /**
     * Entries are keyed by pager position and filled in getItem. Weak references let fragments
     * discarded by the state adapter be collected, so a lookup may yield null, and then no
     * thumbnail is shown.
     */
    private Map<Integer, WeakReference<ImageFragment>> imageFragments = new HashMap<Integer, WeakReference<ImageFragment>>();
    private List<Photo> photos;
    /**
     * True while the map fills the screen. The map's first touch sets it; a thumbnail tap or back
     * clears it.
     */
    private boolean mapFullscreen = false;
    /**
     * The running share copy is kept so that a new share or onPause can cancel it; it is null when
     * none is pending.
     */
    private CancelableAsyncTask<Void, Void, File> task;

    /**
     * imageIndex is the page to open on; a negative value leaves the pager on its default page
     * (see the end of onCreate).
     */
    public static Intent newIntent(Context context, int imageIndex, ArrayList<Photo> photos) {
        Intent intent = new Intent(context, GalleryActivity.class);
        intent.putExtra(EXTRA_INITIAL_IMAGE_INDEX, imageIndex);
        intent.putParcelableArrayListExtra(EXTRA_PHOTOS, photos);

        return intent;
    }

    @Override
    public void onBackPressed() {
        // Back first leaves the full-screen map and only finishes the activity when the normal
        // layout is already showing.
        if(mapFullscreen) {
            mapFullscreen = false;
            updateViewState();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The share button is disabled on click and only re-enabled here, so it becomes usable
        // again each time the activity resumes, such as after returning from the chooser.
        shareView.setEnabled(true);
        // The map view gets each lifecycle call (resume, pause, destroy, saved state, low memory)
        // forwarded from the activity, as the Maps MapView expects of its host.
        mapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Any unfinished share copy is cancelled when the activity leaves the foreground.
        cancelShareImageTask();
        mapView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    public void onImageClicked() {
        finish();
    }

    @Override
    public void onPagingEnabledChanged(boolean enabled) {
        viewPager.setTouchPagingEnabled(enabled);
    }

    @Override
    public void onBitmapLoaded() {
        // A newly loaded bitmap may be needed as the full-screen thumbnail, so the layout is
        // recomputed.
        updateViewState();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_gallery);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        viewPager = (ImageViewPager) findViewById(R.id.viewpager);

        final Intent intent = getIntent();
        photos = intent.getParcelableArrayListExtra(EXTRA_PHOTOS);
        // A state adapter can destroy and recreate page fragments as the user swipes; each
        // creation goes through getItem, which records the fragment in imageFragments.
        viewPager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {

            @Override
            public Fragment getItem(int position) {
                ImageFragment fragment = ImageFragment.newInstance(photos.get(position).uri);
                imageFragments.put(position, new WeakReference<ImageFragment>(fragment));
                return fragment;
            }

            @Override
            public int getCount() {
                return photos.size();
            }

        });
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {
                // Do nothing
            }

            @Override
            public void onPageSelected(int i) {
                updateViewState();
            }

            @Override
            public void onPageScrollStateChanged(int i) {
                // Do nothing
            }
        });

        indicatorLayout = (LinearLayout) findViewById(R.id.indicator_layout);
        // With a single photo no indicator row is built, so the indicator loop in updateViewState
        // does nothing.
        if (photos.size() > 1) {
            for (int i = 0; i < photos.size(); i++) {
                ImageView indicator = (ImageView) getLayoutInflater().inflate(R.layout.page_indicator_layout, indicatorLayout, false);
                // Each indicator's view id is its page index.
                indicator.setId(i);
                indicatorLayout.addView(indicator);
                pageIndicators.add(indicator);
            }
        }

        saveView = findViewById(R.id.save);
        saveView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saving runs in SaveMediaUriService, started with the uri of the page showing at
                // the moment of the tap.
                Intent saveUriIntent =
                        SaveMediaUriService.newIntent(GalleryActivity.this, photos.get(viewPager.getCurrentItem()).uri);
                startService(saveUriIntent);
            }
        });

        shareView = (ImageView) findViewById(R.id.share);
        shareView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button stays disabled until onResume, so repeated taps cannot start several
                // copies and choosers.
                shareView.setEnabled(false);
                shareImage();
            }
        });

        thumbnailView = (ImageView) findViewById(R.id.thumbnail);
        thumbnailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mapFullscreen = false;
                updateViewState();
            }
        });

        mapView = (GalleryMapView) findViewById(R.id.map);
        mapView.onCreate(savedInstanceState);

        map = mapView.getMap();
        // When getMap returns null, no marker or interaction listener is set up, and
        // updateViewState keeps the map hidden.
        if(map != null) {
            MapUtils.initMap(this, map);

            marker = MapUtils.makeMarker();

            mapView.setOnStartInteractionListener(new GalleryMapView.OnStartInteractionListener() {
                @Override
                public boolean onStartInteraction() {
                    // The first touch on the small map is consumed to switch to full screen, so
                    // GalleryMapView keeps it from the map. Once the map is full screen, returning
                    // false lets touches pan and zoom normally.
                    boolean handled = true;
                    if(!mapFullscreen) {
                        mapFullscreen = true;
                        updateViewState();
                    } else {
                        handled = false;
                    }
                    return handled;
                }
            });
        }

        // The index is -1 when the extra is absent, in which case the pager stays on its default
        // page.
        int initialImageIndex = intent.getIntExtra(EXTRA_INITIAL_IMAGE_INDEX, -1);
        if(initialImageIndex >= 0) {
            viewPager.setCurrentItem(initialImageIndex);
        }
    }

    private void cancelShareImageTask() {
        if (task != null) {
            task.cancel(true);
            task = null;
        }
    }

    private void shareImage() {
        // Starting a second share while a copy is still running replaces the earlier task.
        cancelShareImageTask();
        final Uri uri = photos.get(viewPager.getCurrentItem()).uri;
        final String contentType = getContentResolver().getType(uri);
        // The extension comes from the content type. For example, image/jpeg gives jpg and a file
        // name ending in .jpg, while an unknown type gives no extension.
        final String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(contentType);
        final String extensionWithDot = extension == null ? "" : "." + extension;
        task = new CancelableAsyncTask<Void, Void, File>() {
            @Override
            protected File doInBackground(Void... params) {
                File outputFile = null;
                // getExternalCacheDir returns null when external storage is unavailable; then
                // nothing is copied and the task returns null.
                File outputDirectory = getExternalCacheDir();
                if(outputDirectory != null) {
                    outputDirectory = new File(outputDirectory, "shared_images");
                    if(!outputDirectory.exists()) {
                        //noinspection ResultOfMethodCallIgnored
                        outputDirectory.mkdirs();
                    }

                    String dateString = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
                    outputFile = new File(outputDirectory, "Shared_Image_" + dateString + extensionWithDot);

                    OutputStream outputStream = null;
                    InputStream inputStream = null;
                    try {
                        outputStream = new FileOutputStream(outputFile);
                        inputStream = getContentResolver().openInputStream(uri);
                        IOUtils.copy(inputStream, outputStream, 1024);
                    } catch (IOException e) {
                        CrashlyticsWrapper.logException(e);
                        // A failed copy returns null, so onPostExecute falls back to the original
                        // uri.
                        outputFile = null;
                    } finally {
                        IOUtils.closeQuietly(inputStream);
                        IOUtils.closeQuietly(outputStream);
                    }
                }
                return outputFile;
            }

            @Override
            protected void onPostExecute(File result) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType(contentType);
                if(result != null) {
                    // A successful copy is shared as a file uri pointing into the external cache
                    // directory.
                    intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(result));
                } else {
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // The copy could not be written, so share the original uri instead
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                }
                Resources res = getResources();
                String title = res.getString(R.string.share_image_chooser_title);
                GalleryActivity.this.startActivity(Intent.createChooser(intent, title));
            }
        }.executeInParallel();
    }

    /**
     * Every visibility and size here is derived from the current page and mapFullscreen, so
     * calling it repeatedly always converges on the same layout.
     */
    private void updateViewState() {
        final int currentImageIndex = viewPager.getCurrentItem();
        for (int i = 0; i < pageIndicators.size(); i++) {
            final ImageView indicatorView = pageIndicators.get(i);
            // For example, with three photos and page 1 current, only the middle indicator is
            // selected.
            indicatorView.setSelected(i == currentImageIndex);
        }

        int imageControlsVisibility = View.VISIBLE;
        int thumbnailVisibility = View.GONE;
        Bitmap thumbnailBitmap = null;

        final int pos = viewPager.getCurrentItem();
        RawLocation location = photos.get(pos).location;
        if(map != null && location != null) {
            // Clearing first removes the previous photo's marker before the current location is
            // added.
            map.clear();
            mapView.setVisibility(View.VISIBLE);
            MapUtils.addMarkerAndAnimate(map, marker, location);

            int mapHeightPixels;
            if(mapFullscreen) {
                // In full screen the map takes the whole height and the pager and its controls are
                // hidden. The thumbnail shows the current page's bitmap only if its fragment is
                // still alive.
                mapHeightPixels = ViewGroup.LayoutParams.MATCH_PARENT;
                thumbnailVisibility = View.VISIBLE;
                imageControlsVisibility = View.GONE;
                WeakReference<ImageFragment> fragmentRef = imageFragments.get(pos);
                ImageFragment fragment = fragmentRef == null ? null : fragmentRef.get();
                if(fragment != null) {
                    thumbnailBitmap = fragment.getBitmap();
                }
            } else {
                // Otherwise the map returns to the fixed height from resources.
                mapHeightPixels = getResources().getDimensionPixelSize(R.dimen.gallery_map_height);
            }
            mapView.getLayoutParams().height = mapHeightPixels;

            // Changing the height on the existing layout params only takes effect after
            // requestLayout.
            mapView.requestLayout();
        } else {
            // With no map or no location, the map is hidden and the image controls stay visible,
            // regardless of mapFullscreen.
            mapView.setVisibility(View.GONE);
            imageControlsVisibility = View.VISIBLE;
        }

        thumbnailView.setVisibility(thumbnailVisibility);
        // Passing null clears any thumbnail left over from a previous full-screen state.
        thumbnailView.setImageBitmap(thumbnailBitmap);

        // The pager, share and save buttons, and indicator row share one visibility, hidden only
        // while the map is full screen.
        for(View v : new View[] { viewPager, shareView, saveView, indicatorLayout }) {
            v.setVisibility(imageControlsVisibility);
        }
    }

}
