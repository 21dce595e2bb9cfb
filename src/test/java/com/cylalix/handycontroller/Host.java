/*
 * Test fixture shared by the Robolectric tests. It installs fake media packages and a proximity
 * sensor into the shadow package and sensor managers, then drives the real launch path. start must
 * follow the installs and saved preferences, because SplashScreen gathers them while it runs.
 * start keeps the splash controller, the intent the splash started, the service controller and the
 * MainActivity controller for tests to inspect. idle and idleFor advance the main looper, which is
 * where posted work and delayed steps run.
 */
package com.cylalix.handycontroller;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.Executor;

/**
 * Does the host's part for the tests: installs media apps and a proximity sensor, and starts the
 * app from its launcher intent through SplashScreen to MainActivity bound to a real SensorService.
 */
class Host {

	/**
	 * Maximum range of the fake proximity sensor; the tests send this value to mean uncovered and
	 * 0 to mean covered.
	 */
	static final float MAX_RANGE = 5f;

	/**
	 * Robolectric's application for the current test, so a second Host made in the same test
	 * shares its package manager and saved preferences.
	 */
	final Application app = RuntimeEnvironment.getApplication();
	ActivityController<SplashScreen> splash;
	Intent mainIntent;
	ServiceController<SensorService> service;
	ActivityController<MainActivity> main;

	/** A package with a MEDIA_BUTTON receiver, its label and icon, and a launcher activity if asked. */
	ActivityInfo installMediaApp(String packageName, String label, boolean launchable) {
		ApplicationInfo appInfo = new ApplicationInfo();
		appInfo.packageName = packageName;
		appInfo.nonLocalizedLabel = label;
		ActivityInfo receiver = new ActivityInfo();
		receiver.packageName = packageName;
		receiver.name = packageName + ".MediaButtonReceiver";
		receiver.applicationInfo = appInfo;
		PackageInfo packageInfo = new PackageInfo();
		packageInfo.packageName = packageName;
		packageInfo.applicationInfo = appInfo;
		shadowOf(app.getPackageManager()).installPackage(packageInfo);
		// The receiver with a MEDIA_BUTTON filter is what lets a query for that action find the
		// package as a media app.
		shadowOf(app.getPackageManager()).addOrUpdateReceiver(receiver);
		shadowOf(app.getPackageManager()).addIntentFilterForReceiver(
				new ComponentName(packageName, receiver.name), new IntentFilter(Intent.ACTION_MEDIA_BUTTON));
		// The icon color is the label's hash, so a test can tell which app's icon is shown;
		// MainActivityTest compares getColor with "Beta".hashCode().
		shadowOf(app.getPackageManager()).setUnbadgedApplicationIcon(packageName, new ColorDrawable(label.hashCode()));
		// Without the launcher activity, the package has no launch intent; MainActivityTest relies
		// on this to make auto-launch fail with unable_to_launch.
		if (launchable) {
			ComponentName player = new ComponentName(packageName, packageName + ".Player");
			shadowOf(app.getPackageManager()).addActivityIfNotPresent(player);
			IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
			launcher.addCategory(Intent.CATEGORY_LAUNCHER);
			shadowOf(app.getPackageManager()).addIntentFilterForActivity(player, launcher);
		}
		return receiver;
	}

	Sensor addProximitySensor() {
		Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
		shadowOf(sensor).setMaximumRange(MAX_RANGE);
		// Registered with the shadow SensorManager so a lookup of the proximity type finds it;
		// SensorServiceTest adds it before start so the service can listen to it.
		shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(sensor);
		return sensor;
	}

	MainActivity start() {
		// The splash task's background work runs in place; its second of sleep still passes.
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			@Override
			public void execute(Runnable command) {
				command.run();
			}
		});
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		splash = Robolectric.buildActivity(SplashScreen.class, launch).setup();
		// Runs what SplashScreen posted to the main looper, including the task's completion, which
		// starts MainActivity.
		idle();
		// The splash starts MainActivity for a result; the extras of that intent carry what the
		// splash gathered, and tests read them through mainIntent.
		mainIntent = shadowOf(splash.get()).getNextStartedActivityForResult().intent;
		// Robolectric creates no service on bind: create it and hand its binder to bindService.
		Intent bindIntent = new Intent(app, SensorService.class).putExtras(mainIntent);
		// The main intent's extras are copied in so that create and onBind see the values
		// MainActivity was started with.
		service = Robolectric.buildService(SensorService.class, bindIntent).create();
		// Registering this binder for the component makes MainActivity's bindService connect to
		// this very instance, so host.service and main.sensorService are the same service.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, SensorService.class), service.get().onBind(bindIntent));
		main = Robolectric.buildActivity(MainActivity.class, mainIntent).setup();
		// Idles again so the service connection, which Robolectric posts to the main looper,
		// reaches MainActivity before the tests look at it.
		idle();
		return main.get();
	}

	Notification notification() {
		// Returns the notification posted with id 1, or null once it has been removed, as after
		// the service is destroyed.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void idleFor(long millis) {
		// Moves the main looper's clock forward by millis and runs everything that comes due; the
		// gesture and back-press tests time their steps with this.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Robolectric's toasts have no view, which Android's have; MainActivity reads it. */
	@Implements(Toast.class)
	public static class ToastWithView extends ShadowToast {
		@Implementation
		protected static Toast makeText(Context context, CharSequence text, int duration) {
			Toast toast = ShadowToast.makeText(context, text, duration);
			// The TextView gives the toast a view, so getView is non-null as it is on a device.
			toast.setView(new TextView(context));
			return toast;
		}

		@Implementation
		protected static Toast makeText(Context context, int resId, int duration) {
			// Resolves the string first and goes through the overload above, so toasts built from
			// a resource id get a view too.
			return makeText(context, context.getString(resId), duration);
		}
	}
}
