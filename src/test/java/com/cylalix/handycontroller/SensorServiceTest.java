/*
 * Tests the gesture logic end to end. A proximity sensor added before Host.start is fed readings
 * through the shadow SensorManager, and the main looper's clock is moved forward between readings.
 * The broadcasts sent are then checked. read sends one reading, and cover makes a cover, hold,
 * uncover and wait. sent turns the broadcasts into short strings and clears them, so each
 * assertion sees only the latest gesture. assertShown checks the motion label and its left icon on
 * MainActivity.
 */
package com.cylalix.handycontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.ToastWithView.class)
public class SensorServiceTest {

	private static final String RECEIVER = "org.example.alpha.MediaButtonReceiver";
	/**
	 * Key codes as strings, so expected lists compare directly with what sent builds.
	 */
	private static final String NEXT = KeyEvent.KEYCODE_MEDIA_NEXT + "";
	private static final String PREVIOUS = KeyEvent.KEYCODE_MEDIA_PREVIOUS + "";
	private static final String PLAY_PAUSE = KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE + "";
	private static final String STOP = KeyEvent.KEYCODE_MEDIA_STOP + "";

	private final Host host = new Host();
	private Sensor sensor;
	private MainActivity main;

	/**
	 * Alpha is the only app installed unless a test adds others first. With appChosen, Alpha is
	 * saved with detection on and auto-launch off.
	 */
	private MainActivity start(boolean appChosen) {
		host.installMediaApp("org.example.alpha", "Alpha", true);
		if (appChosen) {
			HandyPreferencesHelper.getInstance().saveSharedPreferences(host.app,
					new HandyPreferences(true, false, "org.example.alpha"));
		}
		sensor = host.addProximitySensor();
		main = host.start();
		// Drops broadcasts sent during start, so sent returns only what gestures cause.
		shadowOf(host.app).clearBroadcastIntents();
		return main;
	}

