// Stand-in for Google Analytics EasyTracker: does nothing.
package com.google.analytics.tracking.android;

public class EasyTracker {
	private static final EasyTracker instance = new EasyTracker();

	public static EasyTracker getInstance() {
		return instance;
	}

	public void activityStart(android.app.Activity a) {
	}

	public void activityStop(android.app.Activity a) {
	}
}
