// Stand-in for loopj android-async-http's response handler; the client calls it on the main thread, headers first.
package com.loopj.android.http;

import org.apache.http.Header;

public class AsyncHttpResponseHandler {
	public void onSuccess(String content) {
	}

	public void onFailure(Throwable error, String content) {
	}

	public void onReceiveHeaders(Header[] headers) {
	}
}