	private void read(float distance) {
		// Reaches every listener registered for this sensor, which is the service while it is
		// listening.
		shadowOf((SensorManager) host.app.getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] {distance}).build());
	}

	/** Covers the sensor for the given time, uncovers it, then waits the given time. */
	private void cover(long coverMillis, long thenMillis) {
		read(0f);
		Host.idleFor(coverMillis);
		// MAX_RANGE reads as uncovered because it equals the maximum range Host gave the sensor.
		read(Host.MAX_RANGE);
		Host.idleFor(thenMillis);
	}

	private void musicPlaying(boolean playing) {
		shadowOf((AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE)).setIsMusicActive(playing);
	}

	/** What was sent since the last call: "code/action" per key event to the app, "code" per own broadcast. */
	private List<String> sent() {
		List<String> sent = new ArrayList<String>();
		for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
			// MEDIA_BUTTON intents are the key events sent to the chosen app, and each must go to
			// Alpha's receiver.
			if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
				assertEquals(RECEIVER, intent.getComponent().getClassName());
				KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
				sent.add(event.getKeyCode() + "/" + (event.getAction() == KeyEvent.ACTION_DOWN ? "down" : "up"));
			} else if ("com.cylalix.handycontroller.mediakey".equals(intent.getAction())) {
				sent.add(intent.getIntExtra("mediaKey", 0) + "");
			}
		}
		// Clearing means each call returns only what was sent since the previous call.
		shadowOf(host.app).clearBroadcastIntents();
		return sent;
	}

	private void assertShown(int word, int icon) {
		TextView motionType = (TextView) main.findViewById(R.id.motion_type);
		assertEquals(main.getString(word), motionType.getText().toString());
		// Index 0 of getCompoundDrawables is the drawable on the left of the text.
		assertEquals(icon, shadowOf(motionType.getCompoundDrawables()[0]).getCreatedFromResId());
	}

	@Test
	public void shortCoverSendsNextToTheChosenApp() {
		start(true);
		musicPlaying(true);

		// Covered 300 ms, then free for 401 ms: one short cover, which is sent as NEXT once the
		// quiet after it passes 400 ms.
		cover(300, 401);

		assertEquals(Arrays.asList(NEXT + "/down", NEXT + "/up", NEXT), sent());
		assertShown(R.string.next, R.drawable.media_next_blue);
	}

	@Test
	public void gestureTimingRules() {
		start(true);
		musicPlaying(true);
		// A 500 ms cover still counts as short. With only 399 ms of quiet afterwards, nothing is
		// sent yet, because a second cover could still follow.
		cover(500, 399);
		assertEquals(Arrays.asList(), sent());
		// Two more ms make 401 ms of quiet, so the single cover is sent as NEXT.
		Host.idleFor(2);
		assertEquals(Arrays.asList(NEXT + "/down", NEXT + "/up", NEXT), sent());

		// Two 150 ms covers 100 ms apart make one double move, sent as PREVIOUS after 401 ms of
		// quiet.
		cover(150, 100);
		cover(150, 401);
		assertEquals(Arrays.asList(PREVIOUS + "/down", PREVIOUS + "/up", PREVIOUS), sent());

		// At 501 ms the cover is past the short limit and counts as a hover: PLAY_PAUSE is sent
		// with no wait afterwards and shown as pause.
		cover(501, 0);
		assertEquals(Arrays.asList(PLAY_PAUSE + "/down", PLAY_PAUSE + "/up", PLAY_PAUSE), sent());
		assertShown(R.string.pause, R.drawable.media_pause_blue);

		// 1200 ms is still a hover, so PLAY_PAUSE again.
		cover(1200, 0);
		assertEquals(Arrays.asList(PLAY_PAUSE + "/down", PLAY_PAUSE + "/up", PLAY_PAUSE), sent());

		// 1201 ms is a hold, sent as STOP.
		cover(1201, 0);
		assertEquals(Arrays.asList(STOP + "/down", STOP + "/up", STOP), sent());
		assertShown(R.string.stop, R.drawable.media_stop_blue);

		// With no music playing, a short cover sends PLAY_PAUSE and shows play, instead of NEXT.
		musicPlaying(false);
		cover(300, 401);
		assertEquals(Arrays.asList(PLAY_PAUSE + "/down", PLAY_PAUSE + "/up", PLAY_PAUSE), sent());
		assertShown(R.string.play, R.drawable.media_play_blue);

		// An 800 ms hover while music is stopped sends only the app's own mediakey broadcast, with
		// no key events to the app.
		cover(800, 0);
		assertEquals(Arrays.asList(PLAY_PAUSE), sent());
	}

	@Test
	public void withNoAppChosenTheScreenAsksForOne() {
		start(false);
		musicPlaying(true);

		cover(300, 401);

		// With no app chosen, only the own broadcast goes out. The screen asks for an app with
		// set_media_app and starts the animated background on the choice view.
		assertEquals(Arrays.asList(NEXT), sent());
		assertShown(R.string.next, R.drawable.media_next_blue);
		assertEquals(main.getString(R.string.set_media_app), ShadowToast.getTextOfLatestToast());
		AnimationDrawable animation = (AnimationDrawable) main.findViewById(R.id.mediaPlayer_choice).getBackground();
		assertEquals(R.drawable.anim, shadowOf(animation).getCreatedFromResId());
		assertTrue(animation.isRunning());
	}

	@Test
	public void detectionButtonStopsAndStartsListening() {
		start(true);
		musicPlaying(true);
		TextView button = (TextView) main.findViewById(R.id.sensorListenerCommuter);

		// Turning detection off releases the wake lock, resets the motion label to none and
		// crosses out the notification icon; after that, a cover sends nothing.
		button.performClick();
		assertFalse(main.sensorService.isSensorListening());
		assertEquals(main.getString(R.string.start_motion_detection), button.getText().toString());
		assertShown(R.string.none, R.drawable.open_hand_blue_hdpi);
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertEquals(R.drawable.logo_handy_notif_crossed2, host.notification().getSmallIcon().getResId());
		cover(300, 401);
		assertEquals(Arrays.asList(), sent());

		button.performClick();
		assertTrue(main.sensorService.isSensorListening());
		assertEquals(main.getString(R.string.stop_motion_detection), button.getText().toString());
		assertEquals(R.drawable.logo_handy_notif, host.notification().getSmallIcon().getResId());
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		cover(300, 401);
		assertEquals(Arrays.asList(NEXT + "/down", NEXT + "/up", NEXT), sent());

		button.performClick();
		// Stopping detection and then destroying the service leaves the wake lock released.
		host.service.destroy();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void ongoingNotificationOpensMainActivityAndGoesWithTheService() throws Exception {
		start(true);
		Notification notification = host.notification();
		assertEquals(main.getString(R.string.app_name), shadowOf(notification).getContentTitle().toString());
		assertEquals(main.getString(R.string.notification_tap), shadowOf(notification).getContentText().toString());
		// FLAG_ONGOING_EVENT keeps the notification from being dismissed while the service runs.
		assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

		PendingIntent tap = notification.contentIntent;
		// Sending the content intent opens MainActivity with Alpha preselected at index 0 and
		// detection on.
		tap.send();
		Intent opened = shadowOf(host.app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(0, opened.getIntExtra("mediaAppInUseIndex", -1));
		assertTrue(opened.getBooleanExtra("motionDetection", false));

		// Destroying the service removes notification id 1 and releases the wake lock.
		host.service.destroy();
		assertNull(host.notification());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void mediaReceiversAreOnePerLabel() {
		host.installMediaApp("org.example.beta", "Beta", true);
		host.installMediaApp("org.example.betacopy", "Beta", true);
		start(true);

		// beta and betacopy share the label Beta, so of the three packages the service keeps two
		// receivers.
		assertEquals(2, host.service.get().getMediaReceivers().size());
	}
}
