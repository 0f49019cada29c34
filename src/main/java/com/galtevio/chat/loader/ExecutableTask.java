package com.galtevio.chat.loader;

import com.galtevio.utils.CancelableAsyncTask;

/**
 * A task of ChatData's queue. It takes no parameters, starts with executeInParallel() and stops
 * with cancel(true); onPostExecute runs on the main thread unless it was cancelled.
 */
abstract class ExecutableTask<Result> extends CancelableAsyncTask<Void, Void, Result> {
}
