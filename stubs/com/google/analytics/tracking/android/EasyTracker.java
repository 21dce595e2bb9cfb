/*
 * Stand-in for Google Analytics for Android v3, which no registry serves. It sends nothing
 * anywhere: a report is written to the Android log.
 */
package com.google.analytics.tracking.android;

import android.content.Context;
import android.util.Log;

public class EasyTracker {

	private static EasyTracker instance;

	public static EasyTracker getInstance(Context context) {
		if (instance == null) {
			instance = new EasyTracker();
		}
		return instance;
	}

	void sendException(String description, boolean fatal) {
		Log.e("EasyTracker", "exception (fatal: " + fatal + "): " + description);
	}
}
