/*
 * Loads values by ID off the main thread, keeps the results in an LRU cache and ties each pending
 * load to a token the caller supplies. A call to load() first cancels any task the same token
 * started. It then answers at once from the cache, or reports pending and starts a background task
 * through CancelableAsyncTask. When that task finishes, it caches a non-null result, drops its
 * token entry and passes the result to the callback; a cancelled task never reaches its callback.
 */
package com.galtevio.utils;

import android.support.v4.util.LruCache;

import java.util.Iterator;
import java.util.WeakHashMap;

/** Async data provider with an LRU cache and a cancellation system based on tokens. */  
public class AsyncDataProvider<ID, Result> {
    public interface Loader<ID, Result> {
        Result load(ID id);
    }

    public interface Callback<Result> {
        void onSyncResult(Result result);
        void onPendingResult();
        void onAsyncResult(Result result);
    }

    private final Loader<ID, Result> loader;
    private final LruCache<ID, Result> cache;
    /**
     * Maps each token to its running task, so a token has at most one task at a time. Weak keys
     * let an entry go once its token is otherwise unreachable.
     */
    private final WeakHashMap<Object, ResultTask<ID, Result>> taskMapping = new WeakHashMap<Object, ResultTask<ID, Result>>();

    public AsyncDataProvider(Loader<ID, Result> loader, LruCache<ID, Result> cache) {
        this.loader = loader;
        this.cache = cache;
    }

    /**
     * Cancelling first means a token reused for a different ID never receives the older ID's
     * result.
     */
    public void load(final ID id, final Object token, final Callback<Result> callback) {
        ResultTask<ID, Result> task = taskMapping.get(token);
        if (task != null) {
            task.cancel(true);
            taskMapping.remove(token);
        }

        Result result = cache.get(id);
        if (result != null) {
            callback.onSyncResult(result);
        } else {
            callback.onPendingResult();

            ResultTask<ID, Result> resultTask = new ResultTask<ID, Result>(id, loader) {
                @Override
                protected void onPostExecute(Result result) {
                    // Null results are not cached, so the next load of that ID runs the loader
                    // again.
                    if (result != null) {
                        cache.put(id, result);
                    }

                    taskMapping.remove(token);

                    callback.onAsyncResult(result);
                }
            };

            resultTask.executeInParallel();

            taskMapping.put(token, resultTask);
        }
    }

    public void cancelAllTasks() {
        // Removing through the iterator clears the map without a ConcurrentModificationException.
        Iterator<ResultTask<ID, Result>> iterator = taskMapping.values().iterator();
        while(iterator.hasNext()) {
            iterator.next().cancel(true);
            iterator.remove();
        }
    }

    private static abstract class ResultTask<ID, Result> extends CancelableAsyncTask<Void, Void, Result> {
        private final ID id;
        private final Loader<ID, Result> loader;

        ResultTask(ID id, Loader<ID, Result> loader) {
            this.id = id;
            this.loader = loader;
        }

        @Override
        protected Result doInBackground(Void... params) {
            return loader.load(id);
        }
    }
}
