/*
 * Saves and restores a HandyPreferences object in the app's default SharedPreferences under three
 * fixed keys. It does this through a lazily created shared instance that holds no state of its
 * own.
 */
package com.cylalix.handycontroller;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class HandyPreferencesHelper {
	
	private static HandyPreferencesHelper sharedPreferencesHelper;
	
	public static HandyPreferencesHelper getInstance() {
		
		if (sharedPreferencesHelper == null) {
			sharedPreferencesHelper = new HandyPreferencesHelper();
		}
		return sharedPreferencesHelper;
	}
	
	public void saveSharedPreferences(Context context, HandyPreferences settings) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		
		editor.putBoolean("MOTION_DETECTION", settings.isMotionDetectionSet());
		editor.putBoolean("AUTO_LAUNCH", settings.isAutoLaunch());
		editor.putString("MEDIA_APP_PACKAGE_NAME", settings.getMediaAppPackageName());
		// commit writes synchronously, so a load right after this sees the new values.
		editor.commit();
	}
	
	public HandyPreferences loadSharedPreferences(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		HandyPreferences settings = new HandyPreferences();
		
		// Set motion detection
		boolean motionDetection = prefs.getBoolean("MOTION_DETECTION",true);
		settings.setMotionDetection(motionDetection);
		// Set automatic launch media app
		boolean autoLaunch = prefs.getBoolean("AUTO_LAUNCH", false);
		settings.setAutoLaunch(autoLaunch);
		// Set media app pkg name
		String mediaAppPkgName = prefs.getString("MEDIA_APP_PACKAGE_NAME", null);
		// Only the package name decides whether settings exist. Saving with a null package name
		// removes that key, since putString with null acts as remove. The next load then returns
		// null even though both flags were stored, so callers must handle null.
		if(mediaAppPkgName != null) {
			settings.setMediaAppPackageName(mediaAppPkgName);
		} else {
			// No settings saved
			settings = null;
		}
		return settings;
	}
}
