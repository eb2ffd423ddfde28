/*
 * Thin static wrappers that send a GET or POST with a new AsyncHttpClient for each request and
 * hand the response to the given handler. The timeout overload takes seconds and converts them to
 * the milliseconds setTimeout expects, so 30 becomes 30000.
 */
package com.evsara.snsutils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class SNSHttpHelper {
	public static void get(String url, RequestParams params, AsyncHttpResponseHandler handler) {
		new AsyncHttpClient().get(url, params, handler);
	}

	public static void post(String url, RequestParams params, AsyncHttpResponseHandler handler) {
		new AsyncHttpClient().post(url, params, handler);
	}

	public static void post(String url, RequestParams params, AsyncHttpResponseHandler handler, int timeoutSeconds) {
		AsyncHttpClient client = new AsyncHttpClient();
		client.setTimeout(timeoutSeconds * 1000);
		client.post(url, params, handler);
	}
}
