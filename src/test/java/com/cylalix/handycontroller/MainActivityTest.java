/*
 * Drives MainActivity through Host. Each test saves preferences and installs fake media apps
 * before start, because the splash reads them while launching. It then acts through views, list
 * dialogs, the options menu, back presses or sensor events. Results are read from view text,
 * toasts, the notification's small icon, the records of started and stopped components, and the
 * broadcasts sent. The Host field is the only shared state, and JUnit creates it fresh for each
 * test.
 */
package com.cylalix.handycontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.ToastWithView.class)
public class MainActivityTest {

	private final Host host = new Host();

	/**
	 * Writes the preferences the next Host.start reads, so it has an effect only when called
	 * before start.
	 */
	private void save(boolean motionDetection, boolean autoLaunch, String packageName) {
		HandyPreferencesHelper.getInstance().saveSharedPreferences(host.app,
				new HandyPreferences(motionDetection, autoLaunch, packageName));
	}

	private String text(MainActivity main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	/**
	 * The small icon shows the detection state: logo_handy_notif while listening,
	 * logo_handy_notif_crossed2 when stopped.
	 */
	private int notificationIcon() {
		return host.notification().getSmallIcon().getResId();
	}

	@Test
	public void mainScreenShowsThePreselectedAppAndState() {
		host.installMediaApp("org.example.alpha", "Alpha", true);
		host.installMediaApp("org.example.beta", "Beta", true);
		save(true, false, "org.example.beta");

		MainActivity main = host.start();

		// Beta is second in the receiver list after Alpha, so the saved package name maps to index
		// 1.
		assertEquals(1, host.mainIntent.getIntExtra("mediaAppInUseIndex", -1));
		assertEquals("Beta", text(main, R.id.label));
		// Host gave each app a ColorDrawable of its label's hash, so matching the color proves
		// Beta's icon is shown.
		assertEquals("Beta".hashCode(), ((ColorDrawable) ((ImageView) main.findViewById(R.id.icon)).getDrawable()).getColor());
		assertEquals(main.getString(R.string.stop_motion_detection), text(main, R.id.sensorListenerCommuter));
		assertFalse(((CheckBox) main.findViewById(R.id.auto_launch)).isChecked());
		// No running task was set, so the screen reports that no media app is running.
		assertEquals(main.getString(R.string.no_media_apps_running), ShadowToast.getTextOfLatestToast());
		assertTrue(main.sensorService.isSensorListening());
		assertEquals(R.drawable.logo_handy_notif, notificationIcon());
	}

	@Test
	public void choosingAnAppInTheDialogSelectsItAndStartsListening() {
		host.installMediaApp("org.example.alpha", "Alpha", true);
		host.installMediaApp("org.example.beta", "Beta", true);
		save(false, false, "org.example.alpha");
		MainActivity main = host.start();
		// Saved with motion detection off, so the screen starts stopped, with a crossed-out
		// notification icon.
		assertEquals(main.getString(R.string.start_motion_detection), text(main, R.id.sensorListenerCommuter));
		assertEquals(R.drawable.logo_handy_notif_crossed2, notificationIcon());
		assertFalse(main.sensorService.isSensorListening());

		main.findViewById(R.id.mediaPlayer_choice).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof CustomListDialog && dialog.isShowing());
		ListView list = (ListView) dialog.findViewById(R.id.list);
		assertEquals(2, list.getAdapter().getCount());
		// getView with a null convertView inflates a new row, so row 1's name and icon can be read
		// without scrolling.
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("Beta", ((TextView) row.findViewById(R.id.media_app_name)).getText().toString());
		assertNotNull(((ImageView) row.findViewById(R.id.icon)).getDrawable());

		// Choosing a row selects that app and turns listening on, even though it was off. It also
		// updates the notification and dismisses the dialog.
		shadowOf(list).performItemClick(1);

		assertEquals("Beta", text(main, R.id.label));
		assertEquals(main.getString(R.string.stop_motion_detection), text(main, R.id.sensorListenerCommuter));
		assertTrue(main.sensorService.isSensorListening());
		assertNotNull(main.sensorService.getMediaApp());
		assertEquals(R.drawable.logo_handy_notif, notificationIcon());
		assertFalse(dialog.isShowing());
	}

