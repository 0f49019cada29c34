package com.galtevio.net;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.loopj.android.http.AsyncHttpClient;

import java.util.Locale;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class HelloAsyncHttpClient extends AsyncHttpClient {
	// Use a 30 second timeout for async http requests.
	public HelloAsyncHttpClient(Context context) {
		this.setTimeout(30000);
		setThreadPool(new RequestPool(getMaxConnections()));

		String version = "2.2.28";
		int versionCode = 228;
		// Example: "Hello: 2.2.28 rv:228 (<manufacturer> <model>; Android <release>)".
		String userAgent = String.format("Hello: %s rv:%d (%s %s; Android %s)",
				version,
				versionCode,
				Build.MANUFACTURER,
				Build.MODEL,
				Build.VERSION.RELEASE);
		setUserAgent(userAgent);
		
		// The version code is also sent as its own header.
		addHeader("x-hello-version-code", String.valueOf(versionCode));
		addHeader("x-hello-locale", Locale.getDefault().toString());
	}

	/**
	 * Runs a client's requests. loopj 1.4.4 hands an answer to the looper of its response handler in
	 * a message that reaches the handler through a weak reference only, and the callers pass
	 * handlers that nothing else holds: a garbage collection between the end of the request and
	 * the looper taking the answer would lose the answer. So once a request has run, one more
	 * message, queued behind its answer on the caller's looper, holds it (and its handler) until
	 * the answer has been taken.
	 */
	public static class RequestPool extends ThreadPoolExecutor {

		public RequestPool(int threads) {
			super(threads, threads, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
		}

		@Override
		protected <T> RunnableFuture<T> newTaskFor(final Runnable request, T value) {
			final Looper looper = Looper.myLooper();
			return new FutureTask<T>(request, value) {
				@Override
				protected void done() {
					// Without a looper the handler answers on the request's own thread.
					if (looper != null) {
						new Handler(looper).obtainMessage(0, request).sendToTarget();
					}
				}
			};
		}
	}
}
