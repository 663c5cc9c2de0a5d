/*
 * Shows an incoming doorbell call. It wakes the screen over the lock screen, starts a ringtone and
 * a vibration pattern, and runs a 30-second countdown that closes the screen if nobody responds.
 * The doorbell message arrives as an intent extra, and its device id drives the title, the
 * snapshot download, the answer sent through CloudUtil and the checks on cloud events. Pick up,
 * hang up, back and the timeout all end the activity, and onDestroy sends a decline when the
 * answered flag shows no answer was sent yet. Cloud events from EventBus can end the call early,
 * or restart the countdown and ring when the doorbell rings again.
 */
package com.privaria.camera;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.media.tool.GLMediaPlayer;
import com.pelvevan.veyes.R;
import com.privaria.VEyesApplication;
import com.privaria.cloud.CloudConfig;
import com.privaria.cloud.CloudDeviceInfo;
import com.privaria.cloud.CloudEvent;
import com.privaria.cloud.CloudMsgInfo;
import com.privaria.cloud.CloudUtil;
import com.privaria.cloud.ICloudStorageCallback;
import com.privaria.utils.SoundPlayer;
import com.privaria.widget.RoundProgressBar;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DoorRingActivity extends Activity implements View.OnClickListener {

    /**
     * Set by answerCall; onDestroy reads it so that a decline is sent only when no answer was sent
     * before.
     */
    private boolean         answered        = false;
    /**
     * Id of the most recent ringtone from SoundPlayer.playDido; it is overwritten on each replay,
     * so stop() only silences the latest one.
     */
    private int             ringtoneId;
    /**
     * Static so other code can tell whether this screen is showing; it becomes true in onResume
     * and false again only in onDestroy.
     */
    public static boolean   isResumed;
    private ImageView       backImage;          //back button
    private ImageView       snapImage;          //capture image from dorebell
    private ImageView       pickUpImage;        //pick up ringing button
    private ImageView       hangUpImage;        //hang up ringing button
    private ImageView       settingImage;       //setting button
    private TextView        titleText;          //Doorbell device name, or "no name" if the device is unknown

    private GLMediaPlayer   mediaPlayer;        //to dispy capture image from doorbell
    private TextView        dotText;            //point text when ringing
    private TextView        countDownText;      //time count down
    private RoundProgressBar countDownProgress; //time count down RoundProgressBar
    /**
     * Counts timer ticks; the label and ring show 30 minus this value, and a repeat doorbell event
     * sets it back to 0.
     */
    private int             elapsedSeconds;     // seconds elapsed since ringing started
    private SharedPreferences prefs;

    private CountDownTimer    countDownTimer;

    private Vibrator          vibrator;

    /**
     * Read from the launching intent in handleIntent; every later device lookup and every answer
     * uses its device id, so it must be set before any click or event arrives.
     */
    private CloudMsgInfo.MsgContent  doorMsg; //message from doorbell

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_ring_pickhang);
        // These flags let the window show above and dismiss the keyguard, turn the screen on and
        // keep it on while ringing.
        final int keepScreenOnFlag = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                lockScreenFlag = WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
                lockScreenFlag2 = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
                turnScreenOnFlag = WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
        getWindow().addFlags(keepScreenOnFlag | lockScreenFlag | lockScreenFlag2 | turnScreenOnFlag);
        wakeScreen();
        initViews();
        // handleIntent must follow initViews because it writes titleText and uses snapImage and
        // mediaPlayer.
        handleIntent(getIntent());

        // Registered here and unregistered in onDestroy, so EventOnCloudSocketEvent receives cloud
        // events on the main thread only while this screen lives.
        EventBus.getDefault().register(this);

        ringtoneId = SoundPlayer.playDido();
        // Ticks once per second; the dot animation, the repeat ringtones and the countdown label
        // all run from onTick.
        countDownTimer = new CountDownTimer(30000, 1000) {//Timeout time 30 second,
            @Override
            public void onTick(long millisUntilFinished) {
                // Whole seconds remaining, truncated: 25,400 ms gives 25, and 25 % 4 == 1 shows
                // two dots; a remainder of 3 shows none, so as the count falls the dots go three,
                // none, one, two.
                int tmp = (int) (millisUntilFinished / 1000);
                String dot = "";
                if (tmp % 4 == 0) {
                    dot = "...";
                } else if (tmp % 4 == 1) {
                    dot = "..";
                } else if (tmp % 4 == 2) {
                    dot = ".";
                }
                dotText.setText(dot);
                // The ringtone plays again at these two marks, and its new id replaces the old one
                // so later stops reach it.
                if (tmp == 10 || tmp == 20) {
                    ringtoneId = SoundPlayer.playDido();
                }
                // The label counts ticks rather than reading millisUntilFinished, so it shows 30
                // minus the ticks seen: after 5 ticks it shows 25.
                elapsedSeconds++;
                countDownText.setText(String.valueOf(30 - elapsedSeconds));
                countDownProgress.setProgress(30 - elapsedSeconds);
            }

            @Override
            public void onFinish() {
                // vibrator is assigned further down in onCreate, but onFinish runs 30 seconds
                // later on the main thread, so it is set by then. Finishing leads to onDestroy,
                // which sends the decline.
                vibrator.cancel();
                finish();
            }
        };
        countDownTimer.start();
        // Read later for the userid when opening settings.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator.hasVibrator()) {
            //--------wait 1 second, vibrate 1 second, twice, no repeat--------
            long[] milliSeconds = new long[] {1000, 1000, 1000, 1000};
            // VibrationEffect exists only from API 26; older releases use the long[] overload with
            // the same pattern.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {//Android 8.0 and above
                VibrationEffect vibrationEffect;
                vibrationEffect = VibrationEffect.createWaveform(milliSeconds, -1);
                vibrator.vibrate(vibrationEffect);
            } else {//below Android 8.0
                vibrator.vibrate(milliSeconds, -1);
            }
        }
    }

    /**
     * Looks up the views and makes this activity the click listener for back, pick up, hang up and
     * settings; the snapshot view gets no listener.
     */
    private void initViews() {
        backImage = (ImageView) findViewById(R.id.back_image);
        backImage.setOnClickListener(this);
        snapImage = (ImageView) findViewById(R.id.door_ring_snap);
        pickUpImage = (ImageView) findViewById(R.id.pick_up);
        pickUpImage.setOnClickListener(this);
        hangUpImage = (ImageView) findViewById(R.id.hang_up);
        hangUpImage.setOnClickListener(this);
        settingImage = (ImageView) findViewById(R.id.setting_cur_device);
        settingImage.setOnClickListener(this);
        titleText = (TextView) findViewById(R.id.title_nick_name);
        mediaPlayer = (GLMediaPlayer) findViewById(R.id.gl_media_player);
        mediaPlayer.setPlayerType(1, 0);
        dotText = (TextView) findViewById(R.id.ring_up_dot);
        countDownText = (TextView) findViewById(R.id.count_down_time);
        countDownProgress = (RoundProgressBar) findViewById(R.id.count_down_pro);
        // The ring starts full at 30 and onTick lowers it by one per tick, matching the 30-second
        // timer.
        countDownProgress.setMax(30);
        countDownProgress.setProgress(30);
    }

    /**
     * Acts only when the screen is off: a bright wake lock with ACQUIRE_CAUSES_WAKEUP turns the
     * screen on as it is acquired, it is released straight away, and the window flags set in
     * onCreate keep the screen on after that.
     */
    public void wakeScreen() {
        PowerManager pm = (PowerManager) VEyesApplication.getAppContext().
                getSystemService(POWER_SERVICE);
        if (!pm.isScreenOn()) {
            PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
                    PowerManager.ACQUIRE_CAUSES_WAKEUP, "bright");
            wakeLock.acquire(10000);
            wakeLock.release();
        }
    }

    /**
     * Both volume keys silence the current ringtone and are consumed by returning true, so they do
     * not change the volume here; vibration and the countdown carry on. Other keys take the
     * default path.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                SoundPlayer.stop(ringtoneId);
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                SoundPlayer.stop(ringtoneId);
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * Reads the doorbell message and sets the title from the stored device info. When the message
     * names an image, it starts downloading the snapshot, which retries from its own callback
     * until it succeeds, the activity is destroyed or the attempt limit is hit.
     */
    private void handleIntent(Intent intent) {
        doorMsg = (CloudMsgInfo.MsgContent) intent
                .getSerializableExtra("key_door_data");
        Log.d("VEyes_DoorRing", "mDoorMsgContent:" + doorMsg.toString());
        CloudDeviceInfo curDevice = CloudConfig.getCloudStorage().getDeviceInfo(
                doorMsg.getDeviceid());
        if(curDevice != null){
            titleText.setText(curDevice.getDevicename());
        }else{
            titleText.setText("no name");
        }
        // One-element arrays so the anonymous callback can update these values across its own
        // retries.
        final int attemps[] = { 0 };
        final long lastRequest[] = { System.currentTimeMillis() };
        if (!TextUtils.isEmpty(doorMsg.img)) {
            //--------Download capture image file from cloud--------
            CloudMsgInfo.downloadImage(doorMsg, new ICloudStorageCallback() {
                @Override
                public void onFile(int i, final String file) {//i is 0 on success
                    Log.d("VEyes_DoorRing", "downloadImg, " + attemps[0] + "  onFile: " + i
                            + ", file:" + file);
                    // The counter is checked before it is incremented: calls 0 to 149 go on, so at
                    // most 150 callbacks are handled and later ones return at once.
                    if (attemps[0]++ >= 150) {//Reload 150 times
                        return;
                    }

                    if (isDestroyed()) {
                        return;
                    }

                    // The wait tops up the gap since the previous request to about 100 ms, with a
                    // floor of 10 ms: a failure 30 ms after the request sleeps 70 ms, and one 150
                    // ms after sleeps 10 ms. The sleep blocks whichever thread delivers the
                    // callback.
                    if (i != 0 || TextUtils.isEmpty(file)) {//if fail, wait up to 100ms and reload it again
                        try {
                            Thread.sleep(Math.max(100 - (System.currentTimeMillis() - lastRequest[0]), 10));
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        lastRequest[0] = System.currentTimeMillis();
                        // Passes this same callback again, so the attempt counter and timestamp
                        // carry over to the next try.
                        CloudMsgInfo.downloadImage(doorMsg, this);
                        return;
                    }
                    // The callback may arrive off the main thread, so the view work goes through
                    // handler.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {//if success, show in mediaPlayer
                            // fade out the snapshot placeholder image
                            AlphaAnimation aa = new AlphaAnimation(1.0f, 0.0f);
                            // setFillAfter keeps the placeholder at zero alpha once the 500 ms
                            // fade ends, instead of restoring it.
                            aa.setFillAfter(true);
                            aa.setDuration(500);
                            snapImage.startAnimation(aa);
                            mediaPlayer.setPhoto(BitmapFactory.decodeFile(file));
                        }
                    });

                }
            });

        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        isResumed = true;
    }
    /**
     * Runs for every way out, since hang up, pick up, back, timeout and cloud events all call
     * finish. The timer is cancelled so onTick and onFinish stop touching the views after destroy.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        isResumed = false;
        countDownTimer.cancel();

        // Back, timeout and cloud events never call answerCall, so for them this sends the decline
        // (0); hang up and pick up have already set answered.
        if (!answered) {//If not answer doorbell, it will cancel the call when it destroy
            answerCall(null, false);
        }
        EventBus.getDefault().unregister(this);

        mediaPlayer.destroy();
    }

    /**
     * Marks the call as answered, stops the ring and sends the outcome with the stored userid: 1
     * for pick up, 0 for decline. Only a pick up updates the message flag, and only a non-null
     * device passed in cancels notification 0, so the null call from onDestroy does neither.
     */
    private void answerCall(CloudDeviceInfo curDevice,boolean pickUp) {
        if(pickUp){
            CloudConfig.getMsgStorage().updateFlag(doorMsg,1);//Set event_doorbell as readed, then the missed call will be removed
        }
        if(curDevice != null) {
            NotificationManager nMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);//remove the doorbell notification
            nMgr.cancel(0);
        }

        answered = true;
        SoundPlayer.stop(ringtoneId);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String userid = preferences.getString("userid", "");
        if(curDevice == null) { //answer() is needed to return the pickup back to ap
            // When called with null the device is looked up again; if it is no longer known, the
            // device id from the doorbell message is used instead.
            curDevice = CloudConfig.getCloudStorage().getDeviceInfo(doorMsg.getDeviceid());
        }
        // If the device is still unknown after the lookup, the message's own device id is sent, so
        // the answer still goes out.
        CloudUtil.getInstance().answer(curDevice != null ? curDevice.deviceid : doorMsg.getDeviceid(),userid,pickUp ? 1 : 0);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_image: {
                // finish() without answerCall leaves answered false, so onDestroy sends the
                // decline.
                vibrator.cancel();
                finish();
            }
            break;
            case R.id.setting_cur_device: {
                String userid = prefs.getString("userid", "");
                CloudDeviceInfo curDevice = CloudConfig.getCloudStorage().getDeviceInfo(
                        doorMsg.getDeviceid());
                // Without stored device info the settings screen is not opened.
                if (curDevice == null) {
                    break;
                }
                // The device is woken before SettingActivity opens with its info and the userid.
                CloudUtil.getInstance().wakeup(curDevice.deviceid, userid, 30);
                Intent intent = new Intent(this, SettingActivity.class);
                intent.putExtra("CloudDeviceInfo", curDevice);
                intent.putExtra("userid",userid);
                startActivity(intent);
            }
            break;
            case R.id.hang_up: {
                CloudDeviceInfo curDevice = CloudConfig.getCloudStorage().getDeviceInfo(doorMsg.getDeviceid());
                // answerCall runs before finish and sets answered, so onDestroy sends nothing
                // more.
                answerCall(curDevice,false);
                vibrator.cancel();
                finish();
            }
            break;
            case R.id.pick_up: {
                // curDevice may be null; answerCall then looks it up again, but PreviewActivity
                // receives the value from this lookup.
                CloudDeviceInfo curDevice = CloudConfig.getCloudStorage().getDeviceInfo(doorMsg.getDeviceid());
                answerCall(curDevice,true);
                // PreviewActivity opens with the doorbell flag set; this screen then finishes, and
                // onDestroy finds answered already true.
                Intent intent = new Intent(this, PreviewActivity.class);
                intent.putExtra("CloudDeviceInfo", curDevice);
                intent.putExtra("livespeedup", false);
                intent.putExtra("doorbell",true);
                startActivity(intent);
                vibrator.cancel();
                finish();
            }
            break;
            default:
                break;
        }
    }

    /**
     * Type 14 ends the screen at once; types 20, 3 and 10 check the device list or messages
     * against doorMsg's device id; other types are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)//finish or restart the ringing according to CloudEvent
    public void EventOnCloudSocketEvent(CloudEvent cloudEvent) {
        if (cloudEvent == null) {
            return;
        }
        if (cloudEvent.getType() == 14) { //the call is handled elsewhere
            finish();
        } else if (cloudEvent.getType() == 20) {
            //--------If the ap is offline or upgrading, finish doorbell--------
            List<CloudDeviceInfo> deviceList = cloudEvent.getDeviceList();
            // Only an entry that matches this doorbell's device and is offline, upgrading or
            // preparing an upgrade ends the call.
            for (CloudDeviceInfo info : deviceList) {
                if (info.deviceid.equals(doorMsg.deviceid)) {
                    if (info.status == CloudDeviceInfo.DEVICE_STATUS_OFFLINE
                            || info.status == CloudDeviceInfo.DEVICE_STATUS_UPGRADING
                            || info.status == CloudDeviceInfo.DEVICE_STATUS_UPGRADE_PREPARING) {
                        finish();
                        return;
                    }
                }
            }
        } else if (cloudEvent.getType() == 3) {
            //--------if the ap which is answering doorbell is removed, finish doorbell--------
            List<CloudDeviceInfo> deviceList = new ArrayList<>();
            // In apmode only the event's first device is merged into an empty list through
            // updateDeviceList; otherwise the whole list is copied. The call ends when the
            // doorbell's id is not in the result.
            if(cloudEvent.apmode){
                CloudDeviceInfo.updateDeviceList(deviceList,cloudEvent.getDeviceList().get(0));
            }else {
                deviceList.clear();
                deviceList.addAll(cloudEvent.getDeviceList());
            }
            List<String> newDeviceIds = new ArrayList<>();
            for(CloudDeviceInfo deviceInfo : deviceList) {
                newDeviceIds.add(deviceInfo.getDeviceid());
            }
            if(!newDeviceIds.contains(doorMsg.deviceid)) {
                finish();
            }
        } else if (cloudEvent.getType() == 10) {
            //--------if a doorbell call comes again, reset CountDownTimer--------
            for (int i = 0; i < cloudEvent.getMsgList().size(); i++) {
                CloudMsgInfo.MsgContent msgContent = cloudEvent.getMsgList().get(i);
                if (msgContent.getType().equals("event_doorbell")) {
                    elapsedSeconds = 0;
                    countDownTimer.cancel();
                    countDownTimer.start();
                    SoundPlayer.stop(ringtoneId);//stop the former ring
                    vibrator.cancel();//cancel the former vibrator
                    ringtoneId = SoundPlayer.playDido();
                    if (vibrator.hasVibrator()) {
                        //--------wait 1 second, vibrate 1 second, twice, no repeat--------
                        long[] milliSeconds = new long[] {1000, 1000, 1000, 1000};
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                            VibrationEffect vibrationEffect;
                            vibrationEffect = VibrationEffect.createWaveform(milliSeconds, -1);
                            vibrator.vibrate(vibrationEffect);
                        } else {
                            vibrator.vibrate(milliSeconds, -1);
                        }
                    }
                }
            }
        }
    }

    /**
     * Created with the activity on the main thread, so Runnables posted by the download callback
     * run on the UI thread; handleMessage takes no action.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
        }
    };

}
