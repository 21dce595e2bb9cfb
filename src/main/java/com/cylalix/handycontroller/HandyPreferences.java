/*
 * A plain holder for three user settings: motion detection on or off, whether to auto-launch a
 * media app, and that app's package name. HandyPreferencesHelper writes and reads these values.
 */
package com.cylalix.handycontroller;

public class HandyPreferences {
	
	// Motion detection mode 
	private boolean motionDetection;
	// Launches the media app automatically
	private boolean autoLaunch;
	// Package name of the chosen media app 
	private String mediaAppPackageName;

	public HandyPreferences(boolean motionDetection, boolean autoLaunch, String mediaAppPackageName) {
		
		this.motionDetection = motionDetection;
		this.autoLaunch = autoLaunch;
		this.mediaAppPackageName = mediaAppPackageName;
	}
	
	/**
	 * Leaves both flags false and the package name null until the setters fill them; the helper
	 * uses this when loading.
	 */
	public HandyPreferences() {}
	
	public boolean isAutoLaunch() {
		return autoLaunch;
	}

	public void setAutoLaunch(boolean autoLaunch) {
		this.autoLaunch = autoLaunch;
	}

	public String getMediaAppPackageName() {
		return mediaAppPackageName;
	}

	public void setMediaAppPackageName(String mediaAppPackageName) {
		this.mediaAppPackageName = mediaAppPackageName;
	}

	public boolean isMotionDetectionSet() {
		return motionDetection;
	}

	public void setMotionDetection(boolean motionDetection) {
		this.motionDetection = motionDetection;
	}
}
