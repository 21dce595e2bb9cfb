/*
 * Stand-in for Google Analytics for Android v3, which no registry serves. It describes an uncaught
 * exception through its parser, reports it through the tracker stand-in (to the Android log) and
 * hands it on to the previous handler.
 */
package com.google.analytics.tracking.android;

import android.content.Context;

public class ExceptionReporter implements Thread.UncaughtExceptionHandler {

	private final EasyTracker tracker;
	private final Thread.UncaughtExceptionHandler originalHandler;
	private ExceptionParser exceptionParser;

	public ExceptionReporter(EasyTracker tracker, GAServiceManager serviceManager,
			Thread.UncaughtExceptionHandler originalHandler, Context context) {
		this.tracker = tracker;
		// This stub ignores serviceManager and context; the library's reporter uses the manager to
		// dispatch the report at once.
		this.originalHandler = originalHandler;
	}

	public void setExceptionParser(ExceptionParser exceptionParser) {
		this.exceptionParser = exceptionParser;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {
		String description = exceptionParser == null ? throwable.toString()
				: exceptionParser.getDescription(thread.getName(), throwable);
		tracker.sendException(description, true);
		if (originalHandler != null) {
			originalHandler.uncaughtException(thread, throwable);
		}
	}
}
