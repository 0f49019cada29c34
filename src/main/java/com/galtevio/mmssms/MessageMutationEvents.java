/*
 * Hands message-change notifications to a single static listener. broadcast posts to the main
 * looper, so the listener is looked up and called on the main thread when the post runs, not when
 * broadcast is called.
 */
package com.galtevio.mmssms;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

public class MessageMutationEvents {
	private static final Handler mainThreadHandler = new Handler(Looper.getMainLooper());
	private static Listener listener;

	public static void setListener(Listener newListener) {
		listener = newListener;
	}

	public static void clearListener() {
		listener = null;
	}

	public static void broadcast(final Uri uri) {
		mainThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				// A listener cleared between posting and running receives nothing.
				if (listener != null) {
					listener.onMessageMutation(uri);
				}
			}
		});
	}

	public interface Listener {
		void onMessageMutation(Uri uri);
	}
}
