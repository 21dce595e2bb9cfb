package com.cylalix.handycontroller;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Binder;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 
 * SensorService
 * <p>
 * Listens to the proximity sensor while holding a partial wake lock and turns
 * the user's gestures into media key commands:
 * 1) short cover and uncover: a gesture; one gesture sends next track (or play/pause when no music
 * is playing), two subsequent gestures send previous track
 * 2) longer cover: play/pause
 * 3) long cover: stop
 * 
 */

public class SensorService extends Service implements SensorEventListener {

	/**
	 * Media key value that asks the main screen to prompt for a media app.
	 */
	protected static final int NO_MEDIA_APP_SET = Integer.MIN_VALUE;

	private final String ACTION_MEDIA_BUTTON = "android.intent.action.MEDIA_BUTTON";
	/** Notification ID **/
	private final int COVER_2_CONTROL_NOTIFICATION_ID = 1;
	private Sensor mSensor; /** Sensor object for working with proximity sensor data **/
	/** Cover time up to which a cover and uncover counts as one gesture **/
	private final int PAUSE_THRESHOLD = 500; 
	/** Cover time above which a stop command is sent **/
	private final int STOP_THRESHOLD = 1200; 
	/** Waiting time for a subsequent gesture before the command is sent **/
	private final int SUBSEQUENT_GESTURES_DELAY = 400;
	/** Tick interval of countDownTimer **/
	private final int COUNTDOWN_TIMER_INTERVAL = 1000;

	private CountDownTimer countDownTimer; /** Needed to delay a broadcast until the last subsequent gesture **/
	private AudioManager audioMgr;
	private PowerManager powerMgr; /** Needed to keep wakelock **/
	private NotificationManager mNotificationManager; /** Needed to show the ongoing notification **/
	private SensorManager mSensorManager;

	private PowerManager.WakeLock wl;

	private long near; /** Proximity sensor is "covered" **/
	private long far; /** Proximity sensor is "uncovered" **/
	private List<ResolveInfo> mediaReceivers; /** Media app's broadcast receivers **/
	private int gesturesCounter; /** counter of subsequent gestures, for single or double media key push command **/
	
	private boolean isSensorListening;
	private MediaApp mediaApp;

	/** activityIntent is required to access extras there **/
	private Intent activityIntent;

