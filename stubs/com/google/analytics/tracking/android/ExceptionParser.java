/*
 * Stand-in for Google Analytics for Android v3, which no registry serves.
 */
package com.google.analytics.tracking.android;

public interface ExceptionParser {

	String getDescription(String threadName, Throwable t);
}
