// Stand-in for loopj android-async-http's AsyncHttpClient: real HTTP with HttpURLConnection off the main thread.
package com.loopj.android.http;

import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

public class AsyncHttpClient {
	private int timeout = 10000;

	public void setTimeout(int timeoutMillis) {
		timeout = timeoutMillis;
	}

	public void get(String url, RequestParams params, AsyncHttpResponseHandler handler) {
		String query = params == null ? "" : params.toString();
		send(query.isEmpty() ? url : url + "?" + query, null, handler);
	}

	public void post(String url, RequestParams params, AsyncHttpResponseHandler handler) {
		send(url, params == null ? "" : params.toString(), handler);
	}

	// header names in their canonical form, e.g. "Sg-Hash-Info"
	private static String canonicalName(String name) {
		StringBuilder sb = new StringBuilder();
		for (String part : name.toLowerCase().split("-")) {
			sb.append(sb.length() > 0 ? "-" : "").append(part.isEmpty() ? "" : Character.toUpperCase(part.charAt(0)) + part.substring(1));
		}
		return sb.toString();
	}

	private void send(final String url, final String body, final AsyncHttpResponseHandler handler) {
		// A new thread per request; loopj runs requests on a thread pool.
		new Thread("AsyncHttpClient") {
			public void run() {
				Header[] headers = new Header[0];
				String content = null;
				Throwable error = null;
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setConnectTimeout(timeout);
					conn.setReadTimeout(timeout);
					if (body != null) {
						conn.setDoOutput(true);
						conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
						conn.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
					}
					int status = conn.getResponseCode();
					List<Header> list = new ArrayList<Header>();
					for (Map.Entry<String, List<String>> e : conn.getHeaderFields().entrySet()) {
						if (e.getKey() != null) {
							for (String v : e.getValue()) {
								// Names are recased here; loopj keeps each name as the server sent
								// it.
								list.add(new BasicHeader(canonicalName(e.getKey()), v));
							}
						}
					}
					headers = list.toArray(headers);
					InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
					content = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
					if (status >= 300) {
						error = new java.io.IOException("HTTP " + status);
					}
				} catch (Exception e) {
					error = e;
				}
				final Header[] h = headers;
				final String c = content;
				final Throwable err = error;
				// Callbacks always run on the main looper; loopj's handler uses the looper of the
				// thread that created it.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						handler.onReceiveHeaders(h);
						if (err == null) {
							handler.onSuccess(c);
						} else {
							handler.onFailure(err, c);
						}
					}
				});
			}
		}.start();
	}
}
