/*
 * Fetches a file over HTTP without blocking the caller. load starts a named thread that writes the
 * body to path only on HTTP 200, then posts fileLoaded with the outcome to the main looper.
 * setUserData tags a loader so a shared callback can tell requests apart.
 */
package com.evsara.snsutils;

import android.os.Handler;
import android.os.Looper;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// Downloads url to path off the main thread, then reports on the main thread.
public class AsyncFileLoader {
	public interface FileLoaderCallback {
		public void fileLoaded(AsyncFileLoader loader, boolean isSuccess);
	}

	private final String url;
	private final String path;
	private final FileLoaderCallback callback;
	private Object userData = null;

	public AsyncFileLoader(String url, String path, FileLoaderCallback callback) {
		this.url = url;
		this.path = path;
		this.callback = callback;
	}

	public void setUserData(Object data) {
		userData = data;
	}

	public Object getUserData() {
		return userData;
	}

	public void load() {
		new Thread("AsyncFileLoader") {
			public void run() {
				boolean ok = false;
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					// Any status other than 200, a redirect included, reports failure without
					// writing the file.
					if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
						try (InputStream in = conn.getInputStream(); FileOutputStream out = new FileOutputStream(path)) {
							in.transferTo(out);
						}
						ok = true;
					}
					conn.disconnect();
				} catch (Exception e) {
					// Exceptions are logged and leave ok false; the callback still runs, so the
					// caller hears back in every case.
					SNSConfigManager.getConfigManager().logException(e);
				}
				final boolean success = ok;
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						callback.fileLoaded(AsyncFileLoader.this, success);
					}
				});
			}
		}.start();
	}
}
