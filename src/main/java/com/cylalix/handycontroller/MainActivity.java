/*
 * Lets the user pick a media app, switch motion detection on or off in a bound SensorService, and
 * see the last media key the service reports. onCreate reads the launching intent's extras (app
 * list, selected index and flags), forwards them to the service and binds to it. Only once
 * onServiceConnected sets sensorService does it register the media key receiver and start or pause
 * listening according to motionDetectionSet. The button, dialog and item handlers then call
 * sensorService directly, and onPause saves the current choices through HandyPreferencesHelper.
 */
package com.cylalix.handycontroller;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements SensorEventListener so that onSensorChanged can send a "next" media key to the most
 * recently active media app.
 */
public class MainActivity extends SherlockActivity implements SensorEventListener{

    private TextView motionType;
    private RelativeLayout mediaPlayerSelector;
    private ImageView icon;
    private TextView label;
    /**
     * Stays null until it is chosen from the extras' index or from the dialog. onServiceConnected,
     * the receiver and onPause each check it for null.
     */
    private ResolveInfo mediaAppInUse;
    /**
     * Comes from the "mediaReceivers" extra. Without extras it stays null and the selector dialog
     * does not open.
     */
    private List<ResolveInfo> mediaApps;
    private PackageManager pm;
    /**
     * Stays null until onServiceConnected registers it. onBackPressed clears it after
     * unregistering, so onDestroy does not unregister it a second time.
     */
    private BroadcastReceiver mediaKey;
    private Button motionListenerBt;
    private CheckBox auto_launch;
    private CustomListDialog mediaPlayersDialog;
    private boolean mediaAppsExecuting;
    private HandyPreferencesHelper prefsHelper;
    private HandyPreferences prefs;
    protected boolean isBound;
    /**
     * Read only in onServiceConnected to decide whether the service starts listening. Without
     * extras it keeps its default of false.
     */
    protected boolean motionDetectionSet;
    protected SensorService sensorService;
    /**
     * Shared by both toast helpers so that a new toast is not stacked over one that is still
     * visible.
     */
    private Toast noMediaAppToast = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        pm = getPackageManager();
        motionType = (TextView) findViewById(R.id.motion_type);
        mediaPlayerSelector = (RelativeLayout) findViewById(R.id.mediaPlayer_choice);
        mediaPlayerSelector.setOnClickListener(mediaPlayerListener);
        icon = (ImageView) findViewById(R.id.icon);
        label = (TextView) findViewById(R.id.label);
        motionListenerBt = (Button) findViewById(R.id.sensorListenerCommuter);
        motionListenerBt.setOnClickListener(sensorServiceCommuterListener);
        auto_launch = (CheckBox) findViewById(R.id.auto_launch);

        //retrieving data from initialization
        Intent initIntent = getIntent();
        Bundle bundle = initIntent.getExtras();
        if(bundle != null){

            // The selected index below is looked up in this list, so it must be within the list's
            // range.
            mediaApps = bundle.getParcelableArrayList("mediaReceivers");

            //present selected media app
            int mediaAppInUseIndex = bundle.getInt("mediaAppInUseIndex",-1);
            // Here -1 means no "mediaAppInUse" index was passed, and the label and icon keep their
            // layout defaults.
            if(mediaAppInUseIndex!=-1){
                mediaAppInUse = mediaApps.get(mediaAppInUseIndex);
                label.setText(getMediaAppLabel(mediaAppInUse));
                icon.setImageDrawable(getMediaAppIcon(mediaAppInUse));
            }

            //indicate if some media app is executing
            mediaAppsExecuting = bundle.getBoolean("mediaAppsExecuting",false);

            //to set correct motion detection state
            boolean motion = bundle.getBoolean("motionDetection",true);
            if(motion){
                motionListenerBt.setText(R.string.stop_motion_detection);
                motionDetectionSet = true;
            }
            else{
                motionListenerBt.setText(R.string.start_motion_detection);
                motionDetectionSet = false;
            }

            //to set correct auto launch choice
            auto_launch.setChecked(bundle.getBoolean("autoLaunch",false));
            // With auto launch on, the app opens straight away. Otherwise the warning toast
            // appears only when no media app is reported as running.
            if(auto_launch.isChecked()) launchMediaApp();
            else if(!mediaAppsExecuting) showNoMediaAppsRunningToast();
        }
        //start service if it's not running, and bind to it either way
        // The same extras are forwarded so the service starts with the same selection and
        // flags as this screen.
        Intent serviceIntent = new Intent(this,SensorService.class);
        if(bundle != null)
            serviceIntent.putExtras(bundle);
        // sensorService is assigned only in onServiceConnected. A service that is already
        // running, for example when the screen is recreated, is bound as it is.
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