	@Test
	public void autoLaunchStartsTheChosenAppOrSaysItCannot() {
		host.installMediaApp("org.example.alpha", "Alpha", true);
		host.installMediaApp("org.example.beta", "Beta", false);
		// Auto-launch is saved on, with Alpha, which has a launcher activity, so start launches
		// Alpha's Player at once.
		save(true, true, "org.example.alpha");

		MainActivity main = host.start();

		Intent launched = shadowOf(main).getNextStartedActivity();
		assertEquals("org.example.alpha.Player", launched.getComponent().getClassName());

		main.findViewById(R.id.mediaPlayer_choice).performClick();
		// Beta was installed without a launcher activity, so choosing it starts nothing and shows
		// unable_to_launch, yet the label still changes to Beta.
		shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list)).performItemClick(1);

		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals(main.getString(R.string.unable_to_launch), ShadowToast.getTextOfLatestToast());
		assertEquals("Beta", text(main, R.id.label));
	}

	@Test
	public void helpItemOpensTheFourInstructions() {
		MainActivity main = host.start();

		// Performs the options-menu item action_help the way a tap in the menu would.
		main.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.action_help, 0);

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof CustomListDialog && dialog.isShowing());
		ListView list = (ListView) dialog.findViewById(R.id.list);
		ListAdapter adapter = list.getAdapter();
		assertEquals(4, adapter.getCount());
		// Expected values for rows 0 to 3, in order; every row also has the same open_hand icon,
		// checked below.
		int[] words = {R.string.one_move, R.string.two_moves, R.string.hover, R.string.hold};
		int[] subTexts = {R.string.sub_text_one_move, R.string.sub_text_two_moves, R.string.sub_text_hover,
				R.string.sub_text_hold};
		int[] moveIcons = {R.drawable.play_next_blue, R.drawable.previous_blue, R.drawable.pause_blue,
				R.drawable.stop_blue};
		for (int i = 0; i < 4; i++) {
			View row = adapter.getView(i, null, list);
			assertEquals(main.getString(words[i]), ((TextView) row.findViewById(R.id.row_text)).getText().toString());
			assertEquals(main.getString(subTexts[i]),
					((TextView) row.findViewById(R.id.row_sub_text)).getText().toString());
			assertEquals(moveIcons[i],
					shadowOf(row.findViewById(R.id.move_type_icon).getBackground()).getCreatedFromResId());
			assertEquals(R.drawable.open_hand,
					shadowOf(row.findViewById(R.id.move_icon).getBackground()).getCreatedFromResId());
			TextView explanation = (TextView) row.findViewById(R.id.row_explanation);
			// Only the first instruction has an explanation; rows without one hide the explanation
			// view entirely.
			assertEquals(i == 0 ? View.VISIBLE : View.GONE, explanation.getVisibility());
			if (i == 0) {
				assertEquals(main.getString(R.string.sub_text_one_move_explanation), explanation.getText().toString());
			}
		}
	}

	@Test
	public void settingsSavedOnLeavingArePassedToTheNextStart() {
		host.installMediaApp("org.example.alpha", "Alpha", false);
		host.installMediaApp("org.example.beta", "Beta", false);
		MainActivity main = host.start();
		// Nothing has been saved yet, so no app is preselected.
		assertEquals(-1, host.mainIntent.getIntExtra("mediaAppInUseIndex", 0));
		main.findViewById(R.id.mediaPlayer_choice).performClick();
		shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list)).performItemClick(1);
		// Detection is on by default and stays on after the choice, so this click turns it off;
		// the restarted screen then shows start_motion_detection.
		main.findViewById(R.id.sensorListenerCommuter).performClick();
		((CheckBox) main.findViewById(R.id.auto_launch)).setChecked(true);
		// Pausing the screen saves the settings. The new Host shares the same application and its
		// preferences, so its start reads them.
		host.main.pause();

		Host next = new Host();
		MainActivity restarted = next.start();

		assertEquals(1, next.mainIntent.getIntExtra("mediaAppInUseIndex", -1));
		assertEquals("Beta", text(restarted, R.id.label));
		assertTrue(((CheckBox) restarted.findViewById(R.id.auto_launch)).isChecked());
		assertEquals(restarted.getString(R.string.start_motion_detection),
				text(restarted, R.id.sensorListenerCommuter));
	}

	@Test
	public void secondBackWithinTwoSecondsStopsTheServiceAndCloses() {
		MainActivity main = host.start();
		// Counts the toasts already shown, so only those from the presses below are compared.
		int toasts = ShadowToast.shownToastCount();

		main.onBackPressed();
		assertEquals(main.getString(R.string.press_back_again), ShadowToast.getTextOfLatestToast());
		// 2001 ms is just past a two-second window, so the next press counts as a first press
		// again: it shows a second toast instead of closing.
		Host.idleFor(2001);
		main.onBackPressed();
		assertFalse(main.isFinishing());
		assertEquals(toasts + 2, ShadowToast.shownToastCount());
		// Comes at once, inside the window, so this press finishes the activity.
		main.onBackPressed();

		assertTrue(main.isFinishing());
		// MainActivity finishes with REQUEST_CODE as its result and stops SensorService.
		assertEquals(Application_HandyController.REQUEST_CODE, shadowOf(main).getResultCode());
		assertEquals(SensorService.class.getName(),
				shadowOf(host.app).getNextStoppedService().getComponent().getClassName());
		// Delivering that result to SplashScreen makes the splash underneath close as well.
		shadowOf(host.splash.get()).receiveResult(host.mainIntent, shadowOf(main).getResultCode(), null);
		assertTrue(host.splash.get().isFinishing());
	}

	@Test
	public void screenRecreatedWhileTheServiceRunsBindsToItAgain() {
		host.installMediaApp("org.example.alpha", "Alpha", true);
		save(true, false, "org.example.alpha");
		host.start();
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(host.app, SensorService.class);
		// ActivityManager now reports SensorService as running before the screen is recreated,
		// which is the situation the test name describes.
		shadowOf((ActivityManager) host.app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Arrays.asList(running));

		MainActivity main = host.main.recreate().get();
		// Idles so the recreated screen's new service connection is delivered.
		Host.idle();
		main.findViewById(R.id.sensorListenerCommuter).performClick();

		// The click reached the service instance Host created, so the new screen is bound to that
		// same instance.
		assertFalse(host.service.get().isSensorListening());
		assertEquals(main.getString(R.string.start_motion_detection), text(main, R.id.sensorListenerCommuter));
		// Two presses with no time between them fall inside the window and close the screen.
		main.onBackPressed();
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}

	@Test
	public void nearReadingSendsNextToTheMostRecentlyActiveApp() {
		host.installMediaApp("org.example.alpha", "Alpha", true);
		host.installMediaApp("org.example.beta", "Beta", true);
		List<ActivityManager.RunningServiceInfo> services = new ArrayList<ActivityManager.RunningServiceInfo>();
		for (String packageName : Arrays.asList("org.example.alpha", "org.example.beta")) {
			ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
			info.service = new ComponentName(packageName, packageName + ".PlaybackService");
			// Alpha's service has the later lastActivityTime, 700 against 400, so Alpha counts as
			// the most recently active app.
			info.lastActivityTime = packageName.endsWith("alpha") ? 700 : 400;
			services.add(info);
		}
		MainActivity main = host.start();
		// Set only after start, so the launch itself sees no running services.
		shadowOf((ActivityManager) host.app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(services);
		shadowOf(host.app).clearBroadcastIntents();

		// Calls MainActivity directly with a reading of 0, meaning something is near, from a
		// proximity sensor built just for this event.
		main.onSensorChanged(SensorEventBuilder.newBuilder()
				.setSensor(host.addProximitySensor()).setValues(new float[] {0f}).build());

		List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
		// Exactly one key down and one key up for NEXT, both sent to Alpha's MEDIA_BUTTON
		// receiver; no app was saved, so the target comes from the running services.
		assertEquals(2, sent.size());
		int[] actions = {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP};
		for (int i = 0; i < 2; i++) {
			assertEquals(new ComponentName("org.example.alpha", "org.example.alpha.MediaButtonReceiver"),
					sent.get(i).getComponent());
			KeyEvent event = sent.get(i).getParcelableExtra(Intent.EXTRA_KEY_EVENT);
			assertEquals(KeyEvent.KEYCODE_MEDIA_NEXT, event.getKeyCode());
			assertEquals(actions[i], event.getAction());
		}
	}
}
