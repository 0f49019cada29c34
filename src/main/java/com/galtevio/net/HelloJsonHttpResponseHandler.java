package com.galtevio.net;

import com.loopj.android.http.JsonHttpResponseHandler;

import org.json.JSONArray;
import org.json.JSONObject;

// Routes JSON failure callbacks to onFailure(Throwable, String) so that
// requests throughout the codebase can handle failures in one place.
public class HelloJsonHttpResponseHandler extends JsonHttpResponseHandler {	
	@Override
	public void onFailure(Throwable e, JSONArray errorResponse) {
		// A missing error body is passed on as a null string, so the string overload must accept
		// null.
		onFailure(e, errorResponse != null ? errorResponse.toString() : null);
	}
	
	@Override
	public void onFailure(Throwable e, JSONObject errorResponse) {
		onFailure(e, errorResponse != null ? errorResponse.toString() : null);
	}
}