        // Saved values are loaded only here. onPause writes into this same object, or into a new
        // one if loading gave null.
        prefsHelper = HandyPreferencesHelper.getInstance();
        prefs = prefsHelper.loadSharedPreferences(this);
    }

    /**
     * Any exception is caught here, such as a null launch intent for a package without a launcher
     * activity, or a null mediaAppInUse. The user then gets a short toast and the package name
     * goes to the log.
     */
    private void launchMediaApp() {
        try{
            Intent launchIntent = getPackageManager()
                    .getLaunchIntentForPackage(mediaAppInUse.activityInfo.packageName);
            startActivity(launchIntent);
        }catch(Exception e){
            e.printStackTrace();
            try{
                // The inner try catches the exception raised when mediaAppInUse itself is null,
                // and logs a fixed message in its place.
                if(mediaAppInUse.activityInfo.packageName!=null) Log.e("Launch error",mediaAppInUse.activityInfo.packageName);
            }catch(Exception e1){
                Log.e("Launch error","mediaAppInUse.activityInfo.packageName is null");
            }
            Toast.makeText(this, R.string.unable_to_launch, Toast.LENGTH_SHORT).show();
        }
    }

    private ServiceConnection serviceConnection = new ServiceConnection(){

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast to the local binder works only when the service runs in this app's process.
            SensorService.MyLocalBinder binder = (SensorService.MyLocalBinder) service;
            sensorService = binder.getService();
            isBound = true;
            // The receiver is registered here, after the service exists, so every broadcast
            // handler can rely on sensorService. Each reconnect registers a fresh receiver into
            // mediaKey.
            registerBroadcast();
            if(motionDetectionSet){
                // Without a selected app the service is only initialised. With motion detection
                // off, only its notification is switched to the stopped state.
                if(mediaAppInUse!=null) sensorService.initSensorListening(mediaAppInUse);
                else sensorService.initService();
            }
            else sensorService.updateNotification(false);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. sensorService keeps its last reference.
            isBound = false;
        }
    };

    View.OnClickListener mediaPlayerListener = new View.OnClickListener(){

        @Override
        public void onClick(View v) {
            showMediaPlayersDialog();
        }
    };

    View.OnClickListener sensorServiceCommuterListener = new View.OnClickListener(){

        @Override
        public void onClick(View v) {
            // Toggles on the service's real listening state rather than on the button label.
            if(sensorService.isSensorListening()) stopSensorListening();
            else startSensorListening();
        }
    };

    private void startSensorListening() {
        boolean started;
        //the service has no media app yet but one is selected here
        if(sensorService.getMediaApp() == null && mediaAppInUse != null){
            sensorService.initSensorListening(mediaAppInUse);
            started = true;
        }
        else started = sensorService.startSensorListening();
        // On failure the button text stays as it was, so it still reflects the service's state.
        if(!started){
            Toast.makeText(this, R.string.sensor_service_not_started, Toast.LENGTH_SHORT).show();
        }
        else{
            motionListenerBt.setText(R.string.stop_motion_detection);
            sensorService.updateNotification(true);
        }
    }

    private void stopSensorListening() {
        boolean stopped = sensorService.stopSensorListening();
        if(!stopped)
            Toast.makeText(this, R.string.sensor_service_not_stopped, Toast.LENGTH_SHORT).show();
        else{
            motionListenerBt.setText(R.string.start_motion_detection);
            // Resets the gesture display to the idle open hand once listening stops.
            motionType.setText(R.string.none);
            motionType.setCompoundDrawablesWithIntrinsicBounds(R.drawable.open_hand_blue_hdpi, 0, 0, 0);
            sensorService.updateNotification(false);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try{
            if(prefs == null) prefs = new HandyPreferences();
            // The motion detection flag is derived from the button label, so it is true only when
            // the label exactly matches the stop text.
            prefs.setMotionDetection(motionListenerBt.getText().toString().equals(getString(R.string.stop_motion_detection)));
            prefs.setAutoLaunch(auto_launch.isChecked());
            // With no app selected, the saved package name keeps whatever value the loaded
            // preferences already held.
            if(mediaAppInUse!=null) prefs.setMediaAppPackageName(mediaAppInUse.activityInfo.packageName);
            prefsHelper.saveSharedPreferences(this, prefs);
        }catch(Exception e){
            // Exceptions while saving are logged and not rethrown, so pausing always finishes.
            Application_HandyController.logger.error("Exception caught saving shared preferences.", e);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases what a destroy without the double back press would leave registered or bound.
        if(mediaKey != null) unregisterReceiver(mediaKey);
        // After a double back press that stopped the service, isBound is already false and this is
        // skipped.
        if(isBound) unbindService(serviceConnection);
    }

    private CharSequence getMediaAppLabel(ResolveInfo info) {

        ApplicationInfo app = info.activityInfo.applicationInfo;
        // Both helpers use the PackageManager cached in onCreate to resolve the app's label and
        // icon.
        return app.loadLabel(pm);
    }

    private Drawable getMediaAppIcon(ResolveInfo info) {
        ApplicationInfo app = info.activityInfo.applicationInfo;
        return app.loadIcon(pm);
    }

    private void showMediaPlayersDialog(){
        if(mediaApps != null){
            MediaAppsAdapter mediaAppsAdapter = new MediaAppsAdapter(this, mediaApps);
            // A new dialog is built on each tap. The field keeps the latest one so the item
            // listener can dismiss it.
            mediaPlayersDialog = new CustomListDialog(this, R.layout.media_players, mediaAppsAdapter, mediaAppsListener);
            mediaPlayersDialog.show();
        }
    }

    AdapterView.OnItemClickListener mediaAppsListener = new AdapterView.OnItemClickListener(){

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {

            // A selection always turns motion detection on for the chosen app, whatever the button
            // showed before, and then closes the dialog.
            mediaAppInUse = mediaApps.get(position);
            label.setText(getMediaAppLabel(mediaAppInUse));
            icon.setImageDrawable(getMediaAppIcon(mediaAppInUse));
            if(auto_launch.isChecked()) launchMediaApp();
            // Marks an app as executing so later logic no longer treats the player as absent.
            mediaAppsExecuting = true;
            sensorService.initSensorListening(mediaAppInUse);
            motionListenerBt.setText(R.string.stop_motion_detection);
            sensorService.updateNotification(true);
            if(mediaPlayersDialog!= null && mediaPlayersDialog.isShowing()) mediaPlayersDialog.dismiss();
        }

    };

    private void registerBroadcast() {

        // Runs on the main thread for each broadcast with the service's action. For example,
        // KEYCODE_MEDIA_PLAY_PAUSE with "paused" set to true shows the pause text and icon.
        mediaKey = new BroadcastReceiver(){

            @Override
            public void onReceive(Context context, Intent intent) {
                // Extras from the service. "mediaKey" -1 means there is nothing to show.
                // NO_MEDIA_APP_SET asks the user to choose a media app. Other values are media
                // key codes.
                int key = intent.getIntExtra("mediaKey", -1);
                if(key!=-1){
                    switch (key){
                        case SensorService.NO_MEDIA_APP_SET:
                            showToast(R.string.set_media_app);
                            pressMediaPlayerSelector();
                            break;
                        case KeyEvent.KEYCODE_MEDIA_STOP:
                            motionType.setText(R.string.stop);
                            motionType.setCompoundDrawablesWithIntrinsicBounds(R.drawable.media_stop_blue, 0, 0, 0);
                            break;
                        case KeyEvent.KEYCODE_MEDIA_NEXT:
                            motionType.setText(R.string.next);
                            motionType.setCompoundDrawablesWithIntrinsicBounds(R.drawable.media_next_blue, 0, 0, 0);
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                            motionType.setText(R.string.previous);
                            motionType.setCompoundDrawablesWithIntrinsicBounds(R.drawable.media_previous_blue, 0, 0, 0);
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PLAY:
                            motionType.setText(R.string.play);
                            motionType.setCompoundDrawablesWithIntrinsicBounds(R.drawable.media_play_blue, 0, 0, 0);
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PAUSE:
                            motionType.setText(R.string.pause);
                            motionType.setCompoundDrawablesWithIntrinsicBounds(R.drawable.media_pause_blue, 0, 0, 0);
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                            if(intent.getBooleanExtra("paused",false)){
                                motionType.setText(R.string.pause);
                                motionType.setCompoundDrawablesWithIntrinsicBounds(R.drawable.media_pause_blue, 0, 0, 0);
                            }
                            else{
                                motionType.setText(R.string.play);
                                motionType.setCompoundDrawablesWithIntrinsicBounds(R.drawable.media_play_blue, 0, 0, 0);
                            }
                            break;
                        default: break;
                    }

                    // An "active" extra of false (the default is true) with no app selected also
                    // prompts for a choice. NO_MEDIA_APP_SET is excluded because its case already
                    // prompted.
                    if( key != SensorService.NO_MEDIA_APP_SET
                            && !intent.getBooleanExtra("active", true) && mediaAppInUse==null){
                        showToast(R.string.set_media_app);
                        pressMediaPlayerSelector();
                    }
                }
            }

        };

        // The action string must match the one the service broadcasts, or no key updates arrive.
        registerReceiver(mediaKey, new IntentFilter("com.cylalix.handycontroller.mediakey"));
    }

    protected void pressMediaPlayerSelector() {

        // The runnable is run at once on the calling thread and is not posted to any queue.
        final Runnable actionRunnable = new Runnable(){

            @Override
            public void run() {
                // The cast below assumes R.drawable.anim inflates to an AnimationDrawable.
                // Stopping a running animation first makes it replay from the first frame.
                mediaPlayerSelector.setBackgroundResource(R.drawable.anim);
                AnimationDrawable selectorAnimation = (AnimationDrawable) mediaPlayerSelector.getBackground();
                if(selectorAnimation.isRunning())selectorAnimation.stop();
                selectorAnimation.start();
            }
        };
        actionRunnable.run();
    }

    private void showNoMediaAppsRunningToast() {

        // A new toast is shown only if none exists or the previous one's window is no longer
        // visible, so repeated calls don't queue toasts.
        if(noMediaAppToast == null || noMediaAppToast.getView().getWindowVisibility() != View.VISIBLE){
            noMediaAppToast = Toast.makeText(getApplicationContext(), R.string.no_media_apps_running, Toast.LENGTH_SHORT);
            noMediaAppToast.show();
        }
    }

    private void showToast(int stringID) {
        // Shares the same toast field and visibility check as the no-media-app toast, so the two
        // never overlap.
        if(noMediaAppToast == null || noMediaAppToast.getView().getWindowVisibility() != View.VISIBLE){
            noMediaAppToast = Toast.makeText(getApplicationContext(), stringID, Toast.LENGTH_SHORT);
            noMediaAppToast.show();
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // A first value of exactly 0 counts as near and triggers a "next" key. Any other value
        // only shows "FAR".
        if(event.values[0] == 0){
            Toast.makeText(this, "NEAR", Toast.LENGTH_SHORT).show();
            sendNext();
        }
        else Toast.makeText(this, "FAR", Toast.LENGTH_SHORT).show();
    }
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Pairs a package that has a media button receiver with the last activity time of one of its
     * running services.
     */
    private class App_Entry {
        private String packageName;
        private String receiverName;
        private long lastActivityTime;
        public App_Entry(String packageName, String receiverName, long lastActivityTime) {
            this.packageName = packageName;
            this.receiverName = receiverName;
            this.lastActivityTime = lastActivityTime;
        }
        public String getPackageName() {
            return packageName;
        }
        public String getReceiverName() {
            return receiverName;
        }
        public long getLastActivityTime() {
            return lastActivityTime;
        }

        @Override
        public boolean equals(Object o) {
            // A String equal to the package name counts as equal. Any other object falls back to
            // identity. The hash uses the package name to match.
            if(o instanceof String) {
                return ((String) o).equals(packageName);
            }
            else return super.equals(o);
        }

        @Override
        public int hashCode() {
            return packageName.hashCode();
        }
    }

    private void sendNext(){
        // Collects each package that has an ACTION_MEDIA_BUTTON receiver together with a running
        // service. Only the first matching service supplies its time, because of the break.
        ArrayList<App_Entry> packageNames = new ArrayList<App_Entry>();
        PackageManager packageManager = getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        List<ResolveInfo> infoList = packageManager.queryBroadcastReceivers(intent, 0);
        ActivityManager mngr = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> runningServices = mngr.getRunningServices(Integer.MAX_VALUE);
        for(ResolveInfo r : infoList) {
            for(ActivityManager.RunningServiceInfo rs : runningServices) {
                ComponentName info = rs.service;
                if(r.activityInfo.packageName.equalsIgnoreCase(info.getPackageName())) {
                    packageNames.add(new App_Entry(r.activityInfo.packageName,r.activityInfo.name, rs.lastActivityTime));
                    break;
                }
            }
        }
        //find recently active package
        App_Entry recent = null;
        long shortestIdle = Long.MAX_VALUE;
        long curTime = System.currentTimeMillis();
        // The entry with the smallest idle time wins, which is the largest lastActivityTime. For
        // example, with times 5000 and 8000 the idles are curTime-5000 and curTime-8000, so the
        // 8000 entry is chosen.
        for(App_Entry ae : packageNames) {
            long idle = curTime - ae.getLastActivityTime();
            if(idle < shortestIdle) {
                shortestIdle = idle;
                recent = ae;
            }
        }
        // Down and up events share one uptime timestamp, so together they form a single press of
        // KEYCODE_MEDIA_NEXT.
        long now = SystemClock.uptimeMillis();
        Intent intentDown = new Intent(Intent.ACTION_MEDIA_BUTTON, null);
        intentDown.putExtra(
                Intent.EXTRA_KEY_EVENT,
                new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT,
                        0));
        Intent intentUp = new Intent(Intent.ACTION_MEDIA_BUTTON, null);
        intentUp.putExtra(
                Intent.EXTRA_KEY_EVENT,
                new KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT, 0));
        // Setting an explicit component delivers both broadcasts only to the chosen app's
        // receiver, and down is sent before up.
        intentDown.setComponent(new ComponentName(recent.getPackageName(),recent.getReceiverName()));
        intentUp.setComponent(new ComponentName(recent.getPackageName(),recent.getReceiverName()));
        sendOrderedBroadcast(intentDown, null);
        sendOrderedBroadcast(intentUp, null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getSupportMenuInflater().inflate(R.menu.main, menu);
        MenuItem item = menu.findItem(R.id.action_help);
        // Returning true below makes the menu show. The help item opens the instructions dialog.
        item.setOnMenuItemClickListener(instructionsListener);
        return true;
    }

    MenuItem.OnMenuItemClickListener instructionsListener = new MenuItem.OnMenuItemClickListener(){
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            CustomListDialog dialog = new CustomListDialog(MainActivity.this, R.layout.instructions);
            dialog.show();
            // Returning false leaves the item click unconsumed, so the default menu handling still
            // runs.
            return false;
        }
    };

    /**
     * Set by the first back press and cleared 2000 ms later. A second press inside that window
     * exits.
     */
    private boolean doubleBackToExitPressedOnce;

    @Override
    public void onBackPressed() {

        if(doubleBackToExitPressedOnce){

            // The receiver is unregistered before the service stops, so no media key broadcast
            // reaches the finishing screen.
            // The receiver is registered only once the service is connected.
            if(mediaKey != null) unregisterReceiver(mediaKey);
            mediaKey = null;
            //it's real back press
            boolean serviceStopped = stopService(new Intent(this, SensorService.class));
            // stopService returns true only if the service was running, and only then is the
            // screen unbound here.
            if(serviceStopped){
                unbindService(serviceConnection);
                isBound = false;
            }

            // The request code constant is passed as this screen's result code.
            setResult(Application_HandyController.REQUEST_CODE);

            super.onBackPressed();
        } else{

            this.doubleBackToExitPressedOnce = true;
            Toast.makeText(this, R.string.press_back_again, Toast.LENGTH_SHORT).show();

            new Handler().postDelayed(new Runnable(){

                @Override
                public void run() {
                    doubleBackToExitPressedOnce=false;

                }
            }, 2000);
        }
    }
}
