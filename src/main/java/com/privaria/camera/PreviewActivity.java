/*
 * Shows one camera's live stream or recorded playback through a GL media player, and drives
 * snapshots, local recordings, two-way voice, panorama display modes, the day timeline and lock
 * commands for that device. The device arrives as a serialized intent extra. onCreate asks the
 * cloud for a live stream, and the reply comes back as an EventBus CloudEvent whose type-4 branch
 * stores the play id and starts the player. Player callbacks and timed work are funnelled into one
 * main-thread Handler by message code, so many view changes happen inside handleMessage. The
 * shared fields streamMode (-1 none, 0 live, 1 playback), liveFlag, recordState and lastActiveTime
 * tie the event handler, the click handler and the ruler together. onPause schedules a delayed
 * stop, and onResume cancels it when it comes back in time.
 */
package com.privaria.camera;

import io.reactivex.functions.Consumer;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.media.tool.GLMediaPlayer;
import com.media.tool.JpegInsertTag;
import com.media.tool.interfaces.Callback;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.pelvevan.veyes.R;
import com.privaria.AppPrefs;
import com.privaria.VEyesApplication;
import com.privaria.camera.anim.FadeAnimation;
import com.privaria.camera.anim.ViewToggleAnimator;
import com.privaria.camera.library.CameraEventListener;
import com.privaria.camera.library.EmptyCameraLibrary;
import com.privaria.camera.library.Ruler;
import com.privaria.cloud.CloudConfig;
import com.privaria.cloud.CloudDeviceInfo;
import com.privaria.cloud.CloudEvent;
import com.privaria.cloud.CloudStorage;
import com.privaria.cloud.CloudUtil;
import com.privaria.cloud.PriorityThreadPool;
import com.privaria.cloud.STCPServerConn;
import com.privaria.utils.Base64Codec;
import com.privaria.utils.BitmapUtils;
import com.privaria.utils.ChannelConfig;
import com.privaria.utils.DateUtils;
import com.privaria.utils.EmailUtil;
import com.privaria.utils.SoundPlayer;
import com.privaria.voice.AudioRecorderButton;
import com.privaria.voice.VoiceRecorder;
import com.privaria.widget.DisplayModeSwitcher;
import com.privaria.widget.HorizontalImageText;
import com.privaria.widget.dialogs.AlertBuilders;
import com.privaria.widget.dialogs.PasswordDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.angmarch.views.NiceSpinner;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * Serves as the click listener for every button that initViews registers with this, and as the
 * Callback that receives player events such as buffering, first frame, download size, stream mode
 * and media errors.
 */
public class PreviewActivity extends FragmentActivity implements View.OnClickListener, Callback {
	
	private static final String logTag = "PreviewActivity";

	/**
	 * Copied from deviceInfo in readIntentExtras; startLiving and startPlaybackAt return early
	 * while serialNum or deviceId is null.
	 */
	private String serialNum = null;
    private String deviceId = null;
    private String deviceName = null;
	
	private TextView titleText;
	
	private ImageView recordButton;
	private ImageView takePhotoButton;
	private ImageView takePhotoGeneralButton;
	private ImageView lockDoorButton;
	
	private LinearLayout controlViewPano;
	private LinearLayout controlViewPanoForLock;
	private LinearLayout controlViewPanoGeneral;
	private RelativeLayout recordingWrapper;
	private ImageView muteButton;
    private ImageView muteGeneralButton;
	/**
	 * Recorded intervals from the latest historylist event, in unix seconds. The list is cleared
	 * and refilled on each non-empty list and then passed to buildTimeline.
	 */
	private ArrayList<TimeRange> timeRanges = new ArrayList<TimeRange>();
	
	private TextView debugText;

	private SharedPreferences prefs;
	private CloudDeviceInfo deviceInfo;
	/**
	 * Static so other code can see which device is being previewed. onResume sets it, and the
	 * delayed stop and onDestroy clear it. The device-list handler reads null, together with
	 * liveFlag 0, as the cue to finish when the device goes offline.
	 */
	public static CloudDeviceInfo currentDevice;
	/**
	 * -1 until a history reply arrives (it is also reset on each day change), 0 when the reply is
	 * an empty list, otherwise the end of the last recorded range plus 360 seconds. seekPlayback
	 * accepts a time only when it is at or before this value.
	 */
	private long lastActiveTime = -1;
	private ArrayList<CloudDeviceInfo> devices = new ArrayList<CloudDeviceInfo>();
	
	/**
	 * enterImmersive sets this and showNormalLayout clears it. onConfigurationChanged first stores
	 * the opposite of the target state so that applyOrientation picks the matching layout, which
	 * then sets the flag to the final value.
	 */
	private boolean fullscreen = false;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		// A window feature has to be requested before any content is set, so this call comes ahead
		// of setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

        appContext = this;
        prefs = PreferenceManager.getDefaultSharedPreferences(appContext);

		// Keeps the display on and lets the preview appear over the keyguard, turning the screen
		// on when the activity starts.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
				| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        // enterFullscreen and exitFullscreen lock the orientation temporarily;
        // MSG_RESTORE_ORIENTATION returns it to this sensor mode after 5 seconds.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

		setContentView(R.layout.activity_preview_pano);
        // Registration routes CloudEvents to EventOnCloudSocketEvent on the main thread until
        // onDestroy unregisters.
        EventBus.getDefault().register(this);

		// The order matters here. readIntentExtras fills deviceInfo, which initPlayer and
		// initViews both dereference, and initPlayer obtains the surface that startLiving
		// requires.
		readIntentExtras(getIntent());
        // startLiving runs inside initPlayer before initViews, so resolutionSpinner is still null
        // at that point, which is why startLiving checks it. The MSG_REQUEST_LIVE it posts is
        // handled only after onCreate returns, by which time tipText exists.
        initPlayer();

        initViews();

		// Snapshots and recordings are written into this directory, so it is created up front.
		File mediafileDir = new File(AppPrefs.cameraDir);
		if (!mediafileDir.exists()) {
			mediafileDir.mkdirs();
		}

		// The early return skips the screen-off receiver registration. onDestroy unregisters it
		// only when it was registered.
		if (!isPlayerVisible()) {
			return;
		}
		topBar.setVisibility(View.VISIBLE);
		progressImage.setVisibility(View.VISIBLE);
		tipText.setVisibility(View.VISIBLE);
		loadingView.setVisibility(View.VISIBLE);
		this.player.setVisibility(View.VISIBLE);
		// Because && binds tighter than ||, this reads as (doorbell and isLockModel) or isLock.
		// The same test recurs across the class to keep the timeline and bottom controls hidden
		// for these devices.
		if (deviceInfo.isDoorBell() && isLockModel() || deviceInfo.isLock()) {
			calendarNavLayout.setVisibility(View.GONE);
			ruler.setVisibility(View.INVISIBLE);
			controlView.setVisibility(View.GONE);
		} else {
			calendarNavLayout.setVisibility(View.VISIBLE);
			ruler.setVisibility(View.INVISIBLE);
		}
		hangUpView.setVisibility(View.GONE);
		doorBellTimer.setVisibility(View.GONE);
		
