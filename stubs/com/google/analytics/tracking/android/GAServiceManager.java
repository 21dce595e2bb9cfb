/*
 * Stand-in for Google Analytics for Android v3, which no registry serves. There is no service to
 * manage: the tracker stand-in writes its reports to the Android log.
 */
package com.google.analytics.tracking.android;

public class GAServiceManager {

	private static GAServiceManager instance;

	public static GAServiceManager getInstance() {
		if (instance == null) {
			instance = new GAServiceManager();
		}
		return instance;
	}
}
