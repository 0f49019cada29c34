/*
 * Wraps an Android AsyncTask so that subclasses supply doInBackground() and onPostExecute() while
 * the wrapper decides whether the result is delivered. cancel() sets a volatile flag before it
 * cancels the inner task. The inner onPostExecute() checks that flag, so a cancelled task never
 * delivers its result. executeInParallel() uses the shared thread pool where it is available and,
 * if the pool rejects the task, retries once with a fresh inner task.
 */
package com.galtevio.utils;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;

/** An AsyncTask whose onPostExecute() won't be called after it is cancelled. */
public abstract class CancelableAsyncTask<Params, Progress, Result> {
    private volatile boolean cancelled = false;
    /**
     * Replaced by a RetriedAsyncTask if the first submission is rejected. cancel() and
     * executeInParallel() are synchronized so that cancel always reaches the current instance.
     */
    private AsyncTask<Params, Progress, Result> asyncTask = new InnerAsyncTask();

    protected abstract Result doInBackground(Params... params);

    protected abstract void onPostExecute(Result result);

    protected boolean isCancelled() {
        return cancelled;
    }

    public synchronized boolean cancel(boolean mayInterruptIfRunning) {
        cancelled = true;
        return asyncTask.cancel(mayInterruptIfRunning);
    }

    protected void onPreExecute() {}

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public synchronized CancelableAsyncTask<Params, Progress, Result> executeInParallel(Params... params) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            try {
                asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
            } catch (RejectedExecutionException rejected) {
                /* The pool is full: purge cancelled tasks from it and retry once without running onPreExecute() again. */
                if (AsyncTask.THREAD_POOL_EXECUTOR instanceof ThreadPoolExecutor) {
                    ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
                    pool.purge();

                    // The rejected task has already run onPreExecute() and is marked running, so
                    // it cannot be executed again. A second rejection propagates to the caller.
                    asyncTask = new RetriedAsyncTask();
                    asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
                } else {
                    throw rejected;
                }
            }
        } else {
            asyncTask.execute(params);
        }

        return this;
    }

    private class InnerAsyncTask extends AsyncTask<Params, Progress, Result> {
        @Override
        protected void onPreExecute() {
            CancelableAsyncTask.this.onPreExecute();
        }

        @Override
        protected Result doInBackground(Params... params) {
            return CancelableAsyncTask.this.doInBackground(params);
        }

        @Override
        protected void onPostExecute(Result result) {
            if (!cancelled) {
                CancelableAsyncTask.this.onPostExecute(result);
            }
        }
    }

    private class RetriedAsyncTask extends InnerAsyncTask {
        @Override
        protected void onPreExecute() {
        }
    }
}
