/*
 * Supplies bitmaps by id, answering at once from an LRU cache or loading in the background through
 * a Loader and reporting through a Callback. Each token keys its running task, so a new load for
 * the same token cancels the earlier one. A finished task caches any non-null result, drops its
 * token entry and then delivers the bitmap. Tokens are held weakly.
 */
package com.galtevio.photogallery;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.galtevio.utils.CancelableAsyncTask;

import java.util.Iterator;
import java.util.WeakHashMap;

public class AsyncBitmapProvider<ID> {
  private final Loader<ID> loader;
  private final LruCache<ID, Bitmap> cache;
  /**
   * Keys are weak, so an entry disappears once its token is otherwise unreachable.
   */
  private final WeakHashMap<Object, BitmapTask<ID>> taskMapping = new WeakHashMap<>();

  public AsyncBitmapProvider(Loader<ID> loader, LruCache<ID, Bitmap> cache) {
    this.loader = loader;
    this.cache = cache;
  }

  public void load(final ID imageId, final Object token, final Callback callback) {

    // Cancelling first keeps only the latest request per token running.
    BitmapTask<ID> currentTask = taskMapping.get(token);
    if (currentTask != null) {
      currentTask.cancel(true);
      taskMapping.remove(token);
    }

    Bitmap bitmap = cache.get(imageId);
    if (bitmap != null) {
      callback.onSyncBitmap(bitmap);
      return;
    }

    // Cache hits skip this call; only background loads report pending first.
    callback.onPendingBitmap();
    BitmapTask<ID> task = new BitmapTask<ID>(imageId, loader) {
      @Override
      protected void onPostExecute(Bitmap bitmap) {
        // A null result is not cached but is still passed to onAsyncBitmap, so callbacks must
        // accept null.
        if (bitmap != null) {
          cache.put(imageId, bitmap);
        }
        taskMapping.remove(token);
        callback.onAsyncBitmap(bitmap);
      }
    };
    task.executeInParallel(new Void[0]);
    taskMapping.put(token, task);
  }

  public void cancelAllTasks() {
    // Removing through the iterator avoids a ConcurrentModificationException.
    for (Iterator<BitmapTask<ID>> it = taskMapping.values().iterator(); it.hasNext(); ) {
      BitmapTask<ID> task = it.next();
      task.cancel(true);
      it.remove();
    }
  }


  public interface Loader<ID> {
    Bitmap load(ID imageId);
  }

  private static abstract class BitmapTask<ID> extends CancelableAsyncTask<Void, Void, Bitmap> {
    private final ID imageId;
    private final Loader<ID> loader;

    BitmapTask(ID imageId, Loader<ID> loader) {
      this.imageId = imageId;
      this.loader = loader;
    }

    @Override
    protected Bitmap doInBackground(Void... voids) {
      return loader.load(imageId);
    }
  }

  public interface Callback {
    void onPendingBitmap();

    void onAsyncBitmap(Bitmap bitmap);

    void onSyncBitmap(Bitmap bitmap);
  }
}
