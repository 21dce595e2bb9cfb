/*
 * Static holder: setContext and setGoogleAnalyticsEnabled store their values in class-wide fields
 * shared by every caller, and each call overwrites the previous value.
 */
package pt.belmeria.secsipapp.slf4j.impl;

import android.content.Context;

/**
 * Keeps the context and the on/off switch for reporting to Google Analytics.
 */
public class GoogleAnalyticsLogger {

	private static Context context;
	private static boolean googleAnalyticsEnabled;

	public static void setContext(Context p_context) {
		context = p_context;
	}

	public static void setGoogleAnalyticsEnabled(boolean p_enabled) {
		googleAnalyticsEnabled = p_enabled;
	}
}