	@Override
	public void onCreate() {
		super.onCreate();

		isSensorListening = false;
		mediaReceivers = getMediaApps();
		powerMgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// The partial wake lock keeps the CPU running, so sensor events are still handled with the
		// screen off. It is released when listening stops and in stopService().
		wl = powerMgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "tag");
		wl.acquire();
	}
	
	protected MediaApp getMediaApp() {
		return mediaApp;
	}

	protected void setMediaApp(MediaApp mediaApp) {
		this.mediaApp = mediaApp;
	}

	protected boolean isSensorListening() {
		return isSensorListening;
	}

	protected void initService() {
		initSensorListening();
	}
	
	/**
	 * The chosen app is replaced on every call, but listening is only set up if it is not already
	 * running. mediaAppInfo and its activityInfo must be non-null.
	 */
	protected void initSensorListening(ResolveInfo mediaAppInfo) {
		mediaApp = new MediaApp(mediaAppInfo.activityInfo.packageName, mediaAppInfo.activityInfo.name);
		if (!isSensorListening) {
			initSensorListening();
		}
	}

	/**
	 * Registers the proximity sensor listener, prepares the gesture timer and
	 * shows the notification.
	 */
	private void initSensorListening() {
		audioMgr = (AudioManager) getSystemService(AUDIO_SERVICE);
		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		mSensor	= mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

		startSensorListening();
		gesturesCounter = 0;

		// The tick interval (1000) is longer than the whole countdown (400), so onTick never
		// fires. The timer only acts as a 400 ms delay before onFinish().
		countDownTimer = new CountDownTimer(SUBSEQUENT_GESTURES_DELAY,
				COUNTDOWN_TIMER_INTERVAL) {
			@Override
			public void onTick(long millisUntilFinished) {
			}

			@Override
			public void onFinish() {
				// Any count other than 1 or 2, for example three quick gestures, leaves key at -1,
				// which is not sent to the media app.
				int key = -1;
				if (gesturesCounter == 1) {
					if (audioMgr.isMusicActive())
						key = KeyEvent.KEYCODE_MEDIA_NEXT;
					else
						key = KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE;
				} else if (gesturesCounter == 2) {
					key = KeyEvent.KEYCODE_MEDIA_PREVIOUS;
				}

				// With no media app chosen, only the internal broadcast is sent. Otherwise the key
				// event also goes straight to the app's receiver.
				if (mediaApp == null) {
					broadcastMediaCommand(key, false, false);
					// Resetting the counter makes the next gesture start a new series.
					gesturesCounter = 0;
				} else {
					if (key != -1)
						sendMediaCommand(key);
					broadcastMediaCommand(key, false);
					gesturesCounter = 0;
				}
			}
		};
		isSensorListening = true;
		showNotification();
	}
	
	public List<ResolveInfo> getMediaReceivers() {
		return mediaReceivers;
	}

	protected boolean startSensorListening() {
		if (mSensorManager != null) {
			// Clearing near means an uncover reading that arrives before a fresh cover is ignored,
			// instead of being timed against an old cover.
			near = 0;
			if (!wl.isHeld())
				wl.acquire();
			mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
			isSensorListening = true;
		} else
			initSensorListening();

		// This method always returns true.
		return true;
	}

	protected boolean stopSensorListening() {
		boolean result = false;
		// Returns false only if listening was never set up; the flag is cleared either way.
		if (mSensorManager != null) {
			mSensorManager.unregisterListener(this);
			// A gesture still waiting for its delay is dropped with the listening.
			countDownTimer.cancel();
			gesturesCounter = 0;
			if (wl.isHeld())
				wl.release();
			isSensorListening = false;
			result = true;
		}
		else
			isSensorListening = false;

		return result;
	}

	/**
	 * Shows the ongoing notification that opens the main activity.
	 */
	private void showNotification() {
		if (mNotificationManager == null)
			mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
		.setSmallIcon(R.drawable.logo_handy_notif)
		.setContentTitle(getString(R.string.app_name))
		.setContentText(getString(R.string.notification_tap));

		Intent intent = new Intent(this, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP	| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// activityIntent is assigned only in onBind(), so this needs a client to have bound first.
		// Its extras are handed back to MainActivity.
		if (activityIntent.getExtras() != null)
			intent.putExtras(activityIntent.getExtras());
		// Both notification variants use request code 0, so FLAG_UPDATE_CURRENT replaces the
		// extras of the single shared PendingIntent.
		PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(resultPendingIntent);

		Notification notification = mBuilder.build();
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		// Reusing ID 1 replaces the previous notification rather than adding a second one.
		// stopService() cancels the same ID.
		mNotificationManager.notify(COVER_2_CONTROL_NOTIFICATION_ID, notification);

	}

	private void showNotification(int drawableId) {
		if (mNotificationManager == null)
			mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				this)
				.setSmallIcon(drawableId)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(getString(R.string.notification_tap));

		Intent intent = new Intent(this, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		if (activityIntent.getExtras() != null)
			intent.putExtras(activityIntent.getExtras());

		PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(resultPendingIntent);
		Notification notification = mBuilder.build();
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		mNotificationManager.notify(COVER_2_CONTROL_NOTIFICATION_ID, notification);
	}

	protected void updateNotification(boolean isServiceActive) {
		if (mNotificationManager == null)
			mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// An inactive service is shown with the crossed-out icon.
		if (isServiceActive)
			showNotification(R.drawable.logo_handy_notif);
		else
			showNotification(R.drawable.logo_handy_notif_crossed2);
	}

	/**
	 * Class used for the client Binder.  Because we know this service always
	 * runs in the same process as its clients, we don't need to deal with IPC.
	 */
	public class MyLocalBinder extends Binder {
		SensorService getService() {
			return SensorService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// The binding intent is kept so its extras can be copied into the notification's intent.
		activityIntent = intent;
		return mBinder;
	}

	private final IBinder mBinder = new MyLocalBinder();

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Any reading below the maximum range counts as covered. Each such reading moves the cover
		// start forward.
		if (event.values[0] != mSensor.getMaximumRange())
			near = SystemClock.uptimeMillis();
		else if (near != 0) {
			far = SystemClock.uptimeMillis();
			processTimeDiff(near, far);
		}
	}

	/**
	 * 
	 * @param startTime
	 * 			Time when the user covered the proximity sensor.
	 * @param finishTime
	 * 			Time when the user uncovered the proximity sensor.
	 * 
	 * Picks the media command from how long the sensor stayed covered.
	 */
	private void processTimeDiff(long startTime, long finishTime) {

		int key;
		/**
		 * If the timeDiff exceeds the threshold, we assume that right now user
		 * as a command wants to STOP the music.
		 */
		long timeDiff = finishTime - startTime;
		// Examples: 300 ms is a gesture, 800 ms is play/pause, 1500 ms is stop. Exactly 500 ms
		// counts as a gesture; exactly 1200 ms counts as play/pause.
		if (timeDiff > STOP_THRESHOLD) {
			key = KeyEvent.KEYCODE_MEDIA_STOP;
		} else if (timeDiff <= PAUSE_THRESHOLD) {
			/** this is a gesture */
			/** cancels the old delayed action and restarts a new one */
			if (gesturesCounter > 0)
				countDownTimer.cancel();

			gesturesCounter++;
			countDownTimer.start();
			return;
		} else {
			key = KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE;
			// When nothing is playing, play/pause is only broadcast internally and is not sent to
			// the media app.
			if (!audioMgr.isMusicActive()) {
				broadcastMediaCommand(key, key == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, false);
				return;
			}
		}

		if (mediaApp == null) {
			// "paused" is true for play/pause and false for stop.
			broadcastMediaCommand(key, key == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, false);
		} else {
			sendMediaCommand(key);
			broadcastMediaCommand(key, key == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		}
	}

	/**
	 * Unlike the three-argument variant, this one leaves "active" unset.
	 */
	private void broadcastMediaCommand(int key, boolean paused) {
		/** Broadcasts the media key and the paused state **/
		Intent i = new Intent();
		i.setAction("com.cylalix.handycontroller.mediakey");
		i.putExtra("mediaKey", key);
		i.putExtra("paused", paused);
		sendBroadcast(i);
	}

	private void broadcastMediaCommand(int key, boolean paused, boolean active) {
		/** Broadcasts the media key, the paused state and the active flag **/
		Intent i = new Intent();
		i.setAction("com.cylalix.handycontroller.mediakey");
		i.putExtra("mediaKey", key);
		i.putExtra("paused", paused);
		i.putExtra("active", active);
		sendBroadcast(i);
	}

	/**
	 * mediaApp must be non-null. A press is a down event then an up event, both stamped with the
	 * same time and both sent explicitly to the chosen receiver.
	 */
	private void sendMediaCommand(int key) {
		long eventtime = SystemClock.uptimeMillis();

		Intent downIntent = new Intent(ACTION_MEDIA_BUTTON, null);
		KeyEvent downEvent= new KeyEvent(eventtime, eventtime, KeyEvent.ACTION_DOWN, key, 0);
		downIntent.putExtra(Intent.EXTRA_KEY_EVENT, downEvent);

		Intent upIntent = new Intent(ACTION_MEDIA_BUTTON, null);
		KeyEvent upEvent = new KeyEvent(eventtime, eventtime, KeyEvent.ACTION_UP, key, 0);
		upIntent.putExtra(Intent.EXTRA_KEY_EVENT, upEvent);

		downIntent.setComponent(new ComponentName(mediaApp.getPackageName(), mediaApp.getReceiverName()));
		upIntent.setComponent(new ComponentName(mediaApp.getPackageName(), mediaApp.getReceiverName()));

		sendOrderedBroadcast(downIntent, null);
		sendOrderedBroadcast(upIntent, null);
	}

	protected List<ResolveInfo> getMediaApps() {

		PackageManager pm = getPackageManager();
		Intent mediaIntent = new Intent(ACTION_MEDIA_BUTTON);
		List<ResolveInfo> list = pm.queryBroadcastReceivers(mediaIntent, 0);
		return removeDuplicates(list, pm);
	}
	
	/**
	 * Receivers are deduplicated by application label, not by package. The first one in query
	 * order is kept, and different apps with the same label collapse into one entry.
	 */
	private List<ResolveInfo> removeDuplicates(List<ResolveInfo> list, PackageManager pm) {
		List<ResolveInfo> resultList = new ArrayList<ResolveInfo>();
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
	
	private class MediaApp {
		private String packageName;
		private String receiverName;

		public MediaApp(String packageName, String receiverName) {
			super();
			this.packageName = packageName;
			this.receiverName = receiverName;
		}

		public String getPackageName() {
			return packageName;
		}

		public String getReceiverName() {
			return receiverName;
		}

		/**
		 * Comparing against a String matches on the package name. Comparing against anything else
		 * uses identity.
		 */
		@Override
		public boolean equals(Object o) {
			if (o instanceof String) {
				return ((String)o).equals(packageName);
			} else {
				return super.equals(o);
			}
		}

		@Override
		public int hashCode() {
			// The hash is based on the package name, so packageName must be non-null.
			return packageName.hashCode();
		}
	}

	private void stopService() {
		stopSensorListening();
		// This releases the wake lock taken in onCreate(), unless stopping the listening already did.
		if (wl.isHeld())
			wl.release();
		if (mNotificationManager != null)
			mNotificationManager.cancel(COVER_2_CONTROL_NOTIFICATION_ID);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		stopService();
	}

}