		// Stops an active recording when the screen turns off. screenOffRegistered records that
		// the registration happened.
		IntentFilter screenFilter = new IntentFilter();
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenOffReceiver, screenFilter);
        screenOffRegistered = true;
	}

    /**
     * Sets permissionPending so that the onPause caused by the system permission dialog does not
     * schedule a stream stop. The flag clears once the user answers, whatever the answer is.
     */
    private void requestPermissions(String ... permissions) {
        permissionPending = true;
        RxPermissions rxPermissions = new RxPermissions(this);
        // RxPermissions emits a single Boolean that is true only when every requested permission
        // is granted.
        rxPermissions.request(permissions)
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean granted) throws Exception {
                        if (!granted) {
                            VEyesApplication.showToast(R.string.please_open_micphone_permission);
                        }
                        permissionPending = false;
                    }
                });
    }

	/**
	 * Binds the GL view and its surface and sets the player type according to whether the device
	 * is panoramic. It then requests the live stream at once; the player itself starts later, in
	 * startPlayer, once the cloud replies.
	 */
	private void initPlayer() {
		player = (GLMediaPlayer) findViewById(R.id.gl_video_view);
        surface = player.getHolder().getSurface();
		if (deviceInfo.isPano()) {
		    player.setPlayerType(0, 1);
		} else {
            player.setPlayerType(0, 0);
        }
		startLiving();
	}
	
	/**
	 * Writes the current frame to thumbnailDir/serial.jpg, the same file that initViews loads as
	 * the placeholder the next time the preview opens. Called from onPause.
	 */
	private void takeSnapshot() {
		if (player != null) {
			File mediafileDir = new File(AppPrefs.thumbnailDir);
			if(!mediafileDir.exists()){
				mediafileDir.mkdirs();
			}
			String lastSnapPath = AppPrefs.thumbnailDir +"/" + serialNum + ".jpg";
			Log.d(logTag, "to snapshot file:" + lastSnapPath);
	        player.snapshot(lastSnapPath);
	        
	        // notify subscribers about the new snapshot
	        EmptyCameraLibrary msg = new EmptyCameraLibrary();
	        EventBus.getDefault().post(msg);
		}
    }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(logTag, "## onDestroy");
		// Cancels the one-second status tick and the rate sampler so that neither runs against a
		// destroyed activity.
		handler.removeMessages(MSG_UPDATE_STATUS);
		handler.removeMessages(MSG_CALCULATERATE);
		currentDevice = null;
		// For doorbells, sends the answer command with the saved user id and the value 2 when the
		// screen closes.
		if(deviceInfo.isDoorBell()){
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			String username = prefs.getString("userid", "");
			CloudUtil.getInstance().answer(deviceInfo.deviceid, username, 2);
		}
		// Unregistering a receiver that was never registered throws IllegalArgumentException, so
		// the flag set in onCreate guards the call.
		if (screenOffReceiver!=null && screenOffRegistered) {
			unregisterReceiver(screenOffReceiver);
		}
		EventBus.getDefault().unregister(this);
		// Stop voice streaming
		if(voiceStreaming){
			audioRecordButton.setImageResource(R.drawable.voice);					
			audioRecordGeneralButton.setImageResource(R.drawable.voice);					
			audioRecordLandButton.setImageResource(R.drawable.voice);					
			voiceStreaming = false;
			voiceStreamer.stopRecording();
			voiceStreamer.releaseEchoCanceler();
			// Releases the audio focus that was taken when voice streaming started.
			pauseMusic(appContext, false);
		}
		
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d(logTag, "## onPause");
		
		// Skipped while a permission request is open. The stop is delayed by 500 ms so that an
		// onResume arriving within that window can cancel it and keep the stream running.
		if(!permissionPending){
			handler.removeMessages(MSG_STOP_LIVING);
			handler.sendEmptyMessageDelayed(MSG_STOP_LIVING, 500);
			// Refreshes the placeholder thumbnail with the last frame before the stream stops.
			takeSnapshot();
			// The date arrows stay disabled until the next type-4 reply enables them again.
			dateLeftButton.setEnabled(false);
			dateRightButton.setEnabled(false);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

        // Save activity info
        currentDevice = deviceInfo;
        // Resets the battery value sent with the next getBattery request, so the request carries
        // -1 until a new level report arrives.
        this.batteryPercent = -1;
		
		Log.d(logTag, "## onResume, mLiveFlag: "+ this.liveFlag + ", status: " + deviceInfo.getStatus());
		handler.removeMessages(MSG_STOP_LIVING);
		// liveFlag is 0 only after the delayed stop has actually run. A short pause that onResume
		// caught in time leaves the stream untouched.
		if (this.liveFlag == 0) {
			// Start live streaming
			if (deviceInfo.getStatus() == CloudDeviceInfo.DEVICE_STATUS_ONLINE) {
				startLiving();
			}
			else {
				Log.d(logTag, "## onResume, to finish as offline");
				finish();
			}
		}
	}
	
	@Override
	public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);
	}

	@Override
	public View onCreateView(View parent, String name, Context context,
			AttributeSet attrs) {
		return super.onCreateView(parent, name, context, attrs);
	}

	@Override
	public View onCreateView(String name, Context context, AttributeSet attrs) {
		return super.onCreateView(name, context, attrs);
	}

	/**
	 * Message codes for the handler below. They only need to be distinct from each other within
	 * this handler.
	 */
	private static final int MSG_UPDATE_STATUS = 272;
	private static final int MSG_PLAYER_BUFFERING_START = 274;
	private static final int MSG_STOP_LIVING = 1021;
	private static final int MSG_START_PLAYBACK = 1022;
	private static final int MSG_ON_MEDIAPLAYER_PREPARED = 275;
	private static final int MSG_LIVE_TIMEOUT = 283;
	private static final int MSG_REQUEST_LIVE = 286;
	private static final int MSG_UPDATEHISTORY = 288;
	private static final int MSG_CALCULATERATE = 289;
	private static final int MSG_RECORD = 290;
	private static final int MSG_NETWORK_ERROR = 291;
	private static final int MSG_SNAP = 292;
	/**
	 * Handled by setting both voice progress bars to arg1 when it is between 1 and 99, and to 0
	 * otherwise.
	 */
	private static final int MSG_SET_RESOLUTION = 1025;
	private static final int MSG_SHUTDOWN_RECORD = 293;
	private static final int MSG_GET_BATTERY = 1019;
	private static final int MSG_INIT_RULER = 1017;
	private static final int MSG_CREATE_PLAYBACK_ERROR = 1018;
	private static final int MSG_PLAYBACK_BUSY = 1024;
	private static final int MSG_TOGGLE_BAR = 1026;	
	private static final int MSG_RESTORE_ORIENTATION = 1027;
	private static final int MSG_SUSPEND_LIVE = 294;
	private static final int MSG_REEAL_STREAM_TYPE = 295;
	private static final int MSG_MEDIA_ERR = 296;
	private static final int MSG_SWITCH_RESOLUTION = 1023;
	
	private static final int MSG_HIDE_PLAYERMODE = 1011;
	private static final int MSG_RETURNTO_LIVE = 1020;	
	private static final int MSG_LOW_BATTERY = 1028;
	private static final int MSG_NO_PERMISSION = 1029;
	private static final int SHOW_IME_KEYBOARD = 2456;
	private static final int DISMISS_IME_KEYBOARD = 2457;
	private static final int RECORDBUTTON_ENABLED = 4096;

	/**
	 * 0 means idle and 2 means recording, matching RECORDING_SHUTDOWNED and RECORDING below.
	 * Several places compare against the literal 2.
	 */
	private int recordState = 0; //Shutdown
	private View playerModeView;
	
	/**
	 * Created as a field while the activity is being constructed on the main thread, so every
	 * message runs on the UI thread. Delayed messages act as timers, and removeMessages cancels
	 * them.
	 */
	@SuppressLint("HandlerLeak")
	protected Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Re-enables voice-button taps one second after each accepted tap, which debounces
			// repeated presses.
			case RECORDBUTTON_ENABLED:{				
				audioTapAllowed = true;
				break;
			}
			case MSG_NO_PERMISSION:
				//Show Toast no permission
				VEyesApplication.toastHelper.showToast("Tips: you have no permission to preview record.");
				break;
			// Reschedules itself every second. Removing the message first keeps exactly one copy
			// pending.
			case MSG_UPDATE_STATUS:
				removeMessages(MSG_UPDATE_STATUS);
				sendEmptyMessageDelayed(MSG_UPDATE_STATUS, 1000);
				break;
			// Runs 500 ms after onPause unless onResume cancelled it. stopLiving with call=true
			// tells the cloud to stop the preview and resets streamMode to -1, and setting
			// liveFlag to 0 lets the next onResume restart the stream.
			case MSG_STOP_LIVING:
				handler.removeMessages(MSG_STOP_LIVING);
				handler.removeMessages(MSG_GET_BATTERY);
				handler.removeMessages(MSG_LOW_BATTERY);
				currentDevice = null;
				stopLiving(streamMode, "onPause", true);
				updateLiveFlag(0);
				// The timers and an active recording only exist once media became ready, so they
				// are stopped only in that case.
				if (mediaReady) {
					if (fromDoorbell) {
						doorBellTimer.stop();
					} else {
						liveChronometer.stop();
					}					
					// stop an active recording together with the stream
					if (recordState == 2) {
						stopRecording();
					}
				}
				break;
			case MSG_START_PLAYBACK:
				// obj carries the Long that seekPlayback boxed from a unix-second timestamp, and
				// the cast unboxes it.
				long requestTime = (long) msg.obj;
				startPlaybackAt(requestTime);
				break;
			// Posted by startPlayer and, 2 seconds after a stall, by onBuffering. Removing
			// MSG_LIVE_TIMEOUT keeps the 30-second timeout from startLiving from firing once the
			// player is running.
			case MSG_PLAYER_BUFFERING_START:{
				handler.removeMessages(MSG_LIVE_TIMEOUT);
				progressImage.setVisibility(View.VISIBLE);
				tipText.setText(getString(R.string.live_stream_buffering));
				tipText.setVisibility(View.VISIBLE);
				loadingView.setBackground(null);
				loadingView.setVisibility(View.VISIBLE);
				break;
			}
			// bufferingDone is only ever set to true, so the one-time steps (mute state,
			// mediaReady, clickable buttons, the infrared icon) run on the first prepare only.
			// Later prepares just hide the loading overlay.
			case MSG_ON_MEDIAPLAYER_PREPARED:
				if(!bufferingDone){
					applyMuteState();
					mediaReady = true;
					takePhotoButton.setClickable(true);
					takePhotoGeneralButton.setClickable(true);
					takePhotoLandButton.setClickable(true);
					recordButton.setClickable(true);
					recordGeneralButton.setClickable(true);
					recordLandButton.setClickable(true);
					infraredButton.setVisibility(View.VISIBLE);
				}
				bufferingDone = true;
				
				progressImage.setVisibility(View.INVISIBLE);
				tipText.setVisibility(View.INVISIBLE);
				loadingView.setVisibility(View.INVISIBLE);
				handler.removeMessages(MSG_LIVE_TIMEOUT);
				handler.removeMessages(MSG_PLAYER_BUFFERING_START);
				break;
			// arg1 is the unix-second position that onStartUnixTime reported. The ruler label is
			// updated only during playback and only while the position lies inside the day window
			// that historyStart and historyEnd span.
			case MSG_UPDATEHISTORY:
				int timestamp = msg.arg1;
				int h = DateUtils.getHour(new Date(timestamp * 1000L));
				int m = DateUtils.getMinute(new Date(timestamp * 1000L));
				if (streamMode == 1 && msg.arg1 > historyStart && msg.arg1 < historyEnd) {
					ruler.setTimeText(String.format("%02d:%02d", h, m));
					// Because lastActiveTime is the last range end plus 360 seconds, this
					// refreshes today's history once playback passes that end. For example, with a
					// last end of 1000 and lastActiveTime 1360, any position above 1000 triggers a
					// new request.
					if (lastActiveTime - 6 * 60 < msg.arg1) {
						CloudUtil.getInstance().historyReq(deviceId, todayStartTimestamp(), todayStartTimestamp() + 86400);
					}
				}
				break;
			// Samples every 3 seconds. The byte difference divided by 3000 ms gives bytes per
			// millisecond, which is the same as kB per second: 1,500,000 new bytes shows as
			// 500KB/s. rateCounter adds the 3 seconds of each sample.
			case MSG_CALCULATERATE:
				rateCounter = rateCounter + 3;
				sendEmptyMessageDelayed(MSG_CALCULATERATE, 3000);				
				long avgrate = (downloadedBytes - lastBytes) / 3000;
				rateText.setText(avgrate +"KB/s");
				lastBytes = downloadedBytes;
				break;
			// Returns while a previous error dialog is still showing, so repeated errors do not
			// stack dialogs. Pressing OK closes the activity.
			case MSG_NETWORK_ERROR:{
				handler.removeMessages(MSG_LIVE_TIMEOUT);
				if(errorDialog != null && errorDialog.isShowing()){
					return;
				}

				progressImage.setVisibility(View.INVISIBLE);
				tipText.setVisibility(View.GONE);
				loadingView.setVisibility(View.GONE);
			
				AlertDialog.Builder adb = new AlertDialog.Builder(PreviewActivity.this, android.app.AlertDialog.THEME_HOLO_DARK)
					.setTitle(getString(R.string.app_name))
					.setMessage(getString(R.string.error_network_not_available))
					.setIcon(R.drawable.ic_launcher)
					.setCancelable(false)
					.setPositiveButton(getString(R.string.ok),new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							finish();
						}
					});

				// The dialog is created in any case but shown only when the activity is not
				// finishing, because showing one on a closing activity fails.
				errorDialog = adb.create();
				if(!isFinishing()){
					errorDialog.show();
				}
				break;
			}
			// Fires 30 seconds after startLiving unless a prepare or buffering message removed it
			// first. It hides the loading overlay and shows a toast.
			case MSG_LIVE_TIMEOUT:{
				handler.removeMessages(MSG_NETWORK_ERROR);
				if(timeoutDialog != null && timeoutDialog.isShowing()){
				    return;
				}

				progressImage.setVisibility(View.INVISIBLE);
				tipText.setVisibility(View.GONE);
				loadingView.setVisibility(View.GONE);
				VEyesApplication.toastHelper.showToast(getString(R.string.request_live_timeout));
				break;
			}
			case MSG_SET_RESOLUTION:{
				if(msg.arg1 > 0 && msg.arg1 < 100){
					progressLeft.setProgress(msg.arg1);
					progressRight.setProgress(msg.arg1);
				} else {
					progressLeft.setProgress(0);
					progressRight.setProgress(0);
				}
				break;
			}
			// Handled 1 second after takePhoto requests the snapshot. If the file cannot be
			// decoded, the tagging and rotation are skipped, but the saved toast is still shown.
			case MSG_SNAP:{
				// Tag panorama snapshots
				if (deviceInfo.isPano()) {
					String name = (String)msg.obj;
					Bitmap bm = BitmapFactory.decodeFile(name);
					JpegInsertTag tags = new JpegInsertTag();
			        if (bm != null) {
			            tags.addPanoTag(name, bm.getWidth(), bm.getHeight());
						bm.recycle();
					}
				}

				// rotated is only set in the getdevinfo branch for non-panoramic devices, so in
				// practice only one of the two blocks applies to a given file. The rotated copy
				// overwrites the original at quality 100.
				if (rotated) {
					String name = (String)msg.obj;
					Bitmap bm = BitmapFactory.decodeFile(name);
			        if (bm != null) {
						Bitmap result = BitmapUtils.rotateBitmap(bm, rotateAngle);
						try {
							BitmapUtils.saveBitmap(result, name, 100);
						} catch (IOException e) {
							e.printStackTrace();
						}
						bm.recycle();
					}
				}

				VEyesApplication.showToast(R.string.msg_snap_storaged);
				break;
			}
			// The tip is updated only while the progress spinner is visible, meaning the stream
			// has not started playing yet.
			case MSG_SUSPEND_LIVE:{
				if (progressImage.getVisibility() == View.VISIBLE) {
					tipText.setText(R.string.request_live_from_suspend);
					tipText.setVisibility(View.VISIBLE);
					loadingView.setVisibility(View.VISIBLE);
				}
				break;
			}
			case MSG_REQUEST_LIVE:{
				if (progressImage.getVisibility() == View.VISIBLE) {
					tipText.setText(R.string.request_live_command);
					tipText.setVisibility(View.VISIBLE);
					loadingView.setVisibility(View.VISIBLE);
				}
				break;
			}
			// arg1 comes from onStreamMode: 1 shows R, 2 shows P, and any other value shows A.
			case MSG_REEAL_STREAM_TYPE:{
				int streamType = msg.arg1;
				streamTypeText.setText(streamType == 1 ? "R" : streamType == 2 ? "P" : "A");	
				break;
			}
			case MSG_MEDIA_ERR:{
                // mediaErrorShown is never cleared here, so only the first media error of this
                // activity is reported. Code 403 raises a toast, and other codes are only logged.
                if (!mediaErrorShown) {
                    mediaErrorShown = true;
                    int err = msg.arg1;
                    if (err == 403) {
                        VEyesApplication.showToast(": (  ERR CODE: " + err);
                    } else {
                        Log.d(logTag, "Media Err code:" + err);
                    }
                }
				break;
			}
			case MSG_SHUTDOWN_RECORD: {
				finish();
				break;
			}	
			// Removing the message first keeps a single battery poll pending. When the device is
			// online, the battery is requested and the poll repeats every 2 minutes.
			case MSG_GET_BATTERY:{
				handler.removeMessages(MSG_GET_BATTERY);
				if (!deviceInfo.hasBattery()) {
					Log.d(logTag, "## MSG_GET_BATTERY, break as no battery");
					break;
				}
				
				if (isDestroyed()) {
					Log.d(logTag, "## MSG_GET_BATTERY, break as activity destroyed");
					break;
				}
				
				CloudDeviceInfo dev = deviceInfo;
				// When the device is not online, the poll retries every second with a try count in
				// arg1, but only while liveFlag is 0. Otherwise polling stops until the next
				// type-4 reply posts the message again.
				if (dev.getStatus() == CloudDeviceInfo.DEVICE_STATUS_ONLINE) {
					CloudUtil.getInstance().getBattery(deviceId, batteryPercent, true);
					Log.d(logTag, "## MSG_GET_BATTERY, online, percent: " + batteryPercent);
					sendEmptyMessageDelayed(MSG_GET_BATTERY, 2 * 60 * 1000);
				}
				else {
					// Retry every second while not living
					if (liveFlag == 0) {
						int tries = msg.arg1;
						Log.d(logTag, "## MSG_GET_BATTERY, offline: " + tries);
						sendMessageDelayed(obtainMessage(MSG_GET_BATTERY, tries+1, 0), 1000);
					}
				}
				break;				
			}
			case MSG_RECORD:{
				 // A panoramic recording of 1000 ms or less counts as too short. Its
				 // Panolivestream path is rebuilt from recordStartTime with the same format
				 // startRecording used, and the file is deleted.
				 if (deviceInfo.isPano() && (recordStopTime - recordStartTime) <=1000) {
					 VEyesApplication.showToast(R.string.msg_live_too_short);
					 File file = new File(AppPrefs.cameraDir + "/Panolivestream-" + formatTimestamp(recordStartTime) + ".mp4");
					 if (file.exists()) {
						 file.delete();
					 }
				 } else {
					 VEyesApplication.showToast(R.string.msg_live_storaged);	
				 }
				break;
			}
			// Sets the ruler to the current time and sets the history window to today's local
			// midnight plus 86400 seconds.
			case MSG_INIT_RULER: {
				int hour = DateUtils.getHour(new Date());
				int minute = DateUtils.getMinute(new Date());
				selectedHour = hour;
				selectedMinute = minute;
				ruler.setTimeText(String.format("%02d:%02d", hour, minute));
				historyStart = todayStartTimestamp();
				historyEnd = historyStart + 86400;
				if ((deviceInfo.isDoorBell() && isLockModel()) || deviceInfo.isLock()) {
					ruler.setVisibility(View.INVISIBLE);
					break;
				}
				ruler.setVisibility(View.VISIBLE);
				break;
			}
			case MSG_CREATE_PLAYBACK_ERROR: {
				progressImage.setVisibility(View.INVISIBLE);
				tipText.setVisibility(View.GONE);
				loadingView.setVisibility(View.GONE);
				VEyesApplication.toastHelper.showToast(R.string.could_not_create_playback);
				break;
			}
			case MSG_SWITCH_RESOLUTION:{
				VEyesApplication.toastHelper.showToast(R.string.could_not_switch_playback);
				break;
			}
			case MSG_PLAYBACK_BUSY: {
				progressImage.setVisibility(View.INVISIBLE);
				tipText.setVisibility(View.GONE);
				loadingView.setVisibility(View.GONE);
				VEyesApplication.toastHelper.showToast(R.string.too_busy_create_playback);
				finish();
				break;
			}
			// Posted 2 seconds after playback ends. Any recording of the playback is stopped
			// before live streaming is requested again.
			case MSG_RETURNTO_LIVE:{
				VEyesApplication.showToast(R.string.return_to_live);
				if (recordState == 2) {
					stopRecording();
				}
				startLiving();				
				break;
			}
	        // The first toggle is posted 15 seconds after initViews. For lock-type devices only
	        // the top bar toggles, because they have no bottom bar.
	        case MSG_TOGGLE_BAR:
	            topBarAnimator.toggle();
				
				// These devices have no bottom control bar
				if ((deviceInfo.isDoorBell() && isLockModel()) || deviceInfo.isLock()) {
					break;
				}
	            controlBarAnimator.toggle();
	            break;
	        // Hands orientation back to the sensor 5 seconds after enterFullscreen or
	        // exitFullscreen forced a direction.
	        case MSG_RESTORE_ORIENTATION:
	        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	        	break;
			// Repeats the low-battery toast every minute while the battery icon still carries its
			// blink animation. Clearing the animation in the battery handler ends the loop.
			case MSG_LOW_BATTERY:{
				Animation ani = batteryIcon.getAnimation();
				if(ani != null){
					VEyesApplication.showToastForActivity(R.string.msg_low_battery, PreviewActivity.class.getName(), Toast.LENGTH_LONG);
					handler.sendEmptyMessageDelayed(MSG_LOW_BATTERY, (1000 * 60));
				}
				break;				
			}
			// Fades the panorama mode panel out 5 seconds after onClick showed it, and closes the
			// display-mode switcher as well.
			case MSG_HIDE_PLAYERMODE:{
				if(playerModeView != null && playerModeView.getVisibility() == View.VISIBLE){
					hideAnimation.animateView(playerModeView);
					displayModeSwitcher.hideIfShowing();
				}
				handler.removeMessages(MSG_HIDE_PLAYERMODE);
				break;
			}
			// Posted 300 ms after the password dialog appears, which gives the dialog's window
			// time to take focus before the keyboard is toggled.
			case SHOW_IME_KEYBOARD:{
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if(imm != null) {
					imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
				}
				break;
			}
			// Hides the keyboard through lockOpenText's window token 300 ms after the password
			// dialog is dismissed.
			case DISMISS_IME_KEYBOARD:{
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null) {  imm.hideSoftInputFromWindow(lockOpenText.getWindowToken(),0); }
				break;
			}
			}
		}
	};

	/**
	 * Today's local date as yyyy-MM-dd, the format that dateText holds and that previousDay,
	 * nextDay and seekPlayback parse.
	 */
	private String todayDate() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		return sdf.format(System.currentTimeMillis());
	}

	/**
	 * Expects dateText's yyyy-MM-dd format. A lenient Calendar handles month and year rollover, so
	 * the first day of a month moves to the last day of the previous month.
	 */
	private String previousDay(String date) {
		Calendar c = Calendar.getInstance();
		Date nowDate = null;
		try {
			nowDate = new SimpleDateFormat("yyyy-MM-dd").parse(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		c.setTime(nowDate);
		c.set(Calendar.DATE, c.get(Calendar.DATE) - 1);

		return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
	}

	private String nextDay(String date) {
		Calendar c = Calendar.getInstance();
		Date nowDate = null;
		try {
			nowDate = new SimpleDateFormat("yyyy-MM-dd").parse(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		c.setTime(nowDate);
		c.set(Calendar.DATE, c.get(Calendar.DATE) + 1);

		return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
	}

	/**
	 * Updates the panorama button (index 0) and stores the mode as the saved level.
	 */
	private void setDisplayMode(int mode) {
		setDisplayMode(displayModeButtons[0], mode);
	}

	/** Shows the display mode on the button and saves it as the level; the photo and video screens use it too. */
	public static void setDisplayMode(HorizontalImageText button, int mode) {
		// 0 maps to panorama, 2 to crystal ball and 1 to asteroid. Any other value leaves the
		// button unchanged but is still saved.
		if (mode == 0) {
			button.setContent(R.drawable.panorama_normal, R.drawable.panorama_selected, R.string.str_panorama);
		} else if (mode == 2) {
			button.setContent(R.drawable.fisheye_normal, R.drawable.fisheye_selected, R.string.str_crystalball);
		} else if (mode == 1) {
			button.setContent(R.drawable.asteroid_normal, R.drawable.asteroid_selected, R.string.str_asteroid);
		}
        AppPrefs.getInstance().setLevel(mode);
	}
	
	/**
	 * Steps the saved level 0 to 1 to 2 and back to 0. Any unexpected level also restarts at 0.
	 */
	private void cycleDisplayMode() {
		int mode = 0;
        int level = AppPrefs.getInstance().getLevel();
		if (level == 0) {
			mode = 1;
		} else if (level == 1) {
			mode = 2;
		}
        player.onMode(mode);
        setDisplayMode(mode);		
	}

	/**
	 * -1 means no stream, 0 live and 1 playback. The type-4 reply sets it from the presence of a
	 * time field, and stopLiving with call=true or the end of playback resets it to -1.
	 */
	private int streamMode = -1;
	private Surface surface = null;
	/**
	 * Both values come from the type-4 reply. Voice messages are refused while either one is null.
	 */
	private String playId = null;
	private String playbackKey = null;
	private String streamProtocol = "";

	private int liveFlag = 0; // 0: not live, 1: livestream, 2: playback

	/**
	 * Set once the first prepare has been handled, so the one-time setup in
	 * MSG_ON_MEDIAPLAYER_PREPARED is not repeated.
	 */
	private boolean bufferingDone = false;
    private boolean mediaErrorShown = false;
	/**
	 * Running byte total from onDownloadSize, sampled by MSG_CALCULATERATE and reset on each new
	 * stream.
	 */
	private int downloadedBytes = 0;
	
	@Override
	public void onClick(View v) {
        // Every button, including back, is ignored until the first buffering pass finishes.
        if (!mediaReady)
            return;

		switch (v.getId()) {
		case R.id.back_image_preview:
			// In fullscreen the back arrow only leaves fullscreen; otherwise it closes the screen.
			if (fullscreen) {
				exitFullscreen();
			} else {
				finish();
			}
			break;
		
		//Preview fullscreen
		case R.id.preview_fullscreen:
		case R.id.preview_fullscreen_general:
		case R.id.preview_fullscreen_land:
			if (fullscreen) {
				exitFullscreen();				
			} else {
				enterFullscreen();
			}			
			break;
		case R.id.preview_mute:
		case R.id.preview_mute_general:
		case R.id.preview_mute_land:
			// The mute choice is stored as previewMute, so applyMuteState restores it the next
			// time media becomes ready.
			SharedPreferences.Editor editor = prefs.edit();
			if (Boolean.valueOf(prefs.getBoolean("previewMute", false))) {
				muteButton.setImageResource(R.drawable.preview_unmute_lock);
				muteGeneralButton.setImageResource(R.drawable.preview_unmute);
				muteLandButton.setImageResource(R.drawable.preview_unmute);
	   			player.mute(false); 
	   			editor.putBoolean("previewMute",false);
			} else {
				muteButton.setImageResource(R.drawable.preview_mute_lock);
				muteGeneralButton.setImageResource(R.drawable.preview_mute);
				muteLandButton.setImageResource(R.drawable.preview_mute);
	   			player.mute(true); 
	   			editor.putBoolean("previewMute",true);
			}			
			editor.commit();			
			break;
		case R.id.preview_lock_land_open_gate:
		case R.id.preview_lock_open:
			// Asks for a password and sends openLock with the current user's nickname. The result
			// comes back as an su-openlock relay message. The show and dismiss listeners post
			// keyboard messages with a 300 ms delay.
			final PasswordDialog dialog = new PasswordDialog(this);
            dialog.setListener(new PasswordDialog.PasswordEnteredListener() {
                @Override
                public void onPasswordEntered(String result) {
                    CloudUtil.getInstance().openLock(deviceId, CloudConfig.curUser().nickname, result);
					dialog.dismiss();
                }
            });
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface arg0) {
                    handler.sendEmptyMessageDelayed(DISMISS_IME_KEYBOARD, 300);
                }
            });
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface arg0) {
                    handler.sendEmptyMessageDelayed(SHOW_IME_KEYBOARD, 300);
                }
            });
			dialog.show();
			break;
		// The result arrives later as an su-lockdoor relay message.
		case R.id.preview_lock_door:
			CloudUtil.getInstance().lockDoor(deviceId);
			break;
		case R.id.preview_lock_hangup:
			finish();
			break;
		case R.id.hang_up:
			finish();
			break;
	    case R.id.preview_bar_live:
	    case R.id.preview_bar_live_general:
	    case R.id.preview_bar_live_land:
	        // call=false stops the local player without telling the cloud. startLiving then asks
	        // for a fresh live stream, and any recording of the playback ends.
	        stopLiving(streamMode, "switch to live", false);
	        VEyesApplication.toastHelper.showToast(R.string.return_to_live);
	        startClock();
	        startLiving();
	        if (recordState == 2) {
	        	stopRecording();
	        }
	        break;
        case R.id.dateLeft_preview:
        	// Resetting lastActiveTime means the seek below is judged against the new day's
        	// history, which has not been received yet. The historyReq at the end fetches it.
        	lastActiveTime = -1;
            String nextDay = previousDay(dateText.getText().toString());            
			dateText.setText(nextDay);
			            
            // Seek playback
            seekPlayback(this.selectedHour, this.selectedMinute, this.selectedSecond);
            
            // Get timeline
			Date date = null;
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
			try {
				date = simpleDateFormat.parse(nextDay);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			Calendar myCalendar=Calendar.getInstance();
			myCalendar.setTime(date);
			// The parsed date is local midnight. Dividing by 1000 turns it into unix seconds, and
			// the window spans that day's 86400 seconds.
			long nextDayTimestamp = myCalendar.getTimeInMillis()/1000;
			historyStart = nextDayTimestamp;
			historyEnd = nextDayTimestamp + 24 * 60 * 60;
			CloudUtil.getInstance().historyReq(deviceId, historyStart, historyEnd);
        	break;
        case R.id.dateRight_preview:
        	// The same flow as the left arrow, moving one day forward.
        	lastActiveTime = -1;
            String previousDay = nextDay(dateText.getText().toString());            
			dateText.setText(previousDay);
			            
            // Seek playback
            seekPlayback(this.selectedHour, this.selectedMinute, this.selectedSecond);
            
            // Get timeline
			Date nextdate = null;
			SimpleDateFormat previousSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
			try {
				nextdate = previousSimpleDateFormat.parse(previousDay);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			Calendar nextCalendar=Calendar.getInstance();
			nextCalendar.setTime(nextdate);
			long nextDayTimestamp2 = nextCalendar.getTimeInMillis()/1000;
			historyStart = nextDayTimestamp2;
			historyEnd = nextDayTimestamp2 + 24 * 60 * 60;
			CloudUtil.getInstance().historyReq(deviceId, historyStart, historyEnd);
        	break;
		case R.id.preview_take_photo:
		case R.id.preview_take_photo_general:
		case R.id.preview_take_photo_land:
			if (mediaReady) {
				takePhoto();
			} else {
				Log.d(logTag, "mediaplayer data is not ready, return");
			}			
			break;
		case R.id.preview_start_stop_record:
		case R.id.preview_start_stop_record_general:
		case R.id.preview_start_stop_record_land:
			// The button toggles between the two recordState values. Any other state does nothing.
			if (recordState == RECORDING_SHUTDOWNED) {
				startRecording();
			} else if (recordState == RECORDING) {
				stopRecording();
			}
			break;
		case R.id.displaymode_panorama:
			cycleDisplayMode();
			break;
		// Turning VR on also selects motion mode and enters immersive layout when not yet
		// fullscreen. The choice is saved as the state flag.
		case R.id.displaymode_vr:
			boolean a3 = false;
			if(displayModeButtons[1].isSelected()){
				displayModeButtons[1].setSelect(a3);
			} else {
				a3 = true;
				displayModeButtons[1].setSelect(a3);
				
				motionModeButton.setSelect(a3);
				setInteractiveMode(touchModeButton.isSelected(), a3);
				if(!fullscreen){
					enterImmersive();
				}
				
			}
			player.setVR(a3);
			AppPrefs.getInstance().setStateFlag(a3);
			break;
		// The gyroscope, linkage and VR toggles each flip a local flag, call the matching player
		// method and swap the icon.
		case R.id.preview_pano_land_gyroscope:
			if(gyroOn){
				player.unregisterSensor();
				gyroOn = false;
				gyroscopeButton.setImageResource(R.drawable.gyro);								
			} else {
				player.registerSensor();
				gyroOn = true;
				gyroscopeButton.setImageResource(R.drawable.gyro_state_on);												
			}
			break;
		case R.id.preview_pano_land_linkage:
			if(linkageOn){
				player.setLinkage(false);
				linkageOn = false;
				linkageButton.setImageResource(R.drawable.linkage);
			} else {
				player.setLinkage(true);
				linkageOn = true;
				linkageButton.setImageResource(R.drawable.linkage_state_on);
			}
			break;
		case R.id.preview_pano_land_vr:
			if(vrOn){
				player.setVR(false);
				vrOn = false;
				vrButton.setImageResource(R.drawable.vr);								
			} else {
				player.setVR(true);
				vrOn = true;
				vrButton.setImageResource(R.drawable.vr_state_on);												
			}
			break;
		case R.id.interactivemode_motion:
			// Refuses to turn motion off while touch is off, so at least one interactive mode
			// always stays selected. The touch case below mirrors this.
			if(motionModeButton.isSelected() && touchModeButton.isSelected() == false){
				return;
			}
			motionModeButton.setSelect(!motionModeButton.isSelected());
			setInteractiveMode(touchModeButton.isSelected(), motionModeButton.isSelected());
			break;
		case R.id.interactivemode_touch:
			if(touchModeButton.isSelected() && motionModeButton.isSelected() == false){
				return;
			}
			touchModeButton.setSelect(!touchModeButton.isSelected());
			setInteractiveMode(touchModeButton.isSelected(), motionModeButton.isSelected());			
			break;
		case R.id.infrared_icon:
			// Switches between IR threshold 0 and 255 and flips infraredOn. The day or night icon
			// follows the new state.
			if(infraredOn){
				infraredButton.setImageResource(R.drawable.infrared_day);
				CloudUtil.getInstance().setIRThreshold(deviceId, 0, true);
			} else {
				infraredButton.setImageResource(R.drawable.infrared_night);
				CloudUtil.getInstance().setIRThreshold(deviceId, 255, true);
			}				
			infraredOn = !infraredOn;				
			break;
		}
	}
	
	/**
	 * Checks free space on the data partition, not on external storage.
	 */
	public boolean isLowStorage() {
		final String state = Environment.getDataDirectory().getPath();
		final StatFs stats = new StatFs(state);
		// The block size is a long, so the product cannot overflow. For example, 4096-byte blocks
		// with 100,000 free give 409,600,000 bytes, which is under the limit.
		final long remainSpace = stats.getBlockSizeLong() * stats.getAvailableBlocksLong();        
		// 500 * 1024 * 1024 is 524,288,000 bytes, which still fits in an int.
		if (remainSpace < 500 * 1024 * 1024)
			return true;        
		return false;
	}

	private void takePhoto() {
    	// Without both storage permissions the request is started and the photo is dropped; the
    	// user has to tap again after granting.
    	boolean hasWrite = EmailUtil.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        boolean hasRead = EmailUtil.hasPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        if (!hasWrite || !hasRead) {
            requestPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE);
            return;
        }
		if (isLowStorage()) {
			VEyesApplication.showToast(R.string.no_capacity);					
			return;
		}
		// The shutter sound and the 50 ms hint flash give feedback before the file exists.
		SoundPlayer.playBurst();
		final TextView takePhotoHint = (TextView) findViewById(R.id.take_photo);
		takePhotoHint.setVisibility(View.VISIBLE);
		new Handler().postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				takePhotoHint.setVisibility(View.GONE);
			}
		} , 50);
		
		// Millisecond precision keeps names unique for quick successive taps. Panoramic devices
		// use the Pano_ prefix, and others use P_.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss_SSS");
		String faileName = AppPrefs.cameraDir + "/P_" + sdf.format(new Date()) + ".jpg";
		if (deviceInfo.isPano()) {
			faileName = AppPrefs.cameraDir + "/Pano_" + sdf.format(new Date()) + ".jpg";
		}
		player.snapshot(faileName);
		Message msg = new Message();
		msg.what = MSG_SNAP;
		msg.obj = faileName;
		// The 1-second delay gives the player time to write the file before MSG_SNAP decodes it to
		// tag or rotate it.
		handler.sendMessageDelayed(msg, 1000);
	}

    @Override
    public void onBackPressed() {
		Log.d(logTag, "## onBackPressed");
		// In landscape, back leaves fullscreen instead of closing the activity.
		int orientation = getResources().getConfiguration().orientation;
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			exitFullscreen();
		} else {
			super.onBackPressed();
		}
	}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Landscape stores false so that applyOrientation enters immersive mode, which sets the
        // flag to true. Portrait stores true so that showNormalLayout runs and sets it back to
        // false.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            fullscreen = false;
        } else {
            fullscreen = true;
        }
        applyOrientation();
    }

    private void applyOrientation() {
		if (fullscreen) {
			showNormalLayout();
		} else {
			enterImmersive();
		}
	}

	/**
	 * Restores the portrait layout with its bars. For lock-type devices the timeline and bottom
	 * controls stay hidden.
	 */
	public void showNormalLayout() {
		controlViewPano.setVisibility(View.VISIBLE);
		controlViewPanoLand.setVisibility(View.GONE);
		controlViewPanoLandRightbar.setVisibility(View.GONE);
		controlViewLockLandRightbar.setVisibility(View.GONE);
		titleLayout.setVisibility(View.VISIBLE);
		topBar.setVisibility(View.VISIBLE);

		if ((deviceInfo.isDoorBell() && isLockModel()) || deviceInfo.isLock()) {
			
		} else {
			rulerWrapper.setVisibility(View.VISIBLE);
			calendarNavLayout.setVisibility(View.VISIBLE);
			ruler.setVisibility(View.VISIBLE);
			controlView.setVisibility(View.VISIBLE);
		}

        fullscreen = false;

        // XOR flips each system UI bit. It clears the bits only because enterImmersive set the
        // same bits beforehand.
        int uiFlag = getWindow().getDecorView().getSystemUiVisibility();
        if (Build.VERSION.SDK_INT >= 14) {
            uiFlag ^= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }
        if (Build.VERSION.SDK_INT >= 16){
            uiFlag ^= View.SYSTEM_UI_FLAG_FULLSCREEN;
        }
        if (Build.VERSION.SDK_INT >= 18) {
            uiFlag ^= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }

        getWindow().getDecorView().setSystemUiVisibility(uiFlag);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        fullscreenButton.setImageResource(R.drawable.preview_to_fullscreen_lock);	
		fullscreenGeneralButton.setImageResource(R.drawable.preview_to_fullscreen);		
        // VR rendering is switched off whenever the normal layout returns for a panoramic device.
        if (deviceInfo.isPano()) {
            player.setVR(false);
        }
	}
	
	private void enterFullscreen() {
		// A device reporting sensor rotation switches layouts in place without rotating the
		// screen.
		if (rotated) {
			enterImmersive();
			return;
		}

		// Forcing landscape triggers onConfigurationChanged, which applies the immersive layout.
		// Five seconds later the sensor is allowed to drive orientation again.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		handler.sendEmptyMessageDelayed(MSG_RESTORE_ORIENTATION, 5000);
	}

	/**
	 * The reverse of enterFullscreen: forces portrait, then restores the sensor orientation after
	 * 5 seconds.
	 */
	private void exitFullscreen() {
		if (rotated) {
			showNormalLayout();
			return;
		}

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		handler.sendEmptyMessageDelayed(MSG_RESTORE_ORIENTATION, 5000);
	}
	
	private void enterImmersive() {
        // For rotated devices only the portrait bars are hidden. System UI flags and the landscape
        // bars are left as they are.
        if (rotated) {
			fullscreenButton.setImageResource(R.drawable.preview_exit_fullscreen);
			voiceOrLiveBar.setVisibility(View.GONE);
			titleLayout.setVisibility(View.GONE);
			rulerWrapper.setVisibility(View.GONE);
			controlViewPano.setVisibility(View.GONE);
			topBar.setVisibility(View.INVISIBLE);
            fullscreen = true;
			return;
        }

        fullscreen = true;

        int uiFlag = getWindow().getDecorView().getSystemUiVisibility();
        if (Build.VERSION.SDK_INT >= 14) {
        	uiFlag |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            if (Build.VERSION.SDK_INT >= 16) {
            	uiFlag |= View.SYSTEM_UI_FLAG_FULLSCREEN;
                if (Build.VERSION.SDK_INT >= 18) {
                	uiFlag |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                }
            }
        }

        getWindow().getDecorView().setSystemUiVisibility(uiFlag);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        fullscreenButton.setImageResource(R.drawable.preview_exit_fullscreen);
	    fullscreenGeneralButton.setImageResource(R.drawable.preview_exit_fullscreen);	    		
		
		voiceOrLiveBar.setVisibility(View.GONE);
		titleLayout.setVisibility(View.GONE);
		rulerWrapper.setVisibility(View.GONE);
		controlViewPano.setVisibility(View.GONE);
		topBar.setVisibility(View.INVISIBLE);
		controlViewPanoLand.setVisibility(View.VISIBLE);
		
		// Reapplies the stored gyroscope choice to the player and always turns VR off on entry.
		if (deviceInfo.isPano()) {
			controlViewPanoLandRightbar.setVisibility(View.VISIBLE);
			linkageButton.setVisibility(View.VISIBLE);
			gyroscopeButton.setVisibility(View.INVISIBLE);
			vrButton.setVisibility(View.INVISIBLE);
			if (gyroOn) {
				player.registerSensor();
				gyroscopeButton.setImageResource(R.drawable.gyro_state_on);
			} else {
				player.unregisterSensor();
				gyroscopeButton.setImageResource(R.drawable.gyro);
			}
			player.setVR(false);
			vrOn = false;
			vrButton.setImageResource(R.drawable.vr);
		}
		
		// Lock devices also get their landscape right bar, which carries the open-gate button.
		if ((deviceInfo.isLock())) {
			controlViewLockLandRightbar.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * True only for the two module strings listed. Combined with isDoorBell, it selects the
	 * reduced lock-style layout.
	 */
	private Boolean isLockModel() {
		String module = deviceInfo.getModule();
		if(module.equals("VH820 M01") || module.equals("VH820 M06")){
			return true;
		}					
		
		return false;
	}
	
	/**
	 * Both modes store 3, touch alone stores 2 and motion alone stores 1. With neither selected,
	 * nothing changes.
	 */
	private void setInteractiveMode(boolean a1, boolean a2){
		if(a1 && a2){
			AppPrefs.getInstance().setMode(3);
			player.setInteractiveMode(3);
		} else if(a1){
			AppPrefs.getInstance().setMode(2);
			player.setInteractiveMode(2);
		} else if(a2){
			AppPrefs.getInstance().setMode(1);
			player.setInteractiveMode(1);
		}
	}

	/**
	 * Upload queue of voice files, with the newest at index 0 and the oldest at the end. Each
	 * upload thread waits until its path is last, and putVoiceFile removes the last entry after
	 * sending, so uploads go one at a time in recording order.
	 */
	private List<String> pendingVoiceFiles = new ArrayList<String>();
	/**
	 * Chooses which chronometer the delayed stop halts: the doorbell timer or the live
	 * chronometer.
	 */
	private boolean fromDoorbell = false;
	/**
	 * When the intent sets it, the first startLiving skips the previewVideo request. startLiving
	 * then clears the flag, so later calls send the request.
	 */
	private boolean liveSpeedUp = false;
	private boolean firstFrameShown = false;
	/**
	 * Index of the chosen voice level, kept in step with decibelSpinner, whose default is also 2.
	 */
	private int decibelIndex = 2;
	
	private void readIntentExtras(Intent intent) {
		deviceInfo = (CloudDeviceInfo) intent.getSerializableExtra("CloudDeviceInfo");

		serialNum = deviceInfo.getSerialnum(); 
		deviceId = deviceInfo.getDeviceid();
		deviceName = deviceInfo.getDevicename();
		
		// liveTriggerStart is stored from the intent here and is not read again in this class.
		liveTriggerStart = intent.getLongExtra("LiveTriggerStart", 0);
		
		fromDoorbell = intent.getBooleanExtra("doorbell", false);
		liveSpeedUp = intent.getBooleanExtra("livespeedup", false);
	}

	/**
	 * mode and reason are only logged. call=true also tells the cloud to stop the preview and
	 * resets streamMode.
	 */
	private void stopLiving(int mode, String reason, boolean call){
		Log.d(logTag, "stopLiving state:"+mode + ", reason:" + reason +",force:"+call );
		if (call) {
			CloudUtil.getInstance().previewStop(deviceId, -1);
			streamMode = -1;
		}
		if (player != null) {
			player.stopRecord();
			player.stop();
			// Unregistering means no player events reach this activity until startPlayer registers
			// it again.
			player.unregisterCallback(PreviewActivity.this);
		}
		
		progressImage.setVisibility(View.INVISIBLE);
		tipText.setVisibility(View.INVISIBLE);
		loadingView.setVisibility(View.INVISIBLE);
		// Hides the loading overlay, cancels the live timeout and resets the rate sampler for the
		// next stream.
		handler.removeMessages(MSG_LIVE_TIMEOUT);
		
		rateCounter = 0;
		lastBytes = 0;
		handler.removeMessages(MSG_CALCULATERATE);
	}
	
	/**
	 * Preconditions are a surface from initPlayer and non-null serial and device ids. Otherwise it
	 * only logs and returns, leaving liveFlag unchanged.
	 */
	private void startLiving() {
		if (surface == null) {
			Log.e(logTag, "startLiving err: mSurface is null");
			return;
		}
		
		if (serialNum == null) {
			Log.e(logTag, "startLiving err: mSerialNum is null");
			return;
		}

		if (deviceId == null) {
			Log.e(logTag, "startLiving: mDeviceID is null");
			return;
		}
		
		// Chooses the loading tip by device status. The request is sent even when the device is
		// suspended or offline.
		if (deviceInfo.getStatus() == CloudDeviceInfo.DEVICE_STATUS_ONLINE) {
			handler.sendEmptyMessage(MSG_REQUEST_LIVE);
		}
		else if (deviceInfo.getStatus() == CloudDeviceInfo.DEVICE_STATUS_SUSPEND) {
			// Show the suspend tip
			handler.sendEmptyMessage(MSG_SUSPEND_LIVE);
		}
		
		// Ask the cloud to start the live stream
		updateLiveFlag(1);
		// Requests a 1280x720 live stream. The cloud's reply arrives as a type-4 CloudEvent.
		if (!liveSpeedUp) {
			CloudUtil.getInstance().previewVideo(deviceId, 0, 1280, 720);
		}
		liveSpeedUp = false;
		// Resets the spinner to index 1 (720P in the full list). The spinner is null during the
		// first call from onCreate.
		if (resolutionSpinner != null) {
			resolutionSpinner.setSelectedIndex(1);
		}
		// If no buffering or prepare message removes it within 30 seconds, MSG_LIVE_TIMEOUT hides
		// the overlay and shows a timeout toast.
		handler.sendEmptyMessageDelayed(MSG_LIVE_TIMEOUT, 30 * 1000);
	}
	
	/**
	 * Keeps liveFlag in memory and also persists it as liveflag in the default preferences.
	 */
	private void updateLiveFlag(int flag) {
		Log.d(logTag, "updateLiveFlag "+ liveFlag + " >> "+flag);
		liveFlag = flag;
		
		// Update preferences
		SharedPreferences.Editor editor = prefs.edit();
		// commit writes synchronously, so the saved value is current by the time this returns.
		editor.putInt("liveflag", flag);
		editor.commit();
	}
	
	/**
	 * timestamp is in unix seconds. The cloud answers with a type-4 event whose time field is
	 * above 0, which switches streamMode to 1.
	 */
	private void startPlaybackAt(long timestamp) {
		if (serialNum == null) {
			Log.e(logTag, "mSerialNum is null, error...");
			return;
		}

		if (deviceId == null) {
			Log.e(logTag, "mDeviceID is null, error...");
			return;
		}
		
		handler.sendEmptyMessage(MSG_REQUEST_LIVE);
		Log.e(logTag, "Send start Live(Playback) command to device");
		updateLiveFlag(2);
		CloudUtil.getInstance().previewVideo(deviceId, timestamp);
	}

	/**
	 * Needs the playId that the type-4 reply stored. The second setDataSource argument is true for
	 * every mode except playback.
	 */
	private void startPlayer() {
        this.player.setVisibility(View.VISIBLE);
		player.registerCallback(PreviewActivity.this);
		String url = buildPlayUrl();
		if (deviceInfo.isPano()) {
            player.setParameter("media-panorama-video", "1");
        }
        else {
            player.setParameter("media-panorama-video", "0");
        }
        player.setDataSource(url, streamMode != 1);
		player.start();
		handler.sendEmptyMessage(MSG_PLAYER_BUFFERING_START);
		
		// The first rate sample is taken 3 seconds after the player starts.
		handler.removeMessages(MSG_CALCULATERATE);
		handler.sendEmptyMessageDelayed(MSG_CALCULATERATE, 3000);
	}

	/**
	 * Builds the player source from the device id, appending the play id only when it is set and
	 * non-empty.
	 */
	private String buildPlayUrl() {
		String url = "url://did=" + deviceId;
		if (!(playId == null || playId.isEmpty())) {
			url += "//playid=" + playId;
		}
		Log.i(logTag, "MediaPlayer url = " + url);
		return url;
	}
	
	/**
	 * These are the two values recordState takes.
	 */
	private static final int RECORDING_SHUTDOWNED = 0; //Shutdown
	private static final int RECORDING = 2; //Recording
	/**
	 * Wall-clock milliseconds. MSG_RECORD compares the two times to reject panoramic clips of 1
	 * second or less.
	 */
	private long recordStartTime = 0;
	private long recordStopTime = 0;
	
	/**
	 * Permission and storage checks come first, and each ends the call silently apart from a
	 * request or a toast.
	 */
	private void startRecording() {
        boolean hasWrite = EmailUtil.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        boolean hasRead = EmailUtil.hasPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);

        if (!hasWrite || !hasRead) {
            requestPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE);
            return;
        }

		if (isLowStorage()) {
			VEyesApplication.showToast(R.string.no_capacity);
			return;
		}
		// The start time is stamped before the mediaReady check, so a refused attempt still moves
		// recordStartTime.
		recordStartTime = System.currentTimeMillis();
		if (!mediaReady) {
			Log.d(logTag, "preview data has not be ready, return");
			return;
		}
		recordState = RECORDING;
		SoundPlayer.playDing();
		recordButton.setImageResource(R.drawable.preview_stop_record_lock);	
		recordGeneralButton.setImageResource(R.drawable.preview_stop_record);	
		recordLandButton.setImageResource(R.drawable.preview_stop_record);		
		recordingWrapper.setVisibility(View.VISIBLE);
		String filepath = AppPrefs.cameraDir + "/livestream-" + formatTimestamp(recordStartTime) + ".mp4";
		// The panoramic category gets the Panolivestream prefix, which MSG_RECORD rebuilds from
		// recordStartTime.
		if (deviceInfo.getCat().equals("panocam")) {
			filepath = AppPrefs.cameraDir + "/Panolivestream-" + formatTimestamp(recordStartTime) + ".mp4";
		}
		player.startRecord(filepath, 10);
	}

	/**
	 * Records the stop time and restores the idle icons. MSG_RECORD then decides between the
	 * too-short toast and the saved toast.
	 */
	private void stopRecording() {
		recordStopTime = System.currentTimeMillis();
		recordState = RECORDING_SHUTDOWNED;
		SoundPlayer.playStop();
		recordButton.setImageResource(R.drawable.preview_start_record_lock);		
		recordGeneralButton.setImageResource(R.drawable.preview_start_record);		
		recordLandButton.setImageResource(R.drawable.preview_start_record);		
		recordingWrapper.setVisibility(View.GONE);
		player.stopRecord();
		handler.sendEmptyMessage(MSG_RECORD);
	}

	/**
	 * onCreate uses this to decide whether to show the loading views and register the screen-off
	 * receiver.
	 */
	private boolean isPlayerVisible() {
		return player.getVisibility() == View.VISIBLE;
	}

	/**
	 * Shows a mobile-data reminder when the enable_mobile_tip preference is on (default true) and
	 * getNetworkType returns 2.
	 */
	private void checkMobileDataTip() {
        // Show mobile data tip
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        if (prefs.getBoolean("enable_mobile_tip", true) && EmailUtil.getNetworkType(appContext) == 2) {
            VEyesApplication.showToast(R.string.tip_mobile_flow);
        }
	}
	
	/**
	 * Syncs all three mute icons and the player with the stored previewMute preference. A null
	 * player is only skipped.
	 */
	private void applyMuteState() {
		if (Boolean.valueOf(prefs.getBoolean("previewMute", false))) {
			muteButton.setImageResource(R.drawable.preview_mute_lock);
			muteLandButton.setImageResource(R.drawable.preview_mute);
			muteGeneralButton.setImageResource(R.drawable.preview_mute);
   			if (player != null) {
   				player.mute(true);
   			}
		} else {
			muteButton.setImageResource(R.drawable.preview_unmute_lock);
			muteLandButton.setImageResource(R.drawable.preview_unmute);
			muteGeneralButton.setImageResource(R.drawable.preview_unmute);
   			if (player != null) {
   				player.mute(false); 
   			}
		}
	}
	
	/**
	 * Local midnight of today in unix seconds. At 14:05:30.250 it subtracts 14 h, 5 min and 30 s
	 * to reach 00:00:00.250, and the division by 1000 drops the leftover 250 ms.
	 */
	private long todayStartTimestamp(){
		Date date = new Date(); 
		GregorianCalendar gc = new GregorianCalendar(); 

		gc.setTime(date); 
		long dd=new Date(date.getTime()-gc.get(Calendar.HOUR_OF_DAY)*60*60*1000-gc.get(Calendar.MINUTE)*60*1000- gc.get(Calendar.SECOND) * 1000).getTime();
		return dd/1000;
	}
	
	/**
	 * Combines dateText with h, m and s into local time. If parsing fails, the timestamp stays 0.
	 */
	private void seekPlayback(int h, int m, int s) {
		String timeText = dateText.getText().toString()+ " " + String.format("%02d:%02d:%02d", h, m, s);
		// Convert time string to a unix timestamp
		long timestamp = 0;
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			// For example, with dateText at some day, 10:15:00 parses to that day's local 10:15 in
			// seconds.
			timestamp = df.parse(timeText).getTime() / 1000;
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		if (recordState == 2) {
			stopRecording();
		}
		// With lastActiveTime 2420, a pick of 2000 schedules playback and a pick of 2500 shows the
		// playback error. A value of 0 (an empty day) rejects every pick.
		if (lastActiveTime == -1) {
			VEyesApplication.showToast(R.string.not_get_playback_yet);	
		} else if (lastActiveTime != 0 && timestamp <= lastActiveTime){
			// Playback starts after 2 seconds. rulerListener.onReset removes a pending start
			// before it fires.
			Message msg = new Message();
			msg.what = MSG_START_PLAYBACK;
			msg.obj = timestamp;
			handler.sendMessageDelayed(msg, 2 * 1000);
		} else {
			Log.d(logTag, "request playback time:" + timeText + ":" + timestamp + " >? mLastActiveTime:" + lastActiveTime );
			handler.sendEmptyMessage(MSG_CREATE_PLAYBACK_ERROR);
		}
	}

	/**
	 * Turns a millisecond timestamp into yyyyMMddHHmmss for recording file names.
	 */
	private String formatTimestamp(long timestamp) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		return sdf.format(new Date(timestamp));
	}
	
	/**
	 * One recorded interval in unix seconds, with start inclusive and end derived as start plus
	 * duration.
	 */
	class TimeRange {
		public TimeRange(long paramLong1, long paramLong2) {
			start = paramLong1;
			end = paramLong2;
		}
		
		public long start;
		public long end;
	}

	@Override
	public void onBuffering(boolean buffering) {
		if (buffering) {
			// Stalls shorter than 2 seconds show no overlay, because the prepare message posted
			// when buffering ends removes this pending message.
			handler.sendEmptyMessageDelayed(MSG_PLAYER_BUFFERING_START, 2 * 1000);
		} else {
			takePhotoButton.setClickable(true);
			takePhotoGeneralButton.setClickable(true);
			recordButton.setClickable(true);
			recordGeneralButton.setClickable(true);
			
			takePhotoLandButton.setClickable(true);
			recordLandButton.setClickable(true);		
			
			// Enables capture at once and runs the prepare message, which does the one-time setup
			// on its first run.
			handler.sendEmptyMessage(MSG_ON_MEDIAPLAYER_PREPARED);
			mediaReady = true;
			// Only live mode (streamMode 0) keeps the resolution spinner.
			if (streamMode != 0) {
				resolutionSpinner.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onMediaSeekComplete() {
		
	}

	/**
	 * Selects the spinner entry matching the new video size. Exceptions are caught so a missing
	 * spinner cannot crash the callback.
	 */
	@Override
	public void onVideoResolutionChanged(int width, int height) {
		try {
			applyResolution(width, height);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Cancels the live timeout right away rather than waiting for the posted message to run.
	 */
	@Override
	public void onMediaPrepared() {
		handler.removeMessages(MSG_LIVE_TIMEOUT);
		handler.sendEmptyMessage(MSG_ON_MEDIAPLAYER_PREPARED);
		applyMuteState();
	}

	@Override
	public void onRecorderDone() {
		
	}

	@Override
	public void onEndOfFile() {
		Log.d(logTag, "onEndOfFile");
	}

	/**
	 * Only playback returns to live. Resetting streamMode first means a repeated completion
	 * callback does nothing.
	 */
	@Override
	public void onPlaybackComplete() {
		Log.d(logTag, "onPlaybackComplete");
		if (streamMode == 1) {
			Log.d(logTag, "playback last over, auto return to live");
			streamMode = -1;
			handler.sendEmptyMessageDelayed(MSG_RETURNTO_LIVE, 2 * 1000);		
		}
	}

	/**
	 * Fades out the placeholder snapshot that sat over the video. fillAfter keeps it transparent
	 * after the 500 ms animation.
	 */
	@Override
	public void onFirstFrame() {
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		ViewGroup.LayoutParams lp = lastSnapImage.getLayoutParams();
		// Sizes the placeholder to the screen width with a square bound, so the fade covers the
		// video area.
		lp.width = displayMetrics.widthPixels;
		lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		lastSnapImage.setLayoutParams(lp);		
		lastSnapImage.setMaxWidth(displayMetrics.widthPixels);		
		lastSnapImage.setMaxHeight(displayMetrics.widthPixels);
		
        AlphaAnimation aa = new AlphaAnimation(1, 0);
        aa.setFillAfter(true);
        aa.setDuration(500);				                
        lastSnapImage.startAnimation(aa);

		// The resolution spinner appears only for live, non-panoramic streams.
		if (streamMode == 0 && !deviceInfo.getCat().equals("panocam")) {
			resolutionSpinner.setVisibility(View.VISIBLE);
		}
		firstFrameShown = true;
		startClock();
	}

	/**
	 * Forwards the position to the handler as arg1, which then drives the ruler label and history
	 * refresh.
	 */
	@Override
	public void onStartUnixTime(int unixtime) {
		Log.d(logTag, "onStartUnixTime unixTime = "+unixtime);
		Message msg = handler.obtainMessage(MSG_UPDATEHISTORY, unixtime, 0);
		handler.sendMessage(msg);
		
	}

	/**
	 * A tap on the video. Lock-type devices only toggle the top bar.
	 */
	@Override
	public void onClick() {
		if ((deviceInfo.isDoorBell() && isLockModel()) || deviceInfo.isLock()) {
			topBarAnimator.toggle();
			return;
		}

		// A panorama camera's mode panel comes with the top bar and hides again after a few seconds.
		if (deviceInfo.isPano() && topBar.getVisibility() != View.VISIBLE) {
			showAnimation.animateView(playerModeView);
			handler.removeMessages(MSG_HIDE_PLAYERMODE);
			handler.sendEmptyMessageDelayed(MSG_HIDE_PLAYERMODE, 5 * 1000);
		}
		// Portrait toggles both bars and landscape only the top bar. Other orientations do nothing
		// here.
		int orientation = getResources().getConfiguration().orientation;
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			topBarAnimator.toggle();
			controlBarAnimator.toggle();
		} else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			topBarAnimator.toggle();
		}
	}

	/**
	 * Split view shows the linkage button and hides the gyroscope and VR buttons; a single view
	 * does the opposite.
	 */
	@Override
	public void onDoubleClick() {
		boolean status = player.getSplitStatus();
		if (status) {
			linkageButton.setVisibility(View.VISIBLE);
			gyroscopeButton.setVisibility(View.INVISIBLE);
			vrButton.setVisibility(View.INVISIBLE);
		} else {
			linkageButton.setVisibility(View.INVISIBLE);
			gyroscopeButton.setVisibility(View.VISIBLE);
			vrButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Adds each reported chunk to the total that MSG_CALCULATERATE samples.
	 */
	@Override
	public void onDownloadSize(int size) {
		downloadedBytes = downloadedBytes + size;		
	}

	/**
	 * Posts the mode to the handler, which shows it as R, P or A.
	 */
	@Override
	public void onStreamMode(int mode) {
		Message msg = handler.obtainMessage(MSG_REEAL_STREAM_TYPE, mode, 0);
		handler.sendMessage(msg);		
	}

	/**
	 * Posts the code to the handler, which reports only the first error.
	 */
	@Override
	public void onMediaErr(int errorCode) {
		Message msg = handler.obtainMessage(MSG_MEDIA_ERR, errorCode, 0);
		handler.sendMessage(msg);		
	}
	
	/**
	 * liveTimer is only assigned in the type-4 reply, so this needs that reply to have arrived
	 * first. The chronometer counts from now.
	 */
	private void startClock() {					
		liveTimer.setBase(
				SystemClock.elapsedRealtime()*1 + 0
				);
		
		// Computed right after the base is set, so the elapsed time is under a minute and the
		// format becomes a fixed 00: ahead of the chronometer's MM:SS text.
		int hour = (int)((SystemClock.elapsedRealtime() - liveTimer.getBase()) / 1000 / 60);
		liveTimer.setFormat("0"+String.valueOf(hour)+":%s");
		liveTimer.setTextColor(getResources().getColor(R.color.item_tag_font_color));
		liveTimer.start();		
	}

	/**
	 * Shows the doorbell toast only when timeout is true.
	 */
	public static void onDoorbellRing(final boolean timeout){
		if(timeout){
			VEyesApplication.showToast(R.string.event_doorbell_title);
		} 
	}

	private void clearTimeline() {
		ruler.clear();
	}

	/**
	 * Splits the day into 1440 one-minute slots counted from startSec and marks with 1 each slot a
	 * recording touches. Slots with no recording get 0.
	 */
	private void buildTimeline(ArrayList<TimeRange> timeRanges, long startSec, long endSec) {
		Map<Integer, Integer> timelineUnit = new HashMap<Integer, Integer>();

		for (int i = 0; i < 1440; i++) {
			for (int j = 0; j < timeRanges.size(); j++) {				
				// A slot is marked when a range starts in [slot start, slot start + 60) or ends in
				// (slot start, slot start + 60]. The 0 + terms do not change the values.
				if ((timeRanges.get(j).start >= 0 + startSec + i * 60 && timeRanges.get(j).start < 0 + startSec + 60 + i * 60) || (timeRanges.get(j).end > 0 + startSec +i * 60 && timeRanges.get(j).end <= 0 + startSec + 60 + i * 60)) {
					timelineUnit.put(i, 1);

					// A range running past its starting slot also marks the next (end - slot end)
					// / 60 slots using integer division. For example, a range from startSec+90 to
					// startSec+400 marks slot 1 here, slots 2 to 5 in this loop, and slot 6
					// through its own end check.
					if (timeRanges.get(j).end > 0 + startSec +  60 + i * 60) {
						for(int k = 0; k < (timeRanges.get(j).end -  (0 + startSec + 60 + i * 60)) / 60; k++) {
							timelineUnit.put(i + k + 1, 1);
						}
					}
				} else if (timelineUnit.get(i) == null || timelineUnit.get(i) != 1) {
					// 0 is written only if no earlier range marked the slot, so a 1 is never
					// overwritten.
					timelineUnit.put(i, 0);
				}
			}	
		}

		// With an empty range list, the inner loop never runs and the ruler receives an empty map.
		ruler.setUnit(timelineUnit);
	}

	/**
	 * true for the three-entry list (1080P, 720P, 480P) and false for the two-entry list (720P,
	 * 480P). The getdevinfo reply sets it from sensorres.
	 */
	private boolean hdResolution = true;
	private void applyResolution(int width, int height) throws Exception {
		// In the full list, 1280x720 maps to 1, 1920x1080 to 0 and 640x368 to 2. Unknown sizes
		// fall back to 720P at index 1.
		if(hdResolution){
			if(width == 1280 && height==720){								
				resolutionSpinner.setSelectedIndex(1);
			} else if(width == 1920 && height==1080){								
				resolutionSpinner.setSelectedIndex(0);
			} else if(width == 640 && height==368){								
				resolutionSpinner.setSelectedIndex(2);
			} else {
				resolutionSpinner.setSelectedIndex(1);
			}
		} else {
			// In the short list, 720 maps to 0 and 368 to 1. Unknown sizes fall back to index 0.
			if(width == 1280 && height==720){
				resolutionSpinner.setSelectedIndex(0);
			} else if(width == 640 && height==368){
				resolutionSpinner.setSelectedIndex(1);
			} else{
				resolutionSpinner.setSelectedIndex(0);         								
			}
		}		
	}
	
	/**
	 * Set by the getdevinfo reply from sensorrot. 270 is stored as -90. Both are used for snapshot
	 * rotation and for choosing the in-place fullscreen path.
	 */
	private boolean rotated = false;
	private int rotateAngle = 0;
	
	/**
	 * Binds every view, sets click listeners and applies device-specific visibility. It also
	 * starts the ruler setup and the 15-second bar toggle.
	 */
	private void initViews() {

		doorBellTimer = (Chronometer) findViewById(R.id.door_bell_time);
		
		lastSnapImage = (ImageView) findViewById(R.id.last_snap_img);
	    // Reuses the thumbnail that takeSnapshot saved last time as the placeholder until the
	    // first frame arrives.
	    File file = new File(AppPrefs.thumbnailDir,deviceInfo.getSerialnum()+".jpg");
	    if(file.exists()){
	    	lastSnapImage.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
	    } else {
	    	lastSnapImage.setImageResource(R.drawable.device_snapshot_sample);	    	
	    }
				
		hangUpIcon = (ImageView) findViewById(R.id.hang_up);
		hangUpIcon.setOnClickListener(this);
		recordView = (RelativeLayout) findViewById(R.id.record_view);
		hangUpView = (RelativeLayout) findViewById(R.id.hang_up_view);

		titleText = (TextView) findViewById(R.id.title_preview_veyes_nick);
		// An empty nickname falls back to the serial number for the title.
		if (deviceName.length() == 0) {
			titleText.setText(serialNum);
		} else {
			titleText.setText(deviceName);
		}

		findViewById(R.id.back_image_preview).setOnClickListener(this);

		cameraSettingButton = (ImageView) findViewById(R.id.preview_setting_cur_camera);
		cameraSettingButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PreviewActivity.this);
				String username = prefs.getString("userid", "");
				// Asks the cloud to wake the device with the value 30 before opening settings with
				// the device and the stored user id.
				CloudUtil.getInstance().wakeup(deviceId, username, 30);
				Intent intent = new Intent(PreviewActivity.this, SettingActivity.class);
				intent.putExtra("FromCaller", "IntefacePreview");
				intent.putExtra("CloudDeviceInfo", deviceInfo);
				intent.putExtra("userid",username);
				startActivity(intent);
			}
		});
		
		// Hide the settings while the keyguard is active
		KeyguardManager kmgr = (KeyguardManager) appContext.getSystemService(KEYGUARD_SERVICE);
		if (kmgr.inKeyguardRestrictedInputMode()) {
			cameraSettingButton.setVisibility(View.INVISIBLE);
		}
		
		gyroscopeButton = (ImageView) findViewById(R.id.preview_pano_land_gyroscope);
		gyroscopeButton.setOnClickListener(this);
		linkageButton = (ImageView) findViewById(R.id.preview_pano_land_linkage);
		linkageButton.setOnClickListener(this);
		vrButton = (ImageView) findViewById(R.id.preview_pano_land_vr);
		vrButton.setOnClickListener(this);
		
		controlViewPano = (LinearLayout) findViewById(R.id.preview_control_view_pano);
		controlViewPanoForLock = (LinearLayout) findViewById(R.id.preview_control_view_pano_for_lock);
		controlViewPanoGeneral = (LinearLayout) findViewById(R.id.preview_control_view_pano_general);
		controlViewPanoLand = (LinearLayout) findViewById(R.id.preview_control_view_pano_land);
		controlViewPanoLandRightbar = (LinearLayout) findViewById(R.id.preview_control_view_pano_land_rightbar);
		controlViewLockLandRightbar = (LinearLayout) findViewById(R.id.preview_control_view_lock_land_rightbar);
		openGateLandButton = (ImageView) findViewById(R.id.preview_lock_land_open_gate);
		controlView = (LinearLayout) findViewById(R.id.preview_control_view);
		cameraOperationView = (LinearLayout) findViewById(R.id.preview_control_camera_operation);
		modeCtrBar = (RelativeLayout) findViewById(R.id.mode_ctr_bar);
		// The bottom controls slide with these animations each time controlBarAnimator is toggled.
		controlBarAnimator = new ViewToggleAnimator(controlView, R.anim.bar_bottom_in, R.anim.bar_bottom_out);
		
		voiceOrLiveBar = (LinearLayout) findViewById(R.id.preview_bar_voice_or_live);
		liveButton = (ImageButton) findViewById(R.id.preview_bar_live);
		liveButton.setOnClickListener(this);
		liveButton.setVisibility(View.GONE);	
		liveGeneralButton = (ImageButton) findViewById(R.id.preview_bar_live_general);
		liveGeneralButton.setOnClickListener(this);
		liveGeneralButton.setVisibility(View.GONE);
		liveLandButton = (ImageButton) findViewById(R.id.preview_bar_live_land);
		liveLandButton.setOnClickListener(this);
		liveLandButton.setVisibility(View.GONE);				
		
		titleLayout = (RelativeLayout) findViewById(R.id.title_layout_preview);
		topBar = (RelativeLayout) findViewById(R.id.preview_top_bar);
		// The top bar is toggled on taps and once after 15 seconds.
		topBarAnimator = new ViewToggleAnimator(topBar, R.anim.bar_top_in,
				R.anim.bar_top_out);
		playerModeView = findViewById(R.id.player_mode_view);
		progressImage = (ImageView) findViewById(R.id.preview_progressbar);
		tipText = (TextView) findViewById(R.id.tip_prompt);
		loadingView = findViewById(R.id.view_video_view_load_back);
		
		liveOrPlaybackText = (TextView) findViewById(R.id.text_live_or_playback);
		rateText = (TextView) findViewById(R.id.text_oss_rate);
		streamTypeText = (TextView) findViewById(R.id.text_stream_type);
		batteryIcon = (ImageView) findViewById(R.id.battery_icon);
		infraredButton = (ImageView) findViewById(R.id.infrared_icon);
		infraredButton.setOnClickListener(this);
		
		// A 750 ms fade that reverses and repeats forever. The battery handler starts it for low
		// battery and clears it otherwise.
		blinkAnimation = new AlphaAnimation(1.0f, 0.0f);
		blinkAnimation.setDuration(750);
		blinkAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
		blinkAnimation.setRepeatCount(Animation.INFINITE);
		blinkAnimation.setRepeatMode(Animation.REVERSE);
		
		// Panoramic devices never show the battery icon.
		if (deviceInfo.isPano()) {
			batteryIcon.setVisibility(View.GONE);
		}

		debugText = (TextView) findViewById(R.id.preview_debug);
		if (ChannelConfig.debugOn) {
			debugText.setVisibility(View.VISIBLE);
		}
		
		// Index 0 is the display-mode button and index 1 is the VR button.
		displayModeButtons[0] = (HorizontalImageText) findViewById(R.id.displaymode_panorama);
		displayModeButtons[0].setOnClickListener(this);
        displayModeButtons[1] = (HorizontalImageText) findViewById(R.id.displaymode_vr);
        displayModeButtons[1].setOnClickListener(this);
        displayModeButtons[0].setSelect(true);
        
        touchModeButton = (HorizontalImageText)findViewById(R.id.interactivemode_touch);
        touchModeButton.setOnClickListener(this);
        motionModeButton = (HorizontalImageText)findViewById(R.id.interactivemode_motion);
        motionModeButton.setOnClickListener(this);
        // touch is false only when the saved mode is 1 (motion only). Motion always starts
        // selected, so a saved 2 comes back as touch plus motion and is stored as 3.
        boolean touch = true;
        int mode = AppPrefs.getInstance().getMode();
        if(mode == 2 || mode != 1){
        	touch =true;
        } else {
        	touch = false;
        }
        touchModeButton.setSelect(touch);
        motionModeButton.setSelect(true);
		setInteractiveMode(touch, true);

		displayModeSwitcher = (DisplayModeSwitcher) findViewById(R.id.preview_displsy_mode_switcher);
		// Switcher index 1 selects mode 0, index 2 mode 2 and index 3 mode 1. Other indices are
		// ignored.
		displayModeSwitcher.setOnDisplayModeSwitchListener(new DisplayModeSwitcher.DisplayModeListener() {
			@Override
			public void onModeSelected(int modeIndex) {
				switch (modeIndex) {
					case 1:
						player.onMode(0);
						setDisplayMode(0);
						break;

					case 2:
						player.onMode(2);
						setDisplayMode(2);
						break;

					case 3:
						player.onMode(1);
						setDisplayMode(1);
						break;
					default:
						break;
				}
			}
		});
		displayModeSwitcher.setOtherParentView(displayModeButtons[0]);
		// Restores the saved display mode on the button and saves it again.
		setDisplayMode(AppPrefs.getInstance().getLevel());
		
		lockHangupButton = (ImageView) findViewById(R.id.preview_lock_hangup);
		lockDoorButton = (ImageView) findViewById(R.id.preview_lock_door);
		lockOpenButton = (ImageView) findViewById(R.id.preview_lock_open);
        lockOpenText = (TextView) findViewById(R.id.preview_lock_open_txt);
		lockHangupButton.setOnClickListener(this);
		lockOpenButton.setOnClickListener(this);
		lockDoorButton.setOnClickListener(this);
		openGateLandButton.setOnClickListener(this);
		muteButton = (ImageView) findViewById(R.id.preview_mute);
		muteGeneralButton = (ImageView) findViewById(R.id.preview_mute_general);
		muteButton.setOnClickListener(this);
		muteGeneralButton.setOnClickListener(this);
		takePhotoButton = (ImageView) findViewById(R.id.preview_take_photo);
		takePhotoGeneralButton = (ImageView) findViewById(R.id.preview_take_photo_general);
		takePhotoButton.setOnClickListener(this);
		takePhotoGeneralButton.setOnClickListener(this);
		// Capture and record buttons stay unclickable until buffering first ends.
		takePhotoButton.setClickable(false);
		takePhotoGeneralButton.setClickable(false);		
		
		recordButton = (ImageView) findViewById(R.id.preview_start_stop_record);
		recordGeneralButton = (ImageView) findViewById(R.id.preview_start_stop_record_general);
		recordButton.setClickable(false);
		recordGeneralButton.setClickable(false);
		recordButton.setOnClickListener(this);
		recordGeneralButton.setOnClickListener(this);
		
		fullscreenButton = (ImageView) findViewById(R.id.preview_fullscreen);
		fullscreenGeneralButton = (ImageView) findViewById(R.id.preview_fullscreen_general);				
		fullscreenButton.setOnClickListener(this);
		fullscreenGeneralButton.setOnClickListener(this);
		
		muteLandButton = (ImageView) findViewById(R.id.preview_mute_land);
		muteLandButton.setOnClickListener(this);
		takePhotoLandButton = (ImageView) findViewById(R.id.preview_take_photo_land);
		takePhotoLandButton.setOnClickListener(this);
		takePhotoLandButton.setClickable(false);
		
		recordLandButton = (ImageView) findViewById(R.id.preview_start_stop_record_land);
		recordLandButton.setClickable(false);
		recordLandButton.setOnClickListener(this);
		
		fullscreenLandButton = (ImageView) findViewById(R.id.preview_fullscreen_land);
		fullscreenLandButton.setOnClickListener(this);				
		
		showAnimation = new FadeAnimation(0.0f, 1.0f);
		showAnimation.setDuration(300);		
		hideAnimation = new FadeAnimation(1.0f, 0.0f);
		hideAnimation.setDuration(300);				
		voiceStreamBar = (LinearLayout) findViewById(R.id.db_upgrade_bar_wrap);
		progressLeft = (ProgressBar) findViewById(R.id.db_upgrade_bar_left);	
		progressRight = (ProgressBar) findViewById(R.id.db_upgrade_bar_right);
		rulerWrapper = (LinearLayout) findViewById(R.id.ruler_preview_wrapper);
		ruler = (Ruler) findViewById(R.id.ruler_preview);
		// Ruler moves come back through rulerListener, which converts them to a seek time.
		ruler.setRulerHandler(rulerListener);
		
		// Doorbells on lock models skip the ruler setup. Other lock devices run it, and
		// MSG_INIT_RULER hides the ruler for them.
		if (!deviceInfo.isDoorBell() || !isLockModel()) {
			handler.sendEmptyMessageDelayed(MSG_INIT_RULER, 1000);
		}

		// Lock devices get the control row with the lock buttons in place of the general camera
		// row.
		if (deviceInfo.isLock()) {
			controlViewPanoForLock.setVisibility(View.VISIBLE);
			controlViewPanoGeneral.setVisibility(View.GONE);
		} else {
			controlViewPanoForLock.setVisibility(View.GONE);
			controlViewPanoGeneral.setVisibility(View.VISIBLE);
		}		
		
		dateText = (TextView) findViewById(R.id.dateCenter_preview);
		dateLeftButton = (ImageButton) findViewById(R.id.dateLeft_preview);
		dateRightButton = (ImageButton) findViewById(R.id.dateRight_preview);
		calendarNavLayout = (RelativeLayout) findViewById(R.id.layout_calendar_navigation_preview);

		dateLeftButton.setOnClickListener(this);
		dateRightButton.setOnClickListener(this);
		// The arrows become usable once a type-4 reply confirms a stream.
		dateLeftButton.setEnabled(false);
		dateRightButton.setEnabled(false);
		dateText.setText(todayDate());
		
		recordingWrapper = (RelativeLayout) findViewById(R.id.preview_recording_wrapper);
		recordingImage = (ImageView) findViewById(R.id.preview_img_recording);
		// The recording animation starts now but only shows while recordingWrapper is visible.
		AnimationDrawable anim = (AnimationDrawable) recordingImage.getDrawable();
		anim.start();	
		decibelSpinner = (NiceSpinner) findViewById(R.id.preview_decibel_nice_spinner);			
		// Five voice-level labels. The spinner is configured and then hidden, and a selection only
		// updates decibelIndex.
		LinkedList<String> dataset = new LinkedList<String>(Arrays.asList(" 最大音 ", " 较大音 ", " 中等音 ", " 较小音 ", " 最小音 "));
		decibelSpinner.attachDataSource(dataset);
		decibelSpinner.a();						
		decibelSpinner.c();
		decibelSpinner.b();
		decibelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	        @Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
	        	if(position == 0){
	        		decibelIndex = 0;
	        	} else if(position == 1){
	        		decibelIndex = 1;
	        	} else if(position == 2){
	        		decibelIndex = 2;
	        	} else if(position == 3){
	        		decibelIndex = 3;
	        	} else if(position == 4){
	        		decibelIndex = 4;
	        	}
	        }

	        @Override
			public void onNothingSelected(AdapterView<?> parent) {

	        }
	    });
		// Matches the initial decibelIndex of 2.
		decibelSpinner.setSelectedIndex(2);
		decibelSpinner.setVisibility(View.GONE);
		resolutionSpinner = (NiceSpinner) findViewById(R.id.preview_resolution_nice_spinner);
		// The panoramic category never shows the resolution spinner.
		if (deviceInfo.getCat().equals("panocam")) {
			resolutionSpinner.setVisibility(View.GONE);
		}

		// Panoramic devices get named quality labels, and others get resolution labels. Both lists
		// have three entries in the same order.
		if (deviceInfo.isPano()) {
	        LinkedList<String> dataset2 = new LinkedList<String>(Arrays.asList(
	                " " + getString(R.string.superclear) + " ",
	                " " + getString(R.string.high_definition) + " ",
	                " " + getString(R.string.fluent) + " "));
	        resolutionSpinner.attachDataSource(dataset2);
		} else {
	        LinkedList<String> dataset2 = new LinkedList<String>(Arrays.asList(" 1080P ", " 720P ", " 480P "));
	        resolutionSpinner.attachDataSource(dataset2);
	    }
		// Index 1 is 720P, the same size startLiving requests.
		resolutionSpinner.setSelectedIndex(1);
		resolutionSpinner.a();						
		resolutionSpinner.c();
		resolutionSpinner.b();
		resolutionSpinner.setVisibility(View.GONE);
		// Maps a position to a switchReso request according to the current list. For example,
		// position 2 in the full list asks for 640x368, and position 1 in the short list asks for
		// the same size.
		resolutionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	        @Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
	        	String info;
	        	
        		if(hdResolution){
		        	if(position == 0){
		        		info = getString(R.string.resolution_1080P);
		        		if (deviceInfo.isPano()) {
		        			info = getString(R.string.superclear);
		        		}
		        		CloudUtil.getInstance().switchReso(deviceId, 1920, 1080);
		        	} else if(position == 1){
		        		info = getString(R.string.resolution_720P);
		        		if (deviceInfo.isPano()) {
		        			info = getString(R.string.high_definition);
		        		}
		        		CloudUtil.getInstance().switchReso(deviceId, 1280, 720);						
		        	} else if(position == 2){
		        		info = getString(R.string.resolution_480P);
		        		if (deviceInfo.isPano()) {
		        			info = getString(R.string.fluent);
		        		}
		        		CloudUtil.getInstance().switchReso(deviceId, 640, 368);						
		        	} else {
		        		info = "";
		        	}
        		} else {
        			if(position == 0){
        				info = getString(R.string.resolution_720P);
        				if (deviceInfo.isPano()) {
		        			info = getString(R.string.high_definition);
		        		}
		        		CloudUtil.getInstance().switchReso(deviceId, 1280, 720);

		        	} else if(position == 1){
		        		info = getString(R.string.resolution_480P);
		        		if (deviceInfo.isPano()) {
		        			info = getString(R.string.fluent);
		        		}
		        		CloudUtil.getInstance().switchReso(deviceId, 640, 368);
		        	} else {
		        		info = "";
		        	}
        		}
        		// The toast names the chosen entry. Positions outside the list give an empty name
        		// and send no request.
        		VEyesApplication.showToast(getString(R.string.resolution_switching ,info));
	        }

	        @Override
			public void onNothingSelected(AdapterView<?> parent) {

	        }
	    });
		
		// This chronometer becomes liveTimer in the type-4 reply.
		liveChronometer = (Chronometer) findViewById(R.id.preview_live_chronometer);
        audioRecordButton = (AudioRecorderButton) findViewById(R.id.recordButton);
        audioRecordGeneralButton = (AudioRecorderButton) findViewById(R.id.recordButton_general);
        audioRecordLandButton = (AudioRecorderButton) findViewById(R.id.recordButton_land);
        // A tap toggles real-time two-way voice when the device supports it. The same listener
        // serves all three voice buttons.
        View.OnClickListener recordClickListener = new View.OnClickListener() {
            @Override
			public void onClick(View paramView) {
                if (!mediaReady)
                    return;

                if (!audioTapAllowed) {
                    return;
                }
                
                // Further taps are ignored for one second, until RECORDBUTTON_ENABLED arrives.
                audioTapAllowed = false;
                Message ms = new Message();
                ms.what = RECORDBUTTON_ENABLED;
                handler.sendMessageDelayed(ms, 1 * 1000);                
                
                // Without microphone permission the tap only starts a request, and the user must
                // tap again.
                boolean recordHasAuth = EmailUtil.hasPermission(PreviewActivity.this,Manifest.permission.RECORD_AUDIO);
                Log.d(logTag, "record_audio stream permission:"+ recordHasAuth);
                if (!recordHasAuth) {
                    requestPermissions(Manifest.permission.RECORD_AUDIO);
                	return;
                }

                if (deviceInfo.isSupportRealtimeVoice()) {
                    if (voiceStreaming) {
                        audioRecordButton.setImageResource(R.drawable.voice);					
                        audioRecordGeneralButton.setImageResource(R.drawable.voice);					
                        audioRecordLandButton.setImageResource(R.drawable.voice);					
                        voiceStreaming = false;
                        voiceStreamBar.setVisibility(View.INVISIBLE);
                        voiceStreamer.stopRecording();
                        voiceStreamer.releaseEchoCanceler();
                        pauseMusic(appContext, false);
                    } else {
                        
                        // Starting takes transient audio focus and builds a new VoiceRecorder
                        // around this handler, the play id and the player.
                        pauseMusic(appContext, true);
                        audioRecordButton.setImageResource(R.drawable.voice_stream);					
                        audioRecordGeneralButton.setImageResource(R.drawable.voice_stream);					
                        audioRecordLandButton.setImageResource(R.drawable.voice_stream);				
                        voiceStreaming = true;
                        voiceStreamer = new VoiceRecorder(appContext, handler, deviceInfo, playId, player);
                        voiceStreamBar.setVisibility(View.VISIBLE);
                        voiceStreamer.startRecording(false);
                    }
                } else if(deviceInfo.isBatCam() || deviceInfo.isDoorBell()){
            		// Battery cameras and doorbells without real-time voice get a toast. Other
            		// unsupported devices do nothing.
            		VEyesApplication.showToast(R.string.msg_stream_fw_unsupport);
            	}
            }
        };
		audioRecordButton.setOnClickListener(recordClickListener);
		audioRecordGeneralButton.setOnClickListener(recordClickListener);
		audioRecordLandButton.setOnClickListener(recordClickListener);
		
		// Hold-to-record voice messages are set up only when the device is not in AP mode, and
		// each press is ignored while real-time voice is on.
		if (!deviceInfo.apmode) {
			audioRecordButton.setOnLongClickListener(new View.OnLongClickListener() {
	            @Override
	            public boolean onLongClick(View paramView) {
	                if (!voiceStreaming) {
	                    boolean recordHasAuth = EmailUtil.hasPermission(PreviewActivity.this,Manifest.permission.RECORD_AUDIO);
	                    Log.d(logTag, "record_audio permission:"+ recordHasAuth);
	                    if (!recordHasAuth) {
                            requestPermissions(Manifest.permission.RECORD_AUDIO);
	                        return true;
	                    }
	                    audioRecordButton.prepare();
	                    audioRecordButton.changeState(2);
	                    pauseMusic(appContext, true);
	                }
	                return true;
	            }
	        });
			audioRecordGeneralButton.setOnLongClickListener(new View.OnLongClickListener() {
	            @Override
	            public boolean onLongClick(View paramView) {
	                if (!voiceStreaming) {
	                    boolean recordHasAuth = EmailUtil.hasPermission(PreviewActivity.this,Manifest.permission.RECORD_AUDIO);
	                    Log.d(logTag, "record_audio permission:"+ recordHasAuth);
	                    if (!recordHasAuth) {
                            requestPermissions(Manifest.permission.RECORD_AUDIO);
	                        return true;
	                    }

	                    audioRecordGeneralButton.prepare();
	                    audioRecordGeneralButton.changeState(2);
	                    pauseMusic(appContext, true);
	                }
	                return true;
	            }
	        });
			audioRecordLandButton.setOnLongClickListener(new View.OnLongClickListener() {
	            @Override
	            public boolean onLongClick(View paramView) {
	                if (!voiceStreaming) {
	                    boolean recordHasAuth = EmailUtil.hasPermission(PreviewActivity.this,Manifest.permission.RECORD_AUDIO);
	                    Log.d(logTag, "record_audio permission:"+ recordHasAuth);
	                    if (!recordHasAuth) {
                            requestPermissions(Manifest.permission.RECORD_AUDIO);
	                        return true;
	                    }

	                    audioRecordLandButton.prepare();
	                    audioRecordLandButton.changeState(2);
	                    pauseMusic(appContext, true);
	                }
	                return true;
	            }
	        });
		}
        // Receives the finished hold-to-record clip and decides whether to discard it or queue it
        // for upload.
        AudioRecorderButton.OnRecordFinishListener recordFinishListener = new AudioRecorderButton.OnRecordFinishListener() {
            @Override
            public void onRecordFinish(float paramFloat, final String recordFilePath, int recordCommand) {
                // The audio focus taken on long press is released first in every case.
                pauseMusic(appContext, false);
                // A voice message needs both values from the type-4 reply. Without them the clip
                // is deleted.
                if (playId == null || playbackKey == null) {
                	VEyesApplication.showToast(R.string.voice_failed);
                	if (recordFilePath != null) {
                		File file = new File(recordFilePath);
                		file.delete();
					}
                	return;
				}

				// Command 4 returns and keeps the file, 3 deletes it with a toast, and any other
				// value queues it for upload.
				if (recordCommand == 4)
					return;

				if (recordFilePath==null || recordFilePath.length()==0) {
					return;
				}
                
				File file = new File(recordFilePath);
                if(file.exists()){
                	if(recordCommand == 3){
                		file.delete();
                		VEyesApplication.showToast(R.string.voice_back);
                	} else{
                		VEyesApplication.showToast(R.string.voice_sending);
                		// The newest file goes to the front, and the oldest stays at the end where
                		// the upload threads look.
                		pendingVoiceFiles.add(0, recordFilePath);
                		// Each upload gets its own thread, which polls every 100 ms until its file
                		// is the oldest pending one and only then sends it.
                		new Thread(new Runnable(){
                			@Override
                			public void run(){
                				// wait until this file is the oldest pending one
                				while(!pendingVoiceFiles.get(pendingVoiceFiles.size() - 1).equals(recordFilePath)){
                					try {
										Thread.sleep(100);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
                				}
                				long curTime = System.currentTimeMillis();
                				// The name uses the device-id hash, unix seconds and a six-digit
                				// random suffix, which keeps names distinct within the same
                				// second.
                				String url = "veyes/d1/"+CloudStorage.getDeviceIDHashValue(deviceId)+"/voice/"+curTime/1000+"_"+randomSuffix()+".amr"; 
                				Log.d(logTag, "## putFile, url: "+url+", file: "+recordFilePath);
                				putVoiceFile(url, recordFilePath);
                			}
                		}).start();
	                }
                }
            }
        };
        audioRecordButton.setOnRecordFinishListener(recordFinishListener);
        audioRecordGeneralButton.setOnRecordFinishListener(recordFinishListener);
        audioRecordLandButton.setOnRecordFinishListener(recordFinishListener);
        
        p2pInfoText = (TextView) findViewById(R.id.p2p_connection_info);
        if (ChannelConfig.debugOn) {
        	p2pInfoText.setVisibility(View.VISIBLE);
		}
		
		applyMuteState();
		handler.sendEmptyMessageDelayed(MSG_TOGGLE_BAR, 15 * 1000);
	}

    private static final int RECORDBUTTON_RETRY_MAX = 10;
	private ImageView recordingImage;
	private VoiceRecorder voiceStreamer;
	/**
	 * Read by onPause. requestPermissions sets it and clears it once the user answers.
	 */
	boolean permissionPending = false;
	public void putVoiceFile(String url, final String filepath) {
		CloudConfig.curUser();
		// An empty url or path still removes the oldest queue entry, so the waiting upload threads
		// can move on.
		if(TextUtils.isEmpty(url) || TextUtils.isEmpty(filepath)){
			if (ChannelConfig.debugOn) {
				Log.e(logTag, "##putFile fail as url: "+ url + ", name: " + filepath);
			}

			VEyesApplication.showToast(R.string.voice_failed);
			pendingVoiceFiles.remove(pendingVoiceFiles.size() - 1);
			return;
		}
		final String urlFinal = url;
		// The actual send runs on the shared high-priority pool, not on the waiting thread.
		PriorityThreadPool.inst().putRunnable(PriorityThreadPool.Priority.HIGH, new Runnable(){
			@Override
			public void run() {
				Log.i(logTag, Thread.currentThread().getName() + ", putFile:[" + filepath + "]");
				String tmpUrl = "";

				// Devices flagged for forced relay get an extra forcerelay=1 part after the playid
				// and realtime=0 parts.
				if (deviceInfo.isForceRelayInP2PMode()) {
					tmpUrl = urlFinal + "//playid="+ playId + "//realtime=0//forcerelay=1";
				} else {
					tmpUrl = urlFinal + "//playid=" + playId + "//realtime=0";
				}			
				

				try {
					if (ChannelConfig.debugOn) {
						Log.d(logTag, "## to sendData: "+tmpUrl);
					}

					File mFile = new File(filepath);
					FileInputStream mInputStream = new FileInputStream(mFile);
					// For a local file, available() reports its remaining size, so the whole clip
					// is read into one buffer.
					byte[] videoBuffer = new byte[mInputStream.available()];
					mInputStream.read(videoBuffer);
					mInputStream.close();
					player.sendData(tmpUrl, videoBuffer);
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Runs after the try block even when sending failed, so the queue always advances.
				pendingVoiceFiles.remove(pendingVoiceFiles.size() - 1);
			}
		});
	}
	
	/**
	 * Six digits, each from 1 to 8, for a value between 111111 and 888888 that always fits in an
	 * int.
	 */
	private int randomSuffix(){
		Random ra = new Random();
		String voicename = "";
		for(int i = 0; i < 6; i++){
			int digit = ra.nextInt(8) + 1;				
			voicename = voicename + digit;
		}
		return Integer.valueOf(voicename);		
	}

    /**
     * Taking transient focus makes other audio players pause while voice is recorded or streamed.
     * Abandoning it lets them resume. Callers ignore the result.
     */
    @TargetApi(8)
    private boolean pauseMusic(Context context, boolean pause) {
        AudioManager audioManager = null;
        if (context == null) {
            Log.d(logTag, "context is null.");
            return false;
        }
        // A null context returns false before any system service is asked.
        audioManager = (AudioManager) context.getSystemService(AUDIO_SERVICE);
        boolean granted = false;
        if (pause) {
            granted = audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        } else {
            granted = audioManager.abandonAudioFocus(null) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }
        Log.d(logTag, "pauseMusic bMute=" + pause + " result=" + granted);
        return granted;
    }
    
	private long liveTriggerStart;
	
    private ImageView progressImage;
    private TextView tipText;
    /**
     * Byte total at the previous rate sample, reset together with downloadedBytes.
     */
    private long lastBytes = 0;
    private LinearLayout voiceOrLiveBar;
    /**
     * True while real-time voice runs. It blocks long-press recording and is cleared in onDestroy.
     */
    private boolean voiceStreaming = false;
    private TextView p2pInfoText;

	private RelativeLayout topBar;
	private RelativeLayout calendarNavLayout;
	private TextView liveOrPlaybackText;
	private ImageButton liveButton;
	private ImageButton liveGeneralButton;
	private LinearLayout cameraOperationView;
	private RelativeLayout modeCtrBar;
	private ViewToggleAnimator controlBarAnimator;
	private ImageView lockOpenButton;
    private TextView lockOpenText;
	private ImageView lockHangupButton;
	private FadeAnimation showAnimation;
	private FadeAnimation hideAnimation;
	private NiceSpinner resolutionSpinner;
	private Chronometer liveChronometer;
	private Chronometer liveTimer;
	private RelativeLayout titleLayout;
	private ImageButton liveLandButton;
	private ImageView recordLandButton;
	private ImageView takePhotoLandButton;
	private ImageView fullscreenLandButton;
	private ViewToggleAnimator topBarAnimator;
	private LinearLayout controlView;
	
	
	/**
	 * The last time picked on the ruler or set by MSG_INIT_RULER. The date arrows reuse it to seek
	 * on the new day.
	 */
	private int selectedHour = 0;
	private int selectedMinute = 0;
	private int selectedSecond = 0;
	/**
	 * Unix-second day window that MSG_UPDATEHISTORY uses to decide whether a position belongs to
	 * the shown day.
	 */
	private long historyStart;
	private long historyEnd;
	private TextView dateText;
	private ImageButton dateLeftButton;
	private ImageButton dateRightButton;
	private int rateCounter = 0;
	private Ruler ruler;	
	private ImageView batteryIcon;
	private ImageView infraredButton;	
	private AlphaAnimation blinkAnimation;
	private Chronometer doorBellTimer;
	private RelativeLayout recordView;
	private ImageView hangUpIcon;
	private ImageView lastSnapImage;

    private GLMediaPlayer player;
    private Context appContext;
    private DisplayModeSwitcher displayModeSwitcher;
    private AlertDialog statusDialog;
    
    private TextView rateText;
    private TextView streamTypeText;

    /**
     * -1 until a level report arrives. Otherwise level / 2 * 100 / 4, so a level of 7 gives 75 and
     * 8 gives 100.
     */
    private int batteryPercent = -1;
    private RelativeLayout hangUpView;	
    private Dialog timeoutDialog;
    private Dialog errorDialog;
    private AudioRecorderButton audioRecordButton;
    private AudioRecorderButton audioRecordGeneralButton;
    private AudioRecorderButton audioRecordLandButton;

    private ImageView cameraSettingButton;
    private LinearLayout voiceStreamBar;
    private LinearLayout rulerWrapper;

    private ProgressBar progressLeft;
	private ProgressBar progressRight;
    private ImageView muteLandButton;
    private View loadingView;
    private HorizontalImageText[] displayModeButtons = new HorizontalImageText[2];
    private HorizontalImageText touchModeButton;
    private HorizontalImageText motionModeButton;
    private ImageView gyroscopeButton;
    private ImageView linkageButton;
    private ImageView vrButton;
    /**
     * Starts on, and enterImmersive re-registers the sensor from this flag each time it runs.
     */
    private boolean gyroOn = true;
    private boolean linkageOn = false;
    private boolean vrOn = false;			
    private boolean infraredOn = false;
    private NiceSpinner decibelSpinner;
    private LinearLayout controlViewPanoLandRightbar;
    private LinearLayout controlViewLockLandRightbar;
    private LinearLayout controlViewPanoLand;
    private ImageView openGateLandButton;
	
	/**
	 * Cleared on each accepted voice tap and set again one second later by RECORDBUTTON_ENABLED.
	 */
	private boolean audioTapAllowed = true;
	private ImageView recordGeneralButton;
	private ImageView fullscreenButton;
	private ImageView fullscreenGeneralButton;

	/**
	 * Ends an active recording when the screen turns off, so the file is closed before the device
	 * sleeps.
	 */
	BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Intent.ACTION_SCREEN_OFF.equals(action)) {
				Log.d(logTag, "screen off");
				if (recordState == RECORDING) {
					stopRecording();
				}
		    }
		}
	};
	
	/**
	 * Becomes true when buffering first ends. It gates every click, the capture buttons and the
	 * voice buttons.
	 */
	private boolean mediaReady = false;
	private boolean screenOffRegistered = false;

	/**
	 * Turns ruler positions into a seek time and cancels pending seeks.
	 */
	private CameraEventListener rulerListener = new CameraEventListener() {
		@Override
		public void onZoomChanged(int hour, int hourUnit, float progress) {			
			// progress is the fraction of a 6-minute unit within the hour. Hour 14, unit 3 and
			// progress 0.25 give 1.5 minutes, so minute 19 and second 30.
			float totalMin = 6 * progress;
			int wholeMin = (int) totalMin;
			selectedHour = hour;
			selectedMinute = hourUnit * 6 + wholeMin;
			selectedSecond = (int) (totalMin * 60 - wholeMin * 60);
			seekPlayback(selectedHour, selectedMinute, selectedSecond);
		}

		// Removes a pending playback start so that a newer ruler move replaces it.
		@Override
		public void onReset() {
			handler.removeMessages(MSG_START_PLAYBACK);
		}
	};

	/**
	 * EventBus calls this on the main thread for every cloud event. The type number chooses the
	 * branch.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void EventOnCloudSocketEvent(CloudEvent event) {
		if (event == null)
			return;

		// Type 4 is the reply to a live or playback request. Status 2, 4 and 5 end the branch
		// early, while status 3 shows a toast and then continues like a normal start.
		if (event.getType() == 4) {
			// Without a surface the player cannot render, so the reply is dropped.
			if (surface == null) {
				Log.w(logTag, "Surface has destroyed, discard this command");
				return;
			}
			JSONObject jso = event.getJso();
			int status = jso.optInt("status");
			if (status == 2) {
				Log.w(logTag, "livestart failed. status CREATE_LIVE_STATUS_FAIL");
				streamMode = -1;
				handler.sendEmptyMessage(MSG_CREATE_PLAYBACK_ERROR);
				return;
			} else if(status == 4) {
				Log.w(logTag, "livestart failed. status CREATE_LIVE_STATUS_BUSY");
				streamMode = -1;
				handler.sendEmptyMessage(MSG_PLAYBACK_BUSY);
				return;
			} else if(status == 3){
				Log.d(logTag, "livestart keep current live");
				handler.sendEmptyMessage(MSG_SWITCH_RESOLUTION);
			} else if(status == 5) {
				Log.d(logTag, "livestart failed. status CREATE_LIVE_STATUS_NOPERMISSION");
                handler.sendEmptyMessage(MSG_NO_PERMISSION);
				return;
			}

			// Replies meant for other devices are dropped.
			String devId = jso.optString("deviceid");
			// Ignore responses for other devices
			if (!devId.equals(deviceId)) {
				Log.w(logTag, "livestart failed. want deviceid: " + deviceId+ " got: " + devId);
				return;
			}
			
			// Reached only when deviceId itself is empty, because a mismatch has already returned
			// above.
			if (devId.isEmpty()) {
				TextView authView = (TextView) findViewById(R.id.ap_selftest_unauthorized);
				authView.setVisibility(View.VISIBLE);
			}

			// The protocol label is only shown in debug text. A non-empty bk value replaces the
			// default.
			streamProtocol = "P2P";
			playId = jso.optString("playid");
			playbackKey = jso.optString("bk");
			if (!playbackKey.isEmpty()) {
				streamProtocol = playbackKey;
			}
			// Stops the old local player without telling the cloud, since the new stream has
			// already been set up.
			stopLiving(streamMode, "enter live or switch to playback", false);
			// On the first reply (streamMode still -1), the date resets to today and today's
			// history is requested, except for doorbells on lock models.
			if (streamMode == -1 && (!deviceInfo.isDoorBell()||!isLockModel())) {
				dateText.setText(todayDate());
				CloudUtil.getInstance().historyReq(deviceId, todayStartTimestamp(), todayStartTimestamp() + 24 * 60 * 60);
			}
			// The rate counters restart for the new stream.
			downloadedBytes = 0;
			lastBytes = 0;
			
			// A positive time field marks playback. Voice controls are then hidden and the
			// return-to-live buttons shown.
			if (0 < jso.optLong("time")) {
				streamMode = 1;
				
				recordView.setVisibility(View.GONE);
				audioRecordButton.setVisibility(View.GONE);
				audioRecordGeneralButton.setVisibility(View.GONE);
				audioRecordLandButton.setVisibility(View.GONE);
				liveButton.setVisibility(View.VISIBLE);
				liveGeneralButton.setVisibility(View.VISIBLE);
				liveLandButton.setVisibility(View.VISIBLE);				

				if (ChannelConfig.debugOn) {				
					debugText.setText("PlayBack");
				}
                liveOrPlaybackText.setText(R.string.playback);
                startClock();
			} else {
                // Live on a non-panoramic device also asks for device info. The getdevinfo reply
                // adjusts the resolution list and rotation.
                if (!deviceInfo.isPano()) {
                    CloudUtil.getInstance().getDeviceInfo(deviceId);
				}
				streamMode = 0;

				recordView.setVisibility(View.VISIBLE);
				audioRecordButton.setVisibility(View.VISIBLE);
				audioRecordGeneralButton.setVisibility(View.VISIBLE);
				audioRecordLandButton.setVisibility(View.VISIBLE);
				liveButton.setVisibility(View.GONE);
				liveGeneralButton.setVisibility(View.GONE);
				liveLandButton.setVisibility(View.GONE);
				
				if (ChannelConfig.debugOn) {
					// In debug builds, fixed fragments are trimmed from the label before it is
					// shown.
					streamProtocol = streamProtocol.replace("share-", "");
                    streamProtocol = streamProtocol.replace("-vpai360-com", "");
                    streamProtocol = streamProtocol.replace("-veyes", "");
                    debugText.setText(streamProtocol);
                }

				liveOrPlaybackText.setText(R.string.livestream);
				// Missing sizes default to 1280x720, which matches the live request.
				int w = jso.optInt("w", 1280);
                int h = jso.optInt("h", 720);
            	try {
					applyResolution(w, h);
				} catch (Exception e) {
					e.printStackTrace();
				}

                // Before the first frame, onFirstFrame starts the clock instead.
                if (firstFrameShown)
                    startClock();
			}
			// From here on startClock can run, because liveTimer is set.
			liveTimer = liveChronometer;
			streamTypeText.setText(" ");

			startPlayer();
			// The spinner is shown for live, hidden for playback, and left as it is otherwise.
			if (streamMode == 1) {
				resolutionSpinner.setVisibility(View.GONE);
			} else if (streamMode == 0) {
				resolutionSpinner.setVisibility(View.VISIBLE);
			}
			//enable left and right
			dateLeftButton.setEnabled(true);
			dateRightButton.setEnabled(true);
			
			// Starts battery polling for the new stream.
			handler.sendEmptyMessage(MSG_GET_BATTERY);
			
			if (timeoutDialog != null && timeoutDialog.isShowing()) {
				timeoutDialog.dismiss();
			}
			// Runs after the player has started, so the mobile-data reminder follows a successful
			// start.
			checkMobileDataTip();
		} else if (event.getType() == 6) {
			// Type 6 carries relay messages. The msg field chooses the command, and the peer must
			// be this device or the wildcard @*.
			JSONObject jso = event.getJso();
			String peer = jso.optString("peer");
			String command = jso.optString("msg");
			int startTime = jso.optInt("starttime");
			int endTime = jso.optInt("endtime");

			if (!(peer.equals(deviceId) || "@*".equals(peer))) {
				Log.e(logTag, "history relay not current peer is:" + peer
						+ " expected mDeviceID:" + deviceId);
				return;
			}

			if (command.equals("historylist")) {
				String timestamps = jso.optString("list");
				// An empty list clears the ruler and sets lastActiveTime to 0, after which
				// seekPlayback rejects every time.
				if (timestamps.equals("[]")) {
					clearTimeline();
					lastActiveTime = 0;
					return;
				}
				// The previous ranges and ruler marks are cleared before the new list is parsed.
				timeRanges.clear();
				clearTimeline();
				// The list is flat start,duration pairs: [1000,300,2000,60] gives 1000–1300 and
				// 2000–2060. lastActiveTime is then set to the last end plus 360, which is 2420.
				String[] timestampsTemp = timestamps.replace("[", ""	).replace("]", "").split(",");
				for (int k = 0; k < timestampsTemp.length; k = k + 2) {
					TimeRange tr = new TimeRange(
							Long.parseLong(timestampsTemp[k]),
							Long.parseLong(timestampsTemp[k])
									+ Long.parseLong(timestampsTemp[k + 1]));
					timeRanges.add(tr);
				}
				// Update timeline
				lastActiveTime = timeRanges.get(timeRanges.size() - 1).end + 6 * 60;
				buildTimeline(timeRanges,startTime,endTime);
			} else if (command.equals("voicesend")) {
				// Confirms that the device received a voice message.
				VEyesApplication.showToast(R.string.voice_sent);
			// Get battery info
			} else if (command.equals("getbattery")) {
				// The battery report is ignored for devices without a battery and for other peers.
				if (!deviceInfo.hasBattery())
					return;

				String devId = jso.optString("peer");
				if (!devId.equals(deviceInfo.deviceid))
					return;

				int voltage = jso.optInt("battery");
				int voltagePercent = jso.optInt("level", -1);
				int chargeStatus = jso.optInt("state", 0);
				int realPercent = jso.optInt("percent", -1);
				jso.optInt("progress", 0);
				// level is optional. When it is absent, batteryPercent keeps its previous value.
				if (voltagePercent != -1) {
					batteryPercent = (voltagePercent / 2) * 100 / 4;
				}

				// State 1 shows the adapter icon and stops the blink. Otherwise the icon follows
				// percent, and a missing percent (-1) falls into the lowest bucket.
				if (chargeStatus == 1) {
					batteryIcon.setImageResource(R.drawable.battery_adp);
					batteryIcon.clearAnimation();
				} else {
					if (realPercent <= 100 && realPercent >= 80) {
						batteryIcon.setImageResource(R.drawable.battery3);
					} else if (realPercent < 80 && realPercent >= 40) {
						batteryIcon.setImageResource(R.drawable.battery2);
					} else if (realPercent < 40 && realPercent >= 10) {
						batteryIcon.setImageResource(R.drawable.battery1);
					} else if (realPercent < 10) {
						batteryIcon.setImageResource(R.drawable.battery0);
					}

					// Low battery means percent 0 to 10, or a missing percent with a voltage of
					// 3230 or less. It starts the blink and a single one-minute reminder loop;
					// otherwise both are cleared.
					if ((realPercent == -1 && voltage <= 3230) || (realPercent >= 0 && realPercent <= 10)) {
						batteryIcon.startAnimation(blinkAnimation);
						if (!handler.hasMessages(MSG_LOW_BATTERY)) {
							handler.sendEmptyMessage(MSG_LOW_BATTERY);
						}
					} else {
						batteryIcon.clearAnimation();
						handler.removeMessages(MSG_LOW_BATTERY);
					}
				}

				// The icon becomes visible after the first report.
				batteryIcon.setVisibility(View.VISIBLE);
			} else if (command.equals("deviceupgradestatus")) {
				String devId = jso.optString("peer");
				if (!devId.equals(deviceInfo.deviceid))
					return;

				// A device in the middle of an upgrade (progress 1 to 99) cannot stream, so the
				// screen closes.
				int progress = jso.optInt("progress", 0);
				if (progress > 0 && progress < 100) {
					finish();
				}
			} else if (command.equals("su-openlock")) {
				String devId = jso.optString("peer");
				if (!devId.equals(deviceInfo.deviceid))
					return;

				// Each result code chooses a message dialog, and unknown codes show the code
				// itself. The keyboard from the password dialog is hidden afterwards.
				int ret = jso.optInt("result", 0);

				switch (ret) {
				case 0:
					new AlertDialog.Builder(this, android.app.AlertDialog.THEME_HOLO_DARK)
						.setTitle(getString(R.string.app_name))
						.setMessage(getString(R.string.open_lock_ret0))
						.setIcon(R.drawable.ic_launcher)
						.setCancelable(false)
						.setPositiveButton(getString(R.string.ok),new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int i) {
								dialog.dismiss();
							}
						}).create().show();
					break;
				case -1:
				case 2:
					new AlertDialog.Builder(this, android.app.AlertDialog.THEME_HOLO_DARK)
						.setTitle(getString(R.string.app_name))
						.setMessage(getString(R.string.open_lock_ret1))
						.setIcon(R.drawable.ic_launcher)
						.setCancelable(false)
						.setPositiveButton(getString(R.string.ok),new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int i) {
								dialog.dismiss();
							}
						}).create().show();
					break;
				case -2:
					new AlertDialog.Builder(this, android.app.AlertDialog.THEME_HOLO_DARK)
						.setTitle(getString(R.string.app_name))
						.setMessage(getString(R.string.open_lock_ret2))
						.setIcon(R.drawable.ic_launcher)
						.setCancelable(false)
						.setPositiveButton(getString(R.string.ok),new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int i) {
								dialog.dismiss();
							}
						}).create().show();
					break;
				case -3:
					new AlertDialog.Builder(this, android.app.AlertDialog.THEME_HOLO_DARK)
						.setTitle(getString(R.string.app_name))
						.setMessage(getString(R.string.open_lock_ret3))
						.setIcon(R.drawable.ic_launcher)
						.setCancelable(false)
						.setPositiveButton(getString(R.string.ok),new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int i) {
								dialog.dismiss();
							}
						}).create().show();
					break;
				case 6:
					new AlertDialog.Builder(this, android.app.AlertDialog.THEME_HOLO_DARK)
						.setTitle(getString(R.string.app_name))
						.setMessage(getString(R.string.open_lock_ret6))
						.setIcon(R.drawable.ic_launcher)
						.setCancelable(false)
						.setPositiveButton(getString(R.string.ok),new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int i) {
								dialog.dismiss();
							}
						}).create().show();
					break;
				default:
					new AlertDialog.Builder(this, android.app.AlertDialog.THEME_HOLO_DARK)
						.setTitle(getString(R.string.app_name))
						.setMessage(getString(R.string.fretcode_err_code_x,ret))
						.setIcon(R.drawable.ic_launcher)
						.setCancelable(false)
						.setPositiveButton(getString(R.string.ok),new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int i) {
								dialog.dismiss();
							}
						}).create().show();
					break;
				}
				
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
                }
			} else if (command.equals("su-lockdoor")) {
				// Result 0 means the lock-door request succeeded. Any other value shows the
				// failure dialog.
				int ret = jso.optInt("result", 0);				
				if (ret == 0) {
					new AlertDialog.Builder(this, android.app.AlertDialog.THEME_HOLO_DARK)
						.setTitle(getString(R.string.app_name))
						.setMessage(getString(R.string.lock_door_ok))
						.setIcon(R.drawable.ic_launcher)
						.setCancelable(false)
						.setPositiveButton(getString(R.string.ok),new DialogInterface.OnClickListener() {											
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}											
						}).create().show();
				} else {

					new AlertDialog.Builder(this, android.app.AlertDialog.THEME_HOLO_DARK)
						.setTitle(getString(R.string.app_name))
						.setMessage(getString(R.string.lock_door_fail))
						.setIcon(R.drawable.ic_launcher)
						.setCancelable(false)
						.setPositiveButton(getString(R.string.ok),new DialogInterface.OnClickListener() {											
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}											
						}).create().show();
				}

			} else if (command.equals("getdevinfo")) {
				// Device info adjusts controls for this device. Lock devices without autolock 1
				// get a disabled lock button.
				int sensorres = jso.optInt("sensorres");
				int sensorrot = jso.optInt("sensorrot");
				int autolock = jso.optInt("autolock");					

				Log.d(logTag, "getdeviceinfo : sensorres : " + sensorres + " , sensorrot : " + sensorrot + " , autolock : " + autolock);
				
				if (deviceInfo.isLock() && autolock != 1) {
					lockDoorButton.setClickable(false);
					lockDoorButton.setImageResource(R.drawable.lock_door_ing);
				}

				if (!deviceInfo.isPano()) {
					// For non-panoramic devices, sensorres 1088 keeps the full list and 720
					// switches to the short list. Other values use the short list only for locks.
					if(sensorres == 1088){
						hdResolution = true;
					} else if(sensorres == 720){
						hdResolution = false;
						LinkedList<String> dataset = new LinkedList<String>(Arrays.asList(" 720P ", " 480P "));
				        resolutionSpinner.attachDataSource(dataset);											
					} else {
						if (deviceInfo.isLock()) {
							hdResolution = false;
							LinkedList<String> dataset = new LinkedList<String>(Arrays.asList(" 720P ", " 480P "));
					        resolutionSpinner.attachDataSource(dataset);												
						} else {
							hdResolution = true;
						}
					}

					// 90, 180 and 270 rotate the player, with 270 applied as -90. Any other
					// non-zero value leaves the rotation state unchanged.
					if (sensorrot != 0) {
						switch (sensorrot) {
						case 90:
							player.setPlayerRotate(90);
							rotated = true;
							rotateAngle = 90;
							break;
						case 180:
							player.setPlayerRotate(180);
							rotated = true;
							rotateAngle = 180;
							break;
						case 270:
							player.setPlayerRotate(-90);
							rotated = true;
							rotateAngle = -90;
							break;
						}
					} else {
						// A zero rotation clears rotated, so snapshots are saved as they are and
						// fullscreen rotates the screen.
						rotated = false;
					}
				}
			}
		} else if (event.getType() == 5) {
			// Type 5 is a network error. After the toast, the error dialog follows 1 second later.
			VEyesApplication.showToast(R.string.network_error);
			handler.sendEmptyMessageDelayed(MSG_NETWORK_ERROR, 1000);
		} else if (event.getType() == 2) {
			// Type 2 closes a showing network-error dialog.
			if (errorDialog != null && errorDialog.isShowing()) {
				errorDialog.dismiss();
			}
		} else if (event.getType() == 14) {
			// Type 14 with bondtype -1 closes the screen.
			JSONObject jso = event.getJso();
			if (-1 == jso.optInt("bondtype")) {
				finish();
			}
		} else if (event.getType() == 20) {						
			
			// Type 20 is the device list. Only the entry for this device is used, and its status
			// is copied into deviceInfo.
			for(CloudDeviceInfo device : event.getDeviceList()){
				if (device.deviceid.equals(deviceInfo.deviceid)) {
					Log.d(logTag, "## GETDEVICELIST, mLiveFlag: "+ liveFlag +", update device:"+device);
					int status = device.status;
					deviceInfo.status = status;
					boolean needStop = false;
					if (status == CloudDeviceInfo.DEVICE_STATUS_OFFLINE || status == CloudDeviceInfo.DEVICE_STATUS_SUSPEND) {
						needStop = true;
					}
					
					// After the delayed stop has run (currentDevice null, liveFlag 0), an offline
					// device closes the screen with a toast and no dialog.
					if (currentDevice == null && status == CloudDeviceInfo.DEVICE_STATUS_OFFLINE && liveFlag == 0) {
						VEyesApplication.showToast(R.string.alert_device_offline, getClass().getName());
						finish();
						return;
					}
					// Upgrading or preparing an upgrade closes the screen. Every other status goes
					// on to the dialog logic.
					if (status != CloudDeviceInfo.DEVICE_STATUS_UPGRADING && status != CloudDeviceInfo.DEVICE_STATUS_UPGRADE_PREPARING) {

						if (CloudDeviceInfo.DEVICE_STATUS_ONLINE == status) {
							tipText.setText(getString(R.string.establish_live_channel));
						}

						// Only one status dialog is kept, so an older one is dismissed first.
						if (statusDialog != null) {
							statusDialog.dismiss();
						}

						// Stop an active recording when the status dialog below follows
						if (recordState == 2 && (needStop || deviceInfo.isPano())) {
							// A recording is stopped only when a status dialog is about to appear.
							stopRecording();
						}
						
						AlertBuilders.CustomAlertBuilder alertBuilder = new AlertBuilders.CustomAlertBuilder(this);						
						
						// Offline and suspended devices get their matching message. For panoramic
						// devices, any other status still shows the offline message, and status is
						// forced to offline to choose its button.
						if (needStop) {
							alertBuilder.setMessage(getString(status == CloudDeviceInfo.DEVICE_STATUS_SUSPEND
									? R.string.msg_preview_status_suspend
									: R.string.msg_preview_status_suspend_offline));
						} else {
							// A non-panoramic device that is online or in another normal state
							// needs no dialog.
							if (!deviceInfo.isPano()) {
								return;
							}
							alertBuilder.setMessage(getString(R.string.msg_preview_status_suspend_offline));
							status = CloudDeviceInfo.DEVICE_STATUS_OFFLINE;
						}
						
						alertBuilder.setTitle(R.string.quit_title);
						// The suspended dialog offers wake-and-retry or exit. The offline dialog
						// only offers exit.
						if(status == CloudDeviceInfo.DEVICE_STATUS_SUSPEND){
							alertBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PreviewActivity.this);
									String username = prefs.getString("userid", "");
									// Wakes the device with the value 10 and requests live again,
									// with the spinner visible.
									CloudUtil.getInstance().wakeup(deviceId, username, 10);
									progressImage.setVisibility(View.VISIBLE);
									startLiving();
								}
							});
							
							alertBuilder.setNegativeButton(android.R.string.cancel,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog,
												int which) {
											dialog.dismiss();
											finish();
										}
									});			
						} else if(status == CloudDeviceInfo.DEVICE_STATUS_OFFLINE){
							alertBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									finish();
								}
							});
							
						}
						// Not cancelable, so the user has to pick a button.
						alertBuilder.setCancelable(false);
						statusDialog = alertBuilder.create();
						statusDialog.show();
						Log.d(logTag, "## GETDEVICELIST, show Dialog as status:"+status + ", device: "+deviceInfo);
					} else {
						VEyesApplication.showToastIfForeground(R.string.msg_preview_status_upgrade, true);
						finish();
						return;
					}
				}
			}
		} else if (event.getType() == 3) {
			// Type 3 updates the known device list. In AP mode one device is merged in; otherwise
			// the list is replaced.
			if (event.apmode) {
				CloudDeviceInfo device = (CloudDeviceInfo) event.getDeviceList().get(0);
				CloudDeviceInfo.updateDeviceList(devices, device);
			} else {
				devices.clear();
				devices.addAll(event.getDeviceList());
			}
			ArrayList<String> deviceids = new ArrayList<String>();
			for(CloudDeviceInfo deviceinfo : devices) {
				deviceids.add(deviceinfo.getDeviceid());
			}
			// If this device is no longer in the list, the preview closes.
			if (!deviceids.contains(deviceInfo.deviceid)) {
				Log.d(logTag, "live device is not exist, exit now!");
				finish();
				return;
			}
		} else if (event.getType() == 24) {
			// Type 24 with a positive time during playback returns to live after 2 seconds.
			if (0 < event.getJso().optLong("time") && streamMode == 1) {
				Log.d(logTag, "playback last over, auto return to live");
				VEyesApplication.showToast(R.string.return_to_live);
				handler.sendEmptyMessageDelayed(MSG_RETURNTO_LIVE, 2 * 1000);
			}
		} else if (event.getType() == 18) {
			// Type 18 renames the device in the title and in deviceInfo.
			JSONObject jso = event.getJso();
			String title = jso.optString("nick");
			titleText.setText(title);
			deviceInfo.setDevicename(title);
		}
		else if (event.getType() == 28) {
			// Type 28 shows local and peer P2P addresses with NAT types in the debug text, once
			// both are known.
			STCPServerConn.P2PInfo peerInfo = CloudUtil.getInstance().getPeerInfo();
			STCPServerConn.P2PInfo definfo = CloudUtil.getInstance().getLocalInfo();

			if (peerInfo != null && definfo != null) {
				String text = "Local:" + definfo.addr+","+STCPServerConn.P2PInfo.getNatTypeString(definfo.nattype) +"<-->Peer:" + peerInfo.addr+","
						+STCPServerConn.P2PInfo.getNatTypeString(peerInfo.nattype);

				Log.d(logTag, "p2pstat info: "+text);
				p2pInfoText.setText(text);
			}
		}
		else if (event.getType() == 27) {
			// Type 27 carries Base64 addresses and NAT types for the P2P link.
			JSONObject jso = event.getJso();
			String userAddr = jso.optString("useraddrb64");
			String devAddr = jso.optString("deviceaddrb64");
			int userNType = jso.optInt("userntype");
			int devNType = jso.optInt("devicentype");

			String userString = null;
			String devString = null;
			// If a decode throws, that side keeps a null string and the raw text is shown instead.
			try {
				userString = new String(Base64Codec.decode(userAddr.getBytes()));
				devString = new String(Base64Codec.decode(devAddr.getBytes()));
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}

			String picAddr = userString != null ? "Our:" + userString : "Our:" + userAddr;
			picAddr += "," + STCPServerConn.P2PInfo.getNatTypeString(userNType);
			picAddr += "<-->";
			picAddr += "Peer:";
			picAddr += devString != null ? devString : devAddr;
			picAddr += "," + STCPServerConn.P2PInfo.getNatTypeString(devNType);

			Log.d(logTag, "p2pstart info: "+picAddr);
			p2pInfoText.setText(picAddr);
		}
		else if (event.getType() == 26) {
			// Type 26 means the account logged in elsewhere, so the live screen closes.
			Log.d(logTag, "Account duplicate login, exit live!");
			finish();
		}
	}
}
