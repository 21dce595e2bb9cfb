package com.cylalix.handycontroller;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SplashScreen extends Activity {

	/**
	 * Only the top activities of this many running tasks are checked.
	 */
	private final int RUNNING_TASKS_TO_GET = 10;
	/** SPLASH_SCREEN_SHOW_TIME for showing a SplashScreen **/
	private final int SPLASH_SCREEN_SHOW_TIME = 1000;
	private boolean mediaAppsExecuting, motionDetection, auto_launch;
	private String mediaAppPkgName;
	private int mediaAppInUseIndex;
	private ArrayList<ResolveInfo> mediaApps;
	
	private HandyPreferences prefs;
	private HandyPreferencesHelper prefsHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splashscreen);

		prefsHelper = HandyPreferencesHelper.getInstance();
		prefs = prefsHelper.loadSharedPreferences(this);
		// Without saved preferences, motion detection defaults to on, auto launch stays off and no
		// media app is preselected.
		if (prefs != null) {
			motionDetection = prefs.isMotionDetectionSet();
			auto_launch = prefs.isAutoLaunch();
			mediaAppPkgName = prefs.getMediaAppPackageName();
		} else
			motionDetection = true;

		/**
		 * The splash screen is shown while the media apps are looked up in
		 * the background by PrefetchData.
		 */
		mediaAppInUseIndex = -1;
		new PrefetchData().execute();
	}

	private class PrefetchData extends AsyncTask<Void, Void, Void> {

		private Intent intent;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			/** we create an intent here to start a main activity **/
			intent = new Intent(SplashScreen.this, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				/** Sleep for the time when we show a splash screen **/
				Thread.sleep(SPLASH_SCREEN_SHOW_TIME);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			/**
			 * Here we check if one of the media apps is among the running
			 * tasks and pass the result on to the main activity.
			 */
			mediaAppsExecuting = isMediaAppExecuting();
			// onPostExecute() writes this extra again with the same value.
			intent.putExtra("mediaAppsExecuting", mediaAppsExecuting);
			
			/**
			 * If a media app is stored in our preferences, we look up its
			 * index in the list of media apps.
			 */
			if (prefs != null && mediaAppPkgName != null) {
				// The index refers to the label-deduplicated list that is passed on as
				// "mediaReceivers". A package removed as a duplicate is never matched.
				for (int i = 0; i < mediaApps.size(); i++) {
					if (mediaApps.get(i).activityInfo.packageName
							.equals(mediaAppPkgName)) {
						mediaAppInUseIndex = i;
						break;
					}
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			/**
			 * Here we add all extras to our new main activity's intent, that we
			 * will start now
			 */
			intent.putExtra("mediaAppsExecuting", mediaAppsExecuting);
			intent.putExtra("autoLaunch", auto_launch);
			intent.putExtra("motionDetection", motionDetection);
			intent.putParcelableArrayListExtra("mediaReceivers",
					mediaApps);
			intent.putExtra("mediaAppInUseIndex", mediaAppInUseIndex);

			// This activity stays in place until MainActivity returns, then onActivityResult()
			// finishes it.
			startActivityForResult(intent, Application_HandyController.REQUEST_CODE);
		}

	}
	
	private boolean isMediaAppExecuting() {

		boolean mediaAppFound = false;
		mediaApps = getMediaApps();
		if (mediaApps != null) {
			final ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
			List<ActivityManager.RunningTaskInfo> runningTaskInfoList = activityManager
					.getRunningTasks(RUNNING_TASKS_TO_GET);

			Iterator<ActivityManager.RunningTaskInfo> itr = runningTaskInfoList.iterator();

			// Stops at the first task whose top activity belongs to a media receiver's package,
			// compared without regard to case.
			while (itr.hasNext()) {
				ActivityManager.RunningTaskInfo runningTaskInfo = itr.next();
				ComponentName componentInfo = runningTaskInfo.topActivity;
				Log.d("topActivity", "CURRENT Package ::"
						+ componentInfo.getPackageName());
				for (ResolveInfo r : mediaApps) {
					if (componentInfo.getPackageName().equalsIgnoreCase(
							r.activityInfo.packageName)) {
						mediaAppFound = true;
						break;
					}
				}
				if (mediaAppFound)
					return mediaAppFound;
			}

		}
		return mediaAppFound;
	}

	protected ArrayList<ResolveInfo> getMediaApps() {

		PackageManager pm = getPackageManager();
		Intent mediaIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
		List<ResolveInfo> list = pm.queryBroadcastReceivers(mediaIntent, 0);
		return removeDuplicates(list, pm);
	}
	
	/**
	 * Keeps one receiver per application label, taking the first in query order.
	 */
	private ArrayList<ResolveInfo> removeDuplicates(List<ResolveInfo> list,
			PackageManager pm) {
		ArrayList<ResolveInfo> resultList = new ArrayList<ResolveInfo>();
		boolean duplicate = false;
		for (Iterator<ResolveInfo> iter = list.iterator(); iter.hasNext();) {
			ResolveInfo iterInfo = iter.next();
			/** get current app's name in this iteration */
			String label = iterInfo.activityInfo.applicationInfo.loadLabel(pm).toString();
			for (ResolveInfo info : resultList) {
				String infoLabel = info.activityInfo.applicationInfo.loadLabel(pm).toString();
				if (label.equals(infoLabel)) {
					duplicate = true;
					break;
				}
			}
			if (!duplicate)
				resultList.add(iterInfo);
			duplicate = false;
		}

		return resultList;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Finishes whatever the request code or result.
		finish();
	}

}
