package com.galtevio.photogallery;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.galtevio.utils.AsyncDataProvider;
import com.galtevio.utils.CancelableAsyncTask;
import com.galtevio.utils.FadeInAnimation;
import com.galtevio.utils.GalleryUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid adapter over gallery image ids. Subclasses supply the view and the click handling, and
 * bitmaps come from the given provider.
 */
public abstract class PhotoAdapter<T extends ImageView> extends RecyclerView.Adapter<TypedHolder<T>> {
    /**
     * Upper bound on how many gallery image ids one refresh fetches.
     */
    private static final int IMAGE_LIMIT = 500;

    private List<Integer> data;
    private CancelableAsyncTask<?, ?, ?> task;
    private final AsyncDataProvider<Integer, Bitmap> bitmapProvider;

    public PhotoAdapter(AsyncDataProvider<Integer, Bitmap> bitmapProvider) {
        data = new ArrayList<Integer>();
        this.bitmapProvider = bitmapProvider;
        // Each item's id is its gallery image id (see getItemId), so RecyclerView can keep views
        // matched to images across data changes.
        setHasStableIds(true);
    }

    /**
     * Called when RecyclerView needs a new {@link RecyclerView.ViewHolder} of the given type to represent
     * an item.
     * <p>
     * This new ViewHolder should be constructed with a new View that can represent the items
     * of the given type. You can either create a new View manually or inflate it from an XML
     * layout file.
     * <p>
     * The new ViewHolder will be used to display items of the adapter using
     * {@link #onBindViewHolder(RecyclerView.ViewHolder, int)}. Since it will be re-used to display
     * different items in the data set, it is a good idea to cache references to sub views of
     * the View to avoid unnecessary {@link android.view.View#findViewById(int)} calls.
     *
     * @param parent   The ViewGroup into which the new View will be added after it is bound to
     *                 an adapter position.
     * @param viewType The view type of the new View.
     * @return A new ViewHolder that holds a View of the given view type.
     * @see #getItemViewType(int)
     * @see #onBindViewHolder(RecyclerView.ViewHolder, int)
     */
    @Override
    public TypedHolder<T> onCreateViewHolder(ViewGroup parent, int viewType) {
        T view = createView(parent);
        final TypedHolder<T> holder = new TypedHolder<T>(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time, since the item may have moved since this
                // holder was bound.
                int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                Uri uri = GalleryUtils.getUri(data.get(position));
                onItemClick(uri);
            }
        });
        return holder;
    }

    /**
     * Called by RecyclerView to display the data at the specified position. This method should
     * update the contents of the {@link RecyclerView.ViewHolder#itemView} to reflect the item at
     * the given position.
     * <p>
     * Note that unlike {@link android.widget.ListView}, RecyclerView will not call this method
     * again if the position of the item changes in the data set unless the item itself is
     * invalidated or the new position cannot be determined. For this reason, you should only
     * use the <code>position</code> parameter while acquiring the related data item inside
     * this method and should not keep a copy of it. If you need the position of an item later
     * on (e.g. in a click listener), use {@link RecyclerView.ViewHolder#getAdapterPosition()} which
     * will have the updated adapter position.
     * <p>
     * Override {@link #onBindViewHolder(RecyclerView.ViewHolder, int, java.util.List)} instead if Adapter can
     * handle efficient partial bind.
     *
     * @param holder   The ViewHolder which should be updated to represent the contents of the
     *                 item at the given position in the data set.
     * @param position The position of the item within the adapter's data set.
     */
    @Override
    public void onBindViewHolder(TypedHolder<T> holder, int position) {
        T view = holder.getView();
        // A callback is built per bind around this view. The provider answers through it
        // synchronously, asynchronously, or with a pending state.
        AsyncDataProvider.Callback<Bitmap> callback = getCallback(view);
        bitmapProvider.load(data.get(position), view, callback);
    }

    /**
     * Returns the total number of items in the data set hold by the adapter.
     *
     * @return The total number of items in this adapter.
     */
    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Return the stable ID for the item at <code>position</code>. If {@link #hasStableIds()}
     * would return false this method should return {@link #NO_ID}. The default implementation
     * of this method returns {@link #NO_ID}.
     *
     * @param position Adapter position to query
     * @return the stable ID of the item at position
     */
    @Override
    public long getItemId(int position) {
        // The image id widened to long serves as the stable id enabled in the constructor.
        return data.get(position);
    }

    /**
     * Dropping the reference lets a later refreshData start a new task.
     */
    public void cancelRefresh() {
        if (task != null) {
            task.cancel(true);
            task = null;
        }
    }

    public void refreshData(ContentResolver cr) {
        // At most one refresh runs at a time; calls made while one is pending are ignored.
        if (task == null) {
            task = new CancelableAsyncTask<Void, Void, List<Integer>>() {
                @Override
                protected List<Integer> doInBackground(Void... params) {
                    return GalleryUtils.getGalleryImageIds(cr, IMAGE_LIMIT);
                }

                @Override
                protected void onPostExecute(List<Integer> result) {
                    // The list is swapped and notified only when the ids differ in content or
                    // order, so an unchanged gallery causes no full rebind.
                    if (!result.equals(data)) {
                        data = result;
                        notifyDataSetChanged();
                    }
                    // Clearing the task lets the next refreshData run.
                    task = null;
                }
            }.executeInParallel();
        }
    }

    private AsyncDataProvider.Callback<Bitmap> getCallback(T view) {
        // View.animate() only exists from API 12 (HONEYCOMB_MR1), so older devices get a callback
        // that fades in with a view Animation instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
            return new GingerbreadProviderCallback(view);
        } else {
            return new ProviderCallback(view);
        }
    }

    protected abstract T createView(ViewGroup parent);

    protected abstract void onItemClick(Uri uri);

    private static class GingerbreadProviderCallback implements AsyncDataProvider.Callback<Bitmap> {
        private final ImageView view;

        private GingerbreadProviderCallback(ImageView view) {
            this.view = view;
        }

        @Override
        public void onSyncResult(Bitmap result) {
            view.setImageBitmap(result);
        }

        @Override
        public void onAsyncResult(Bitmap result) {
            // A null async result leaves the cleared pending image in place.
            if (result != null) {
                view.setImageBitmap(result);
                view.startAnimation(new FadeInAnimation());
            }
        }

        @Override
        public void onPendingResult() {
            view.setImageBitmap(null);
        }
    }

    @TargetApi(12)
    private static class ProviderCallback implements AsyncDataProvider.Callback<Bitmap> {
        private final ImageView view;

        private ProviderCallback(ImageView view) {
            this.view = view;
        }

        @Override
        public void onSyncResult(Bitmap result) {
            // Alpha is reset because a recycled view may still be transparent or mid-fade from an
            // earlier async result.
            view.setAlpha(1f);
            view.setImageBitmap(result);
        }

        @Override
        public void onAsyncResult(Bitmap result) {
            if (result != null) {
                view.setImageBitmap(result);
                // Only results that arrive after the bind start transparent and fade in.
                view.setAlpha(0f);
                view.animate().alpha(1f);
            }
        }

        @Override
        public void onPendingResult() {
            // Alpha is reset to undo any earlier fade before the image is cleared.
            view.setAlpha(1f);
            view.setImageBitmap(null);
        }
    }
}
