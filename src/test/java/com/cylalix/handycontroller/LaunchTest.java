/*
 * Runs the whole launch through Host with three media packages, two of which share the label Beta,
 * and a running task whose top activity is Beta's Player. It checks what SplashScreen passed to
 * MainActivity in the intent extras: one receiver per label, no preselected app, motion detection
 * on, auto-launch off, and media apps reported as running. It also checks that MainActivity ends
 * up bound to a service that is listening.
 */
package com.cylalix.handycontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.ToastWithView.class)
public class LaunchTest {

	@Test
	public void launcherOpensSplashThenMainActivityBoundToTheService() {
		Host host = new Host();
		host.installMediaApp("org.example.alpha", "Alpha", true);
		host.installMediaApp("org.example.beta", "Beta", true);
		host.installMediaApp("org.example.betacopy", "Beta", true);
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName("org.example.beta", "org.example.beta.Player");
		shadowOf((ActivityManager) host.app.getSystemService(Context.ACTIVITY_SERVICE))
				.setTasks(Collections.singletonList(task));

		long started = System.currentTimeMillis();
		MainActivity main = host.start();

		assertTrue(host.app instanceof Application_HandyController);
		// Wall-clock time rather than looper time, because the splash task's sleep runs on this
		// thread when Host.start executes the task in place.
		assertTrue(System.currentTimeMillis() - started >= 1000);
		ArrayList<ResolveInfo> receivers = host.mainIntent.getParcelableArrayListExtra("mediaReceivers");
		// Three packages but only two labels, so the duplicate Beta is dropped.
		assertEquals(2, receivers.size());
		// -1 means no app is preselected: nothing was saved in this test, and the running Beta
		// task does not count as a choice.
		assertEquals(-1, host.mainIntent.getIntExtra("mediaAppInUseIndex", 0));
		assertTrue(host.mainIntent.getBooleanExtra("motionDetection", false));
		assertEquals(false, host.mainIntent.getBooleanExtra("autoLaunch", true));
		// True here because of the running task set above; without such a task, MainActivityTest
		// sees the no_media_apps_running toast.
		assertTrue(host.mainIntent.getBooleanExtra("mediaAppsExecuting", false));
		assertEquals(MainActivity.class.getName(), host.mainIntent.getComponent().getClassName());
		assertTrue(main.isBound);
		assertTrue(main.sensorService.isSensorListening());
	}
}
