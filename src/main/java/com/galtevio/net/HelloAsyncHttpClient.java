package com.galtevio.net;

import android.content.Context;
import android.os.Build;

import com.loopj.android.http.AsyncHttpClient;

import java.util.Locale;

public class HelloAsyncHttpClient extends AsyncHttpClient {
	// Use a 30 second timeout for async http requests.
	public HelloAsyncHttpClient(Context context) {
		this.setTimeout(30000);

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
}
