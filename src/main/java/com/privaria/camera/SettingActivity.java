/*
 * Shows and edits the settings of one cloud device, which arrives in the launching intent as a
 * serialized CloudDeviceInfo. Nothing is read from the device directly: the screen sends CloudUtil
 * requests, and the answers come back later as CloudEvent objects posted on EventBus to
 * EventOnCloudSocketEvent, which fills the views. A main-thread Handler runs the timed loops: an
 * info refresh every 3 s while waiting for an answer, a wakeup keep-alive every 20 s, online
 * checks and dialog dismissal. Each user change shows the progress bar, sends one setter call and
 * schedules a refresh 200 ms later, so the controls show what the device reports back. The
 * nickname editor, manual time zone view and list picker slide over the main view, and
 * onBackPressed closes them.
 */
package com.privaria.camera;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvevan.veyes.R;
import com.privaria.BaseActivity;
import com.privaria.VEyesApplication;
import com.privaria.ai.AIListActivity;
import com.privaria.camera.qrcode.BondDeviceActivity;
import com.privaria.camera.qrcode.MakeQrCodeActivity;
import com.privaria.cloud.CloudConfig;
import com.privaria.cloud.CloudDeviceInfo;
import com.privaria.cloud.CloudEvent;
import com.privaria.cloud.CloudUtil;
import com.privaria.fragment.ListPicker;
import com.privaria.fragment.TimeZonePicker;
import com.privaria.lock.FingerprintActivity;
import com.privaria.update.UpdateManager;
import com.privaria.utils.ChannelConfig;
import com.privaria.utils.EmailUtil;
import com.privaria.utils.PayActivity;
import com.privaria.widget.SwitchButton;
import com.privaria.widget.dialogs.AlertBuilders.CustomAlertBuilder;
import com.privaria.widget.dialogs.WifiListDialog;
import com.zcw.togglebutton.ToggleButton;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Besides handling clicks, the activity is the callback for three collaborators: UpdateManager
 * reports a firmware check through onCheckResult, ListPicker asks for its rows through getItems
 * and reports through onItemSelected, and TimeZonePicker reports a manual zone through
 * onTimeZoneSelected.
 */
public class SettingActivity extends BaseActivity implements View.OnClickListener, 
        UpdateManager.UpdateCallback, ListPicker.PickerListener, TimeZonePicker.TimeZoneListener {
    private static final String TAG = "VEyes_SettingActivity";

    /**
     * Set once from the intent in onCreate. It is replaced by a fresh object on a device-list
     * event, which keeps the local status. Event handlers also change its status field in place.
     */
    private CloudDeviceInfo device;

    /**
     * Entries match by position with languageSexes for firmware below 150. Firmware 167 and above
     * only uses positions 2..4, which the list picker reaches as positions 0..2.
     */
    private String[] languageCodes = {"en", "cn", "en", "cn", "ru"};
    /**
     * Voice sex for each languageCodes position. Only used on firmware below 150, where a language
     * is identified by its code and its sex together.
     */
    private String[] languageSexes = {"male", "male", "female", "female"};
    /**
     * Its length of 2 limits the language search and the picker range for firmware 150..166, so
     * only positions 0 and 1 of languageCodes are used there.
     */
    private String[] languageSexesShort = {"female", "female"};
    /**
     * Position in this table is the region list position. regionCodes[3] is the default when a
     * settings reply has no "region" field.
     */
    private String[] regionCodes = {"US", "EU", "JP", "TW", "CN"};

    /**
     * Last alarm schedule string the device reported. Both the reply parser and onActivityResult
     * compare against it without case, so an unchanged schedule is neither stored nor sent again.
     */
    private String pirPeriod = "";
    /**
     * pirIndex is the list position for the old sensitivity list, in which device values 1 and 3
     * trade places. pirValue is the raw "newpir" value that is passed to SetPirValueActivity.
     */
    private int pirIndex, pirValue;
    private int alarmDurationIndex, alarmSirenIndex, irThresholdIndex, languageIndex;
    /**
     * List position of the network line. The reply parser derives it from the "netline" field and
     * hideListPicker maps it back through ossLineValues.
     */
    private int ossLineIndex = 0;
    private int regionIndex = 3;
    private int dingdongRingIndex = 0;
    /**
     * Copied from the "flags" field of each settings reply. Together with the serial number it
     * decides whether the work mode row is shown.
     */
    private int deviceFlags = 0;
    /**
     * Counts taps on the version row. The check runs before the increment, so the seventh tap
     * opens the debug dialog and the count starts again at 0.
     */
    private int versionTapCount;
    /**
     * Set before opening a child screen, so onPause leaves the wakeup loop running while the child
     * is on top. onResume clears it.
     */
    private boolean skipResumeCheck = false;
    /**
     * Set by a MSG_WAKEUP tick that finds more than 60 s without interaction. checkDeviceOnline
     * then chooses the timeout toast.
     */
    private boolean wakeupTimedOut = false;
    /**
     * True until the first successful "getdevinfo" reply. Until then refreshes also poll the
     * battery and may restart the wakeup loop, and refreshDeviceInfo keeps the admin sections
     * hidden.
     */
    private boolean noSetting = true;
    /**
     * Set just before the firmware upgrade screen opens, so onDestroy skips its closing wakeup
     * call. onResume clears it.
     */
    private boolean fwUpgradePending = false;
    /**
     * cloudEnabledKnown is true only when the last reply had "enablecloud" as 0 or 1. In that case
     * the duration row opens SetPirCloudActivity and passes cloudEnabled to it.
     */
    private boolean cloudEnabledKnown = false, cloudEnabled = true;
    /**
     * Last battery percentage, or -1 while unknown. It is passed to every getBattery call and
     * reset to -1 on each resume.
     */
    private int batteryPercent = -1;
    /**
     * Start of the 2 s grace period in which checkDeviceOnline retries instead of closing the
     * screen.
     */
    private long resumeTime = 0;
    private int visibleRowCount = 0;

    /**
     * Guards against repeated format and unmount requests. A value of 0 or more is the time the
     * dialog was last dismissed (0 at start, so the first request goes out at once), -1 means a
     * request was just sent, and -2 means the result is on screen.
     */
    private long formatSdTime = 0, umountSdTime = 0;

    private View settingView;
    private ProgressBar progressBar;
    /**
     * Fake progress count fed to progressBar by progressTimer. It is reset to 0 on refresh tick 0
     * and held at 85 or below.
     */
    private int progress = 0;
    private Button removeCameraButton;
    private EditText nameEdit;
    private EditText passwordEdit;
    private TextView nameText;
    private TextView versionText, serialText, modelText, mcuVersionText;
    private ImageView backButton;
    private RelativeLayout serialLayout;
    private TextView titleText;
    private View nicknameView;
    private View timezoneView, timezoneView2;
    private View networkView;
    private View alarmView;
    private View lineView;
    private View ledView, apSuspendView;
    private View audioView;
    private View workModeView;
    private View p2pView;

    private View listLayout;
    private View otherView;
    private View sdcardResetView, sdcardUmountView, resetView;
    private View factoryResetLineView;
    private View batteryInfoView;

    private TextView manualTimezoneText;

    private TimeZonePicker timezonePicker;
    private ListPicker listPicker;

    private RelativeLayout alarmPirLayout, alarmPeriodLayout;
    private RelativeLayout alarmDurationLayout;
    private RelativeLayout irThresholdLayout;
    private RelativeLayout alarmSirenLayout;
    private RelativeLayout lineLayout;
    private RelativeLayout manualTimezoneLayout;
    private RelativeLayout languageLayout, languageLockLayout;
    private RelativeLayout apboxSelfNetLayout, apboxConnectNetLayout, apboxLanguageLayout,
                    dingdongSongLayout, tamperLayout, dingdongVolumeLayout;
    private LinearLayout apBoxSelfView, apBoxConnectView, apBoxAudioView, deviceConnectApBoxView;
    private ImageView more_btn;
    private TextView lineValueText;
    private TextView pirValueText, alarmDurationValueText, alarmSirenValueText;
    private TextView irThresholdValueText;
    private TextView languageValueText, languageLockValueText;
    private TextView alarmPirNameText;

    private TextView alarmPeriodValueText;
    private TextView batteryInfoText, dingdongRingValueText, batteryInfoLockText;
    private TextView currentVolumeText;

    private SwitchButton apSuspendSwitch, autoTimezoneSwitch, audioSwitch;
    private SwitchButton ledRedSwitch, ledGreenSwitch;
    private SwitchButton panoAllDaySwitch;
    private SwitchButton p2pSwitch;
    private SwitchButton workModeSwitch;

    private SwitchButton tamperSwitch, openLockPushSwitch, shotPushSwitch;
    private RelativeLayout openLockPushLayout;
    private SeekBar audioSeekBar, ringVolumeSeekBar;
    private String fromCaller;
    private String userId = "";
    private int serialTapCount;
    /**
     * Device value for each IR threshold list position. The reply parser counts how many of the
     * first three entries the reported value exceeds to find the position.
     */
    private int[] irThresholdValues = {0, 1, 2, 3};
    /**
     * Device value for each alarm duration list position. Entry 1 is the default when a reply has
     * no "pirclip" field.
     */
    private int[] alarmDurationValues = {0, 10, 15, 20, 30};
    /**
     * Device value for each siren list position, looked up both when parsing "pirsiren" and when
     * sending a new choice.
     */
    private int[] alarmSirenValues = {0, 10, 20, 30, 60};
    /**
     * Device ring value for each ring list position. For example, list position 4 sends 16, and a
     * reported "dingdongidx" of 16 selects position 4.
     */
    private int[] dingdongRingValues = {2, 3, 4, 9, 16, 23, 25, 29, 32, 45};
    /**
     * Network line value for each list position: 0, then one bit per position. For example,
     * position 3 sends 4.
     */
    private int[] ossLineValues = {0, 1, 2, 4, 8, 16, 32, 64, 128};
    /**
     * Request code for SetPirPeriodActivity. It must match the literal 1000 handled in
     * onActivityResult.
     */
    private int requestPirPeriod = 1000;
    private LinearLayout aiLayout;
    /**
     * Static list shared with other screens. It is finished and cleared on refresh timeout, when
     * the device goes offline, and after a successful Wi-Fi change.
     */
    public static ArrayList<Activity> activityStack = new ArrayList<Activity>();
    /**
     * Static time of the last user touch. It is also refreshed on resume and on every sixth
     * refresh tick, and the wakeup and online checks measure their timeouts from it.
     */
    public static long lastInteractTime;

    private TextView ipcModeSwitchText, netWifiSwitchText;
    private RelativeLayout changeIpcLayout;
    private RelativeLayout cloudStorageLayout;

    /**
     * Built with the default constructor, so it runs on the thread that creates the activity, the
     * UI thread. That lets every case touch views directly.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Keep-alive loop, one tick every 20 s. arg1 counts ticks. A timed-out tick sends
                // a final wakeup and does not reschedule, which ends the loop.
                case MSG_WAKEUP:
                    // Drops any other pending tick, so only one wakeup chain runs even when
                    // several code paths start one.
                    removeMessages(MSG_WAKEUP);
                    long elapse = System.currentTimeMillis() - lastInteractTime;
                    // Allows 60 s without interaction. For example, a tick 75 s after the last
                    // touch ends the loop here.
                    wakeupTimedOut = elapse > 60000;
                    if (wakeupTimedOut) {
                        Log.d(TAG, "## MSG_WAKEUP timeout! sLastInteract: " + lastInteractTime +
                                ", elapse: " + elapse);
                        // This closing wakeup passes 0 or 1 depending on whether a FromCaller
                        // extra was given; onDestroy sends the same value.
                        CloudUtil.getInstance().wakeup(device.getDeviceid(), userId,
                                TextUtils.isEmpty(fromCaller) ? 0 : 1);
                        break;
                    }
                    Log.d(TAG, "## MSG_WAKEUP, sLastInteract: " + lastInteractTime +
                            ", elapse: " + elapse + ", arg1: " + msg.arg1);
                    // Ticks that have not timed out send 30 instead.
                    CloudUtil.getInstance().wakeup(device.getDeviceid(), userId, 30);
                    if (device.getStatus() == CloudDeviceInfo.DEVICE_STATUS_ONLINE &&
                            device.hasBattery()) {
                        // Polls the battery on every sixth tick, which is every 2 minutes at 20 s
                        // spacing. A loop started by onResume has arg1 0, so its first tick polls
                        // at once.
                        if(msg.arg1 % 6 == 0) {
                            boolean force = false;
                            CloudUtil.getInstance().getBattery(device.getDeviceid(),
                                    batteryPercent, force);
                        }
                    }

                    // Schedules the next tick with the counter raised by one, keeping arg2 as it
                    // is.
                    sendMessageDelayed(obtainMessage(MSG_WAKEUP, msg.arg1 + 1, msg.arg2), 20000);
                    break;

                // Retry loop that asks for device info every 3 s while the progress bar is shown.
                // showProgress(false) removes pending messages of this type, so the first settings
                // reply ends the loop.
                case MSG_REFRESH_INFO:
                    showProgress(true);
                    removeMessages(MSG_REFRESH_INFO);
                    
                    // arg1 reaches 21 after about 63 s of ticks 3 s apart without a reply. The
                    // screen and all stacked screens are then closed with a timeout toast.
                    if(msg.arg1 > 20){
                        VEyesApplication.showToast(R.string.connect_time_out);
                        if(activityStack.size() > 0) {
                            for(Activity ac : activityStack) {
                                ac.finish();
                            }
                            activityStack.clear();
                        }
                        finish();
                        break;
                    }else{

                        // The next tick is queued before this tick does its work, so the loop
                        // keeps running until a reply cancels it or the retry limit is reached.
                        sendMessageDelayed(obtainMessage(MSG_REFRESH_INFO, msg.arg1+1, msg.arg2), 3000);
                    }

                    // Setter calls start the loop with an empty message, whose arg1 is 0, so each
                    // new request starts the fake progress from zero.
                    if (msg.arg1 == 0) {
                        progress = 0;
                    }
                    
                    // Ticks 0, 6, 12 and 18 refresh lastInteractTime. A long wait for a reply
                    // therefore does not count as user inactivity for the 60 s wakeup and 33 s
                    // online timeouts.
                    if(msg.arg1 % 6 == 0) {
                        lastInteractTime = System.currentTimeMillis();
                        Log.d(TAG, "## MSG_REFRESH_INFO, set sLastInteract >> " + lastInteractTime);
                    }
                    // The timer is created once per waiting period and restarted on every tick.
                    // showProgress(false) cancels it and sets it to null.
                    if (progressTimer == null) {
                        // Runs 3 s with 100 ms ticks, about 30 steps per start. Restarted every 3
                        // s, the bar reaches the 85 cap after about three refresh ticks and stays
                        // there.
                        progressTimer = new CountDownTimer(3000, 100) {
                            public void onTick(long millisUntilFinished) {
                                progress++;
                                if (progress >= 85) {
                                    progress = 85;
                                    
                                }
                                progressBar.setProgress(progress);
                            }

                            public void onFinish() {
                            }
                        };
                    }
                    progressTimer.start();
                    Log.d(TAG, "## MSG_REFRESH_INFO, msg.arg1:" + msg.arg1 + 
                            ", noSetting:" + noSetting + ", Progress:" + progress + 
                            ", status: " + device.getStatus());
                    // Requests device info on every tick. The answer arrives as a "getdevinfo"
                    // relay event.
                    CloudUtil.getInstance().getDeviceInfo(device.getDeviceid());

                    // Polls the battery only before the first settings reply. Afterwards the
                    // wakeup loop polls it every sixth tick.
                    if (device.getStatus() == CloudDeviceInfo.DEVICE_STATUS_ONLINE &&
                            noSetting && device.hasBattery()) {
                        CloudUtil.getInstance().getBattery(device.getDeviceid(), batteryPercent, false);
                    }

                    // While still waiting, this restarts the wakeup loop at count 1, which skips
                    // its first battery poll. On ticks 1 and 2 it needs the device to report
                    // online; from tick 3 it is enough that the device is not marked offline.
                    // Every qualifying tick restarts the loop again.
                    if (noSetting &&
                            ((msg.arg1 > 0 && msg.arg1 < 3 &&
                            device.getStatus() == CloudDeviceInfo.DEVICE_STATUS_ONLINE) ||
                                    (msg.arg1 >= 3 &&
                                    device.getStatus() != CloudDeviceInfo.DEVICE_STATUS_OFFLINE))) {
                        handler.removeMessages(MSG_WAKEUP);
                        handler.sendMessageDelayed(obtainMessage(MSG_WAKEUP, 1, 0), 100);
                    }
                    break;


                // Scheduled by device list and device status events, and by checkDeviceOnline
                // itself while the resume grace period lasts.
                case MSG_CHECK_ONLINE:
                    checkDeviceOnline();
                    break;
                // Posted 1.2 s after a format or unmount result is shown in the shared dialog.
                case MSG_DISMISS_DIALOG:
                    if (formatDialog != null && formatDialog.getDialog() != null) {
                        formatDialog.getDialog().dismiss();
                    }
                    break;
                // Firmware check result from onCheckResult. arg1 is 1 when a newer version exists,
                // with the server JSON in obj; arg1 is 0 when the current version is the latest.
                case 104:
                    if (msg.arg1 == 1) {
                        VEyesApplication.showToast(R.string.tip_newversion_message);
                        firmwareUpButton.setText(R.string.msg_update_fw);
                        firmwareUpButton.setVisibility(View.VISIBLE);
                        firmwareCheckButton.setVisibility(View.GONE);
                        JSONObject obj = (JSONObject) msg.obj;
                        newFwChangelog = obj.optString("changelog");
                        // A missing or empty changelog becomes a single space, so the upgrade
                        // screen always receives non-empty text.
                        if (newFwChangelog == null) {
                            newFwChangelog = " ";
                        } else if (newFwChangelog.isEmpty()) {
                            newFwChangelog = " ";
                        }
                        // These four fields are copied into the FWUpgradeActivity intent when the
                        // upgrade button is handled.
                        newFwVersion = obj.optInt("version");
                        newFwUrl = obj.optString("url");
                        newFwUrl2 = obj.optString("url2");
                        // Goes straight to the upgrade screen by running the button's click
                        // handler, which also finishes this activity.
                        onClick(firmwareUpButton);
                    } else if (msg.arg1 == 0) {
                        VEyesApplication.showToast(R.string.lastest_version);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * What values for handler messages. The firmware check result uses the literal 104 instead of
     * a named constant.
     */
    private static final int MSG_REFRESH_INFO = 100;
    private static final int MSG_CHECK_ONLINE = 101;
    private static final int MSG_WAKEUP = 102;
    private static final int MSG_DISMISS_DIALOG = 103;

    /**
     * When the device is not online, either retries in 10 s (within 2 s of a resume) or closes
     * this screen and all stacked screens. A toast is shown first only if the wakeup timed out or
     * the last touch is more than 33 s old. When the device is online, it asks again for info and,
     * on battery devices, for the battery level.
     */
    private void checkDeviceOnline() {
        Log.d(TAG, "check online? status: " + device.getStatus());
        // Example: a status event 1 s after resume reports offline. The check is queued again for
        // 10 s later and the screen stays open.
        if (device.getStatus() != CloudDeviceInfo.DEVICE_STATUS_ONLINE) {
            // the device may still look offline right after resume, check again later
            if (System.currentTimeMillis() - resumeTime < 2000) {
                Log.e(TAG, "check online? offline but resume not long ago, continue!");
                handler.removeMessages(MSG_CHECK_ONLINE);
                handler.sendEmptyMessageDelayed(MSG_CHECK_ONLINE, 10000);
                return;
            }

            if (wakeupTimedOut || System.currentTimeMillis() - lastInteractTime > 33000) {
                VEyesApplication.showToastIfForeground(R.string.cloud_device_timeout, true);
            }

            if (activityStack.size() > 0) {
                for (Activity ac : activityStack) {
                    ac.finish();
                }
                activityStack.clear();
            }
            finish();
        } else {
            CloudUtil.getInstance().getDeviceInfo(device.getDeviceid());
            if (device.hasBattery()) {
                CloudUtil.getInstance().getBattery(device.getDeviceid(),
                        batteryPercent, false);
            }
        }
    }

    /**
     * EventBus registration comes before any request is sent, so no reply is missed. The device
     * must be in the intent, because initViews dereferences it right away.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera_setting);
        EventBus.getDefault().register(this);

        device = (CloudDeviceInfo)this.getIntent().getSerializableExtra("CloudDeviceInfo");
        initViews();
        bindEvents();

        // Disables every editable control until the first settings reply arrives. onResume then
        // starts the refresh loop that waits for it.
        showProgress(true);
    }

    /**
     * Looks up every view, attaches every listener and ends with refreshDeviceInfo for the first
     * visibility pass. It reads device throughout, so it must run after the intent extra is
     * loaded.
     */
    private void initViews() {
        cloudStorageLayout = (RelativeLayout) findViewById(R.id.cloud_storage_view);
        cloudStorageLayout.setOnClickListener(this);
        if (device.isApBox()) {
            cloudStorageLayout.setVisibility(View.GONE);
        }

        aiLayout = (LinearLayout)findViewById(R.id.ai_layout);
        aiLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingActivity.this, AIListActivity.class);
                intent.putExtra("deviceid", device.getDeviceid());
                startActivity(intent);
            }
        });

        // Cached id, used as the key for the per-device auto time zone preference and to ignore
        // nickname events for other devices.
        deviceId = device.getDeviceid();
        lockSettingLayout = (LinearLayout) findViewById(R.id.lock_setting);
        touchIdLayout = (RelativeLayout) findViewById(R.id.touchid_pwd);

        touchIdLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Keeps the wakeup loop running while the fingerprint screen is on top.
                skipResumeCheck = true;
                Intent intent = new Intent(SettingActivity.this, FingerprintActivity.class);
                intent.putExtra("deviceid", device.getDeviceid());
                startActivity(intent);

            }
        });

        cloudServiceView = findViewById(R.id.layout_cloud_service);

        // An empty device name falls back to the serial number. The result is captured as final so
        // the payment click listener can pass it on.
        String tmpName = device.getDevicename();
        if(TextUtils.isEmpty(tmpName)) {
            tmpName = device.getSerialnum();
        }

        // The cloud service row is shown only when the device's payEnabled flag is set.
        if(device.payEnabled) {
            cloudServiceView.setVisibility(View.VISIBLE);
        }else{
            cloudServiceView.setVisibility(View.GONE);
        }

        final String dname = tmpName, d_id = device.getDeviceid();

        cloudServiceLayout = (RelativeLayout) findViewById(R.id.view_cloud_service);

        cloudServiceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingActivity.this, PayActivity.class);
                intent.putExtra("uidx", CloudConfig.curUser().userid);
                intent.putExtra("dname", dname);
                intent.putExtra("deviceid", d_id);
                startActivity(intent);
            }
        });

        openLockPushLayout = (RelativeLayout) findViewById(R.id.open_lock_push_layout);
        openLockPushSwitch = (SwitchButton) findViewById(R.id.switch_open_lock_push);
        shotPushSwitch = (SwitchButton) findViewById(R.id.switch_shot_push);

        // Every toggle listener below follows the same pattern: lock the controls with
        // showProgress(true), send one setter, and schedule a refresh in 200 ms so the switch ends
        // up showing the device's reported state. If the setter throws, the controls are unlocked
        // at once.
        openLockPushSwitch.setOnToggleChanged(new ToggleButton.OnToggleChanged() {

            @Override
            public void onToggle(boolean on) {
                Log.d(TAG, "openLockPush onToggle " + on);
                audioSwitch.setAna(true);
                showProgress(true);
                try {
                    CloudUtil.getInstance().setOpenPush(device.getDeviceid(), on ? 1 : 0);
                    handler.removeMessages(MSG_REFRESH_INFO);
                    handler.sendEmptyMessageDelayed(MSG_REFRESH_INFO, 200);

                } catch (Exception e) {
                    e.printStackTrace();
                    showProgress(false);
                }
            }
        });

        shotPushSwitch.setOnToggleChanged(new ToggleButton.OnToggleChanged() {

            @Override
            public void onToggle(boolean on) {
                Log.d(TAG, "shotPush onToggle " + on);
                audioSwitch.setAna(true);
                showProgress(true);
                try {
                    CloudUtil.getInstance().setOpenPushShot(device.getDeviceid(), on ? 1 : 0);
                    handler.removeMessages(MSG_REFRESH_INFO);
                    handler.sendEmptyMessageDelayed(MSG_REFRESH_INFO, 200);

                } catch (Exception e) {
                    e.printStackTrace();
                    showProgress(false);
                }
            }
        });

        configApLoad = (ImageView) findViewById(R.id.config_ap_load);
        apBoxSelfView = (LinearLayout) findViewById(R.id.ap_box_self_view);
        apBoxConnectView = (LinearLayout) findViewById(R.id.ap_box_connect_view);
        apBoxAudioView = (LinearLayout) findViewById(R.id.apbox_audio_view);
        deviceConnectApBoxView = (LinearLayout) findViewById(R.id.device_connect_apbox_view);
        apBoxList = (ListView) findViewById(R.id.apbox_using_list);
        apBoxAdapter = new ApBoxUsingAdapter();
        apBoxList.setAdapter(apBoxAdapter);

        more_btn = (ImageView)findViewById(R.id.more_btn);
        more_btn.setOnClickListener(this);
        audioSeekBar = (SeekBar) findViewById(R.id.ap_audio_value);
        ringVolumeSeekBar = (SeekBar) findViewById(R.id.dingdong_ringvolume_value);
        currentVolumeText = (TextView) findViewById(R.id.ap_current_volume);
        TextView totalVolumeText = (TextView) findViewById(R.id.ap_total_volume);
        // The audio bar covers 0..9 and the ring bar 0..15. The ring range matches the
        // "dingdongvol" clamp in the reply parser.
        audioSeekBar.setMax(9);
        ringVolumeSeekBar.setMax(15);
        totalVolumeText.setText("" + audioSeekBar.getMax());
        currentVolumeText.setText("" + audioSeekBar.getProgress());

        // The volume label follows the drag live, but the device gets the level only when the
        // finger lifts, so one drag sends one command.
        audioSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Log.d(TAG, "onProgressChanged: " + progress);
                currentVolumeText.setText("" + seekBar.getProgress());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                CloudUtil.getInstance().setAudio(device.getDeviceid(), seekBar.getProgress());
            }
        });

        // Like the audio bar, the ring volume is sent only when tracking stops. It does not lock
        // the controls or schedule a refresh.
        ringVolumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.d(TAG, "onStopTrackingTouch: " + (seekBar.getProgress()));
                CloudUtil.getInstance().setDingDongVolume(device.getDeviceid(), seekBar.getProgress());
            }
        });
        selfNameText = (TextView) findViewById(R.id.apbox_self_name); // ssid
        selfIpText = (TextView) findViewById(R.id.apbox_ip_addr);
        connectNameText = (TextView) findViewById(R.id.apbox_connect_name);
        connectIpText = (TextView) findViewById(R.id.apbox_connect_ip_addr);
        apboxLanguageValueText = (TextView) findViewById(R.id.apbox_set_language_value);
        connectIntensityImage = (ImageView) findViewById(R.id.apbox_connect_intensity);
        apboxSelfNetLayout = (RelativeLayout) findViewById(R.id.apbox_self_net_view);
        apboxConnectNetLayout = (RelativeLayout) findViewById(R.id.apbox_connect_net_view);
        apboxLanguageLayout = (RelativeLayout) findViewById(R.id.apbox_set_language);
        apboxSelfNetLayout.setOnClickListener(this);
        apboxConnectNetLayout.setOnClickListener(this);
        apboxLanguageLayout.setOnClickListener(this);

        ipcModeSwitchText = (TextView) findViewById(R.id.ipc_mode_switch);
        changeIpcLayout = (RelativeLayout) findViewById(R.id.change_ipc_view);
        ipcModeSwitchText.setOnClickListener(this);
        netWifiSwitchText = (TextView) findViewById(R.id.net_wifi_switch);
        netWifiSwitchText.setOnClickListener(this);
        // The Wi-Fi change entry needs firmware 136 or above, a doorbell, battery camera or lock,
        // and the app not being in AP mode.
        if(device.getFirmware() >= 136
                && (device.isDoorBell() || device.isBatCam() || device.isLock())
                && !CloudUtil.getInstance().isApMode()) {
            netWifiSwitchText.setVisibility(View.VISIBLE);
        }

        netIntensityImage = (ImageView) findViewById(R.id.net_intensity);

        progressBar = (ProgressBar) this.findViewById(R.id.setting_progress);
        settingView = this.findViewById(R.id.camera_setting_view);
        nicknameView = this.findViewById(R.id.config_veyes_nickname_view);
        nicknameUpdateText = (TextView) findViewById(R.id.update_camera_nickname_btn);
        timezoneView2 = this.findViewById(R.id.config_veyes_timezone_view);
        listLayout = this.findViewById(R.id.config_list_layout);

        removeCameraButton = (Button) findViewById(R.id.btn_remove_camera);
        // In AP mode the remove button is hidden; the nickname row and firmware check are also
        // disabled in that mode.
        if (CloudUtil.getInstance().isApMode()) {
            removeCameraButton.setVisibility(View.GONE);
        }
        nameEdit = (EditText) findViewById(R.id.name_edittext);
        passwordEdit = (EditText) findViewById(R.id.psd_edittext);

        nameText = (TextView) findViewById(R.id.txt_veyes_name);
        versionText = (TextView) findViewById(R.id.txt_veyes_version);
        serialText = (TextView) findViewById(R.id.txt_veyes_serial);
        modelText = (TextView) findViewById(R.id.txt_veyes_model);
        mcuVersionText = (TextView) findViewById(R.id.txt_mcu_version);

        backButton = (ImageView) findViewById(R.id.back);
        titleText = (TextView) findViewById(R.id.title_change_device_name);

        // Shows the serial number when the device name is empty, the same fallback used for the
        // payment extra above.
        nameText.setText(device.getDevicename());
        if (device.getDevicename().equals("")) {
            nameText.setText(device.getSerialnum());
        }
        
        otherView = this.findViewById(R.id.camera_other_view);
        sdcardResetView = this.findViewById(R.id.camera_sdcard_reset);
        sdcardResetView.setOnClickListener(this);
        sdcardUmountView = this.findViewById(R.id.camera_sdcard_umount);
        sdcardUmountView.setOnClickListener(this);
        resetView = this.findViewById(R.id.camera_reset_view);
        resetView.setOnClickListener(this);
        factoryResetLineView = this.findViewById(R.id.camera_fac_reset_line);

        // The name row, the serial row and the version row each have a click branch in onClick:
        // editing, and the hidden seven-tap dialogs.
        this.findViewById(R.id.view_veyes_name).setOnClickListener(this);
        nicknameUpdateText.setOnClickListener(this);
       
        manualTimezoneLayout = (RelativeLayout) findViewById(R.id.config_timezone_manual);
        manualTimezoneLayout.setOnClickListener(this);
        backButton.setOnClickListener(this);  
        
        serialLayout = (RelativeLayout) findViewById(R.id.view_veyes_serial);
        serialLayout.setOnClickListener(this);
        
        this.findViewById(R.id.view_veyes_version).setOnClickListener(this);
        
        mcuView = this.findViewById(R.id.mcu_view);
        networkView = this.findViewById(R.id.camera_network_view);
        timezoneView = this.findViewById(R.id.camera_timezone_view);
        audioView = this.findViewById(R.id.camera_audio_view);
        alarmView = this.findViewById(R.id.camera_alarm_view);
        lineView = this.findViewById(R.id.camera_line_view);
        ledView = this.findViewById(R.id.camera_led_view);
        apSuspendView = this.findViewById(R.id.camera_ap_suspend_view);
        p2pView = this.findViewById(R.id.p2p_view);
        workModeView = this.findViewById(R.id.workmode_view);
        batteryInfoView = this.findViewById(R.id.camera_battery_info);
        batteryInfoText = (TextView) findViewById(R.id.device_battery_info);
        batteryInfoLockText = (TextView) findViewById(R.id.device_battery_info_lock);
        ((TextView) findViewById(R.id.label_led_red)).setText(Html.fromHtml("<font color=#ff0000>" +
                "\u25A0</font>&ensp;" + getString(R.string.led_red_switch)));
        ((TextView) findViewById(R.id.label_led_green)).setText(Html.fromHtml("<font color=#00ff00>" +
                "\u25A0</font>&ensp;" + getString(R.string.led_green_switch)));

        p2pSwitch = (SwitchButton) findViewById(R.id.switch_p2p);
        workModeSwitch = (SwitchButton) findViewById(R.id.switch_workmode);
        ledRedSwitch = (SwitchButton) findViewById(R.id.switch_led_red);
        ledGreenSwitch = (SwitchButton) findViewById(R.id.switch_led_green);
        apSuspendSwitch = (SwitchButton) findViewById(R.id.switch_ap_suspend);

        manualTimezoneText = (TextView) findViewById(R.id.config_timezone_manual_text);
        autoTimezoneSwitch = (SwitchButton) findViewById(R.id.switch_timezone_auto);
        audioSwitch = (SwitchButton) findViewById(R.id.switch_audio);
        panoAllDaySwitch = (SwitchButton)findViewById(R.id.pano_all_day_record);
        tamperSwitch = (SwitchButton) findViewById(R.id.switch_tamper);
        if(device.isPano()){
            findViewById(R.id.all_day_record_view).setVisibility(View.VISIBLE);
        }
        languageLayout = (RelativeLayout) findViewById(R.id.config_set_language);
        languageLockLayout = (RelativeLayout) findViewById(R.id.config_set_language_lock);
        languageLayout.setOnClickListener(this);
        languageLockLayout.setOnClickListener(this);
        
        alarmPirLayout = (RelativeLayout) findViewById(R.id.config_set_alarm_pir);
        alarmPirNameText = (TextView) findViewById(R.id.config_set_alarm_pir_name);
        alarmPirLayout.setOnClickListener(this);

        alarmDurationLayout = (RelativeLayout) findViewById(R.id.config_set_alarm_duration);
        alarmDurationLayout.setOnClickListener(this);

        alarmSirenLayout = (RelativeLayout) findViewById(R.id.config_set_alarm_siren);
        alarmSirenLayout.setOnClickListener(this);

        lineLayout = (RelativeLayout) findViewById(R.id.config_set_line);
        lineLayout.setOnClickListener(this); 

        tamperLayout = (RelativeLayout) findViewById(R.id.config_set_tamper_switch);
        dingdongVolumeLayout = (RelativeLayout) findViewById(R.id.config_set_dingdong_ringvolume);

        dingdongSongLayout = (RelativeLayout) findViewById(R.id.config_set_dingdong_ringsong);
        dingdongSongLayout.setOnClickListener(this);

        irThresholdLayout = (RelativeLayout) findViewById(R.id.config_set_ir_threshold);
        irThresholdLayout.setOnClickListener(this);
        alarmPeriodValueText = (TextView) findViewById(R.id.config_set_alarm_period_value);
        pirValueText = (TextView) findViewById(R.id.config_set_alarm_pir_value);
        
        lineValueText = (TextView) findViewById(R.id.config_set_line_value);
        languageValueText = (TextView) findViewById(R.id.config_set_language_value);
        languageLockValueText = (TextView) findViewById(R.id.config_set_language_value_lock);
        alarmDurationValueText = (TextView) findViewById(R.id.config_set_alarm_duration_value);
        alarmSirenValueText = (TextView) findViewById(R.id.config_set_alarm_siren_value);
        dingdongRingValueText = (TextView) findViewById(R.id.config_set_dingdong_ring_value);
        irThresholdValueText = (TextView) findViewById(R.id.config_set_ir_threshold_value);


        alarmPeriodLayout = (RelativeLayout) findViewById(R.id.config_set_alarm_period);
        alarmPeriodLayout.setOnClickListener(this);
        
        // Both pickers are fragments declared in the layout. Registering this activity as their
        // listener routes time zone and list choices back here.
        timezonePicker = (TimeZonePicker)this.getFragmentManager().findFragmentById(R.id.timezone_fragment);
        timezonePicker.setListener(this);
        
        listPicker = (ListPicker)this.getFragmentManager().findFragmentById(R.id.config_list_fragment);
        // Type 0 is only a start value; showListPicker sets the real type before each use.
        listPicker.setType(0);
        listPicker.setListener(this);       
        pirLevelText = (TextView) findViewById(R.id.level_details);


        apStationRegionLayout = (RelativeLayout) findViewById(R.id.ap_station_region_view);
        apStationRegionLayout.setOnClickListener(this);
        apStationRegionText = (TextView) findViewById(R.id.ap_station_region);

        Intent intent = getIntent();
        fromCaller = intent.getStringExtra("FromCaller");
        // When opened with a FromCaller extra, the name row loses its side drawables, and onClick
        // also refuses to open the nickname editor in that case.
        if(!TextUtils.isEmpty(fromCaller) ){
            try{
                nameText.setCompoundDrawables(null, null, null, null);
                nameText.setPadding(0, 0, 20, 0);
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        // Passed to every wakeup call and to the firmware upgrade screen.
        userId = this.getIntent().getStringExtra("userid");
        
        // Turning auto on stores the per-device preference and sends the phone's standard offset.
        // Turning it off only stores the preference and unlocks the manual row; nothing is sent to
        // the device. Both paths then lock the controls and refresh.
        autoTimezoneSwitch.setOnToggleChanged(new ToggleButton.OnToggleChanged() {

            @Override
            public void onToggle(boolean on) {
                Log.d(TAG, "onToggle " + on);

                autoTimezoneSwitch.setAna(true);
                showProgress(true);
                Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                if (on) {
                    manualTimezoneLayout.setClickable(false);
                    manualTimezoneText.setTextColor(
                            getResources().getColor(R.color.hint_font_color));

                    editor.putBoolean("zoneAuto_" + deviceId, true);
                    TimeZone zone = TimeZone.getDefault();
                    // The phone's standard offset in minutes, e.g. +480 for GMT+08:00.
                    try{
                        // getRawOffset leaves out daylight saving, unlike the manual picker, which
                        // uses the offset in force now.
                        CloudUtil.getInstance().setTimeZone(device.getDeviceid(), 
                                zone.getRawOffset() / 60000);
                        ((TextView) findViewById(R.id.config_timezone_manual_value)).setText("");
                    }catch(Exception e){
                        e.printStackTrace();
                        showProgress(false);
                    }

                } else {

                    manualTimezoneLayout.setClickable(true);
                    manualTimezoneText.setTextColor(
                            getResources().getColor(R.color.item_tag_font_color));

                    editor.putBoolean("zoneAuto_" + deviceId, false);
                }
                // commit writes the preference synchronously, so refreshDeviceInfo reads the new
                // value right away.
                editor.commit();

                handler.removeMessages(MSG_REFRESH_INFO);
                handler.sendEmptyMessageDelayed(MSG_REFRESH_INFO, 200);
            }
        });
        
        audioSwitch.setOnToggleChanged(new ToggleButton.OnToggleChanged() {
            
            @Override
            public void onToggle(boolean on) {
                Log.d(TAG, "toggleLedAudio onToggle " + on);

                audioSwitch.setAna(true);
                showProgress(true);
                try {
                    CloudUtil.getInstance().setAudio(device.getDeviceid(), on);                    
                    handler.removeMessages(MSG_REFRESH_INFO);
                    handler.sendEmptyMessageDelayed(MSG_REFRESH_INFO, 200);

                } catch (Exception e) {
                    e.printStackTrace();
                    showProgress(false);
                }
            }
        });
        tamperSwitch.setOnToggleChanged(new ToggleButton.OnToggleChanged() {

            @Override
            public void onToggle(boolean on) {
                Log.d(TAG, "tamper onToggle " + on);

                tamperSwitch.setAna(true);
                showProgress(true);
                try {
                    CloudUtil.getInstance().setTamper(device.getDeviceid(), on);
                    handler.removeMessages(MSG_REFRESH_INFO);
                    handler.sendEmptyMessageDelayed(MSG_REFRESH_INFO, 200);

                } catch (Exception e) {
                    e.printStackTrace();
                    showProgress(false);
                }
            }
        });

        // Sends 1 for on and 0 for off and warns that a reboot is needed. The switch is later set
        // from bit 0 of "debugflags" in the reply.
        p2pSwitch.setOnToggleChanged(new ToggleButton.OnToggleChanged() {

            @Override
            public void onToggle(boolean on) {
                Log.d(TAG, "ToggleP2P onToggle " + on);

                p2pSwitch.setAna(true);
                showProgress(true);
                try {
                    int p2pFlag = 0;
                    if (on) {
                        p2pFlag = 1;
                    }
                    CloudUtil.getInstance().setP2P(device.getDeviceid(), p2pFlag);
                    VEyesApplication.showToast("Device will reboot to take effect.");
                    handler.removeMessages(MSG_REFRESH_INFO);
                    handler.sendEmptyMessageDelayed(MSG_REFRESH_INFO, 200);

                } catch (Exception e) {
                    e.printStackTrace();
                    showProgress(false);
                }
            }
        });
        
        apSuspendSwitch.setOnToggleChanged(new ToggleButton.OnToggleChanged() {

            @Override
            public void onToggle(boolean on) {
                Log.d(TAG, "mToggleApSuspend onToggle " + on);

                apSuspendSwitch.setAna(true);
                showProgress(true);
                try {
                    int suspendFlag = 0;
                    if (on) {
                        suspendFlag = 1;
                    }
                    // Sends 1 when the switch is on. The reply parser reads the state back from
                    // "apnonsuspend".
                    CloudUtil.getInstance().setApNonSuspend(device.getDeviceid(), suspendFlag);
                    handler.removeMessages(MSG_REFRESH_INFO);
                    handler.sendEmptyMessageDelayed(MSG_REFRESH_INFO, 200);

                } catch (Exception e) {
                    e.printStackTrace();
                    showProgress(false);
                }
            }
        });

        workModeSwitch.setOnToggleChanged(new ToggleButton.OnToggleChanged() {

            @Override
            public void onToggle(boolean on) {
                Log.d(TAG, "ToggleWorkMode onToggle " + on);

                workModeSwitch.setAna(true);
                showProgress(true);
                try {
                    int workMode = 0;
                    // The switch is inverted: on sends work mode 0 and off sends 1, matching the
                    // reply parser, which turns the switch on for work mode 0.
                    if (!on) {
                        workMode = 1;
                    }
                    CloudUtil.getInstance().setWorkMode(device.getDeviceid(), workMode);
                    handler.removeMessages(MSG_REFRESH_INFO);
                    handler.sendEmptyMessageDelayed(MSG_REFRESH_INFO, 200);

                } catch (Exception e) {
                    e.printStackTrace();
                    showProgress(false);
                }
            }
        });

        ledRedSwitch.setOnToggleChanged(new ToggleButton.OnToggleChanged() {

            @Override
            public void onToggle(boolean on) {
                Log.d(TAG, "toggleLedRed onToggle " + on);
                ledRedSwitch.setAna(true);
                showProgress(true);
                try {
                    CloudUtil.getInstance().setLedRed(device.getDeviceid(), on);
                    handler.removeMessages(MSG_REFRESH_INFO);
                    handler.sendEmptyMessageDelayed(MSG_REFRESH_INFO, 200);
                } catch (Exception e) {
                    e.printStackTrace();
                    showProgress(false);
                }
            }
        });

        ledGreenSwitch.setOnToggleChanged(new ToggleButton.OnToggleChanged() {

            @Override
            public void onToggle(boolean on) {
                Log.d(TAG, "toggleLedGreen onToggle " + on);

                ledGreenSwitch.setAna(true);
                showProgress(true);
                try {
                    CloudUtil.getInstance().setLedGreen(device.getDeviceid(), on);
                    handler.removeMessages(MSG_REFRESH_INFO);
                    handler.sendEmptyMessageDelayed(MSG_REFRESH_INFO, 200);
                } catch (Exception e) {
                    e.printStackTrace();
                    showProgress(false);
                }
            }
        });

        firmwareCheckButton = (Button)findViewById(R.id.btn_firmware_check);
        // The check button appears only for user type 1, status 1 or 2, and not in AP mode.
        if(device.getUsertype() == 1
                && (device.getStatus() == 1 || device.getStatus() == 2)
                && !CloudUtil.getInstance().isApMode()){
            firmwareCheckButton.setVisibility(View.VISIBLE);
        }
        firmwareCheckButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                VEyesApplication.showToast(R.string.wait_for_check_version);
                ArrayList<CloudDeviceInfo> camList = new ArrayList<CloudDeviceInfo>();
                camList.add(device);

                // UpdateManager is built with this activity as its callback. Its result comes back
                // through onCheckResult as handler message 104.
                new UpdateManager(context, camList, SettingActivity.this, false);
            }
        });

        // Hidden until message 104 reports a newer firmware. Its click opens the upgrade screen
        // and finishes this activity.
        firmwareUpButton = (Button)findViewById(R.id.btn_firmware_up);
        firmwareUpButton.setOnClickListener(this);
        
        panoAllDaySwitch.setOnToggleChanged(new ToggleButton.OnToggleChanged() {                 
            @Override
            public void onToggle(boolean on) {
                Log.d(TAG, "toggleLedAudio onToggle " + on);

                panoAllDaySwitch.setAna(true);
                showProgress(true);
                try {
                    CloudUtil.getInstance().setPanoAllDayRecord(device.getDeviceid(), on);                    
                    handler.removeMessages(MSG_REFRESH_INFO);
                    handler.sendEmptyMessageDelayed(MSG_REFRESH_INFO, 200);

                } catch (Exception e) {
                    e.printStackTrace();
                    showProgress(false);
                }
            }
        });
        

        // First visibility pass. At this point noSetting is still true, so only the sections that
        // do not need a settings reply can appear.
        refreshDeviceInfo();

    }

    /**
     * Fills the static info rows and works out the visibility of every section from device status,
     * noSetting, user type, device kind and firmware. It runs at start, on the first settings
     * reply and after a successful unmount. visibleSeq counts rows in the lower section to decide
     * its divider lines.
     */
    private void refreshDeviceInfo() {
        serialText.setText(device.getSerialnum());
        modelText.setText(device.getModule());
        // Inserts a colon after every second character, but not after the last one. For example,
        // "A1B2C3" becomes "A1:B2:C3".
        char[] macs = device.getMacaddress().toCharArray();
        String macAddr = "";
        for (int i = 0; i < macs.length; i++) {
            macAddr += macs[i];
            if (i != macs.length - 1 && i % 2 != 0) {
                macAddr += ":";
            }
        }
        ((TextView)findViewById(R.id.txt_veyes_net_macaddr_value)).setText(macAddr);
        // Only the last three decimal digits are shown, one per part. For example, 123 shows as
        // "1.2.3" and 1234 as "2.3.4".
        int firmVer = device.getFirmware();
        currentFirmwareVersion = "" + (firmVer / 100 % 10) + "." + (firmVer / 10 % 10) + "." 
                + (firmVer % 10);

        versionText.setText(currentFirmwareVersion);

        // An MCU value of 0 shows as "--". Otherwise the hundreds are the major part, for example
        // 245 becomes "2.4.5" and 1234 becomes "12.3.4".
        int mcu = device.getMcu();
        if (mcu == 0) {
            mcuVersionText.setText("--");
        } else {
            int maj = mcu / 100;
            int mnr = (mcu - maj * 100) / 10;
            int fix = mcu % 10;
            String mcuVer = "";
            mcuVer += maj + ".";
            mcuVer += mnr + ".";
            mcuVer += fix;
            mcuVersionText.setText(mcuVer);
        }
        // Non-doorbell devices show the siren row from firmware 110. Panoramic devices use their
        // own threshold of 32 instead.
        if (!device.isDoorBell()) {
            alarmSirenLayout.setVisibility(firmVer >= 110 ? View.VISIBLE : View.GONE);
            if(device.isPano()){
                alarmSirenLayout.setVisibility(firmVer >= 32 ? View.VISIBLE : View.GONE);
            }
        }
        View sdcardView = findViewById(R.id.camera_sdcard);
        boolean isAdmin = false;
        // Counts visible rows in the lower section: battery counts 1, SD card 2, and the P2P, LED,
        // AP suspend, SD reset and factory reset rows add their own amounts.
        int visibleSeq = 0;
        if (device.getStatus() == CloudDeviceInfo.DEVICE_STATUS_ONLINE) {
            // Admin rows need a settings reply plus user type 1 or the ChannelConfig debug flag.
            // Before the first reply isAdmin stays false even for the owner.
            isAdmin = !noSetting && (device.getUsertype() == 1 || ChannelConfig.debugOn);
            if (!noSetting) {
                networkView.setVisibility(View.VISIBLE);
                if (device.hasBattery()) {
                    batteryInfoView.setVisibility(View.VISIBLE);
                    visibleSeq++;
                }
                if (device.hasSDCard()) {
                    sdcardView.setVisibility(View.VISIBLE);
                    visibleSeq++;
                    visibleSeq++;
                }

                this.findViewById(R.id.network_name_view).setVisibility(View.VISIBLE);
                this.findViewById(R.id.ip_addr_view).setVisibility(View.VISIBLE);
            }
        } else {
            // An offline battery camera still gets the network section, but only with the
            // mode-switch row; the name and IP rows are hidden.
            if (device.isBatCam()) {
                networkView.setVisibility(View.VISIBLE);
                changeIpcLayout.setVisibility(View.VISIBLE);
                this.findViewById(R.id.network_name_view).setVisibility(View.GONE);
                this.findViewById(R.id.ip_addr_view).setVisibility(View.GONE);
            } else {
                networkView.setVisibility(View.GONE);
            }
        }

        // The admin branch shows the configurable sections and then hides rows that the device
        // kind or firmware does not support.
        if (isAdmin) {
            timezoneView.setVisibility(View.VISIBLE);
            audioView.setVisibility(View.VISIBLE);
            alarmView.setVisibility(View.VISIBLE);

            if (device.isSupportOssline() && !CloudUtil.getInstance().isApMode()) {
                lineView.setVisibility(View.VISIBLE);
            }

            // The P2P row needs firmware 112 or above and the ChannelConfig debug flag.
            if (firmVer >= 112 && ChannelConfig.debugOn) {
                p2pView.setVisibility(View.VISIBLE);
                visibleSeq++;
            }

            // Whether work mode is supported depends on deviceFlags from the last reply and the
            // serial number. The reply parser repeats this check.
            if(CloudDeviceInfo.isSupportWokeMode(deviceFlags, device.serialnum)){
                workModeView.setVisibility(View.VISIBLE);
            }else{
                workModeView.setVisibility(View.GONE);
            }

            if (device.isLock()) {
                lockSettingLayout.setVisibility(View.VISIBLE);
                openLockPushLayout.setVisibility(View.VISIBLE);
                tamperLayout.setVisibility(View.VISIBLE);
            } else {
                lockSettingLayout.setVisibility(View.GONE);
                openLockPushLayout.setVisibility(View.GONE);
            }
            // Doorbells get the tamper, ring volume and ring song rows only for the three listed
            // module strings.
            if (device.isDoorBell()) {
                String module = device.getModule();
                if (module.equals("VH820 M03") || module.equals("VH820 M05") || module.equals("VH820 M06")) {
                    tamperLayout.setVisibility(View.VISIBLE);
                    dingdongVolumeLayout.setVisibility(View.VISIBLE);
                    dingdongSongLayout.setVisibility(View.VISIBLE);
                }
            }

            if (device.isBatCam()) {
                ledView.setVisibility(View.VISIBLE);
                visibleSeq += 2;
            }

            // The AP suspend row needs firmware 173 or above.
            if (device.getFirmware() >= 173) {
                apSuspendView.setVisibility(View.VISIBLE);
                visibleSeq++;
            } else {
                apSuspendView.setVisibility(View.GONE);
            }

            // Panoramic devices show the LED section with only the green row.
            if(device.isPano()){
                ledView.setVisibility(View.VISIBLE);
                findViewById(R.id.led_red_view).setVisibility(View.GONE);
                visibleSeq++;
            }

            if (device.hasSDCard()) {
                sdcardResetView.setVisibility(View.VISIBLE);
                if (device.isApBox()) {
                    sdcardUmountView.setVisibility(View.VISIBLE);
                }
                visibleSeq++;
            }

            // Pet cameras lose all four alarm rows even inside the alarm section.
            if(device.isPetCam()) {
                alarmPirLayout.setVisibility(View.GONE);
                alarmPeriodLayout.setVisibility(View.GONE);
                alarmDurationLayout.setVisibility(View.GONE);
                alarmSirenLayout.setVisibility(View.GONE);
            }

            resetView.setVisibility(View.VISIBLE);
            visibleSeq++;
        } else {
            timezoneView.setVisibility(View.GONE);
            audioView.setVisibility(View.GONE);
            alarmView.setVisibility(View.GONE);
            lineView.setVisibility(View.GONE);
            p2pView.setVisibility(View.GONE);
            ledView.setVisibility(View.GONE);
            sdcardResetView.setVisibility(View.GONE);
            sdcardUmountView.setVisibility(View.GONE);
            lockSettingLayout.setVisibility(View.GONE);
            openLockPushLayout.setVisibility(View.GONE);
            tamperLayout.setVisibility(View.GONE);

            if (device.getStatus() == CloudDeviceInfo.DEVICE_STATUS_ONLINE) {
                if (device.isLock()) {
                    lockSettingLayout.setVisibility(View.VISIBLE);
                    openLockPushLayout.setVisibility(View.VISIBLE);
                } else {
                    lockSettingLayout.setVisibility(View.GONE);
                    openLockPushLayout.setVisibility(View.GONE);
                }
            }


            if (device.isBatCam() && device.getUsertype() == 1) {
                networkView.setVisibility(View.VISIBLE);
                changeIpcLayout.setVisibility(View.VISIBLE);
                this.findViewById(R.id.network_name_view).setVisibility(View.GONE);
                this.findViewById(R.id.ip_addr_view).setVisibility(View.GONE);
            }

        }
        if(device.isPano()){
            mcuView.setVisibility(View.GONE);
        }

        visibleRowCount = visibleSeq;
        // Divider lines appear only when more than one row is counted. For example, an online
        // battery device with no other rows gives 1, so the line is invisible but still takes
        // space.
        factoryResetLineView.setVisibility(visibleRowCount > 1 ? View.VISIBLE : View.INVISIBLE);
        // Locks hide the divider for users who are neither admin nor in debug mode. The same rule
        // hides the whole lower section a few lines below.
        if (device.isLock() && !ChannelConfig.debugOn && !isAdmin) {
            factoryResetLineView.setVisibility(View.GONE);
        }


        this.findViewById(R.id.battery_line).setVisibility(visibleRowCount > 1 ? 
                View.VISIBLE : View.INVISIBLE);
        // The lower section is removed entirely when no row was counted.
        otherView.setVisibility(visibleRowCount < 1 ? 
                View.GONE : View.VISIBLE);

        if (device.isLock() && !ChannelConfig.debugOn && !isAdmin) {
            otherView.setVisibility(View.GONE);
        }

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The per-device auto time zone preference defaults to true. It sets both the switch and
        // whether the manual row can be clicked.
        boolean zoneAuto = sharedPreferences.getBoolean("zoneAuto_" + deviceId, true);
        manualTimezoneLayout.setClickable(!zoneAuto);
        if (zoneAuto) {
            autoTimezoneSwitch.setToggleOn();
            manualTimezoneText.setTextColor(
                    getResources().getColor(R.color.hint_font_color));
        } else {
            autoTimezoneSwitch.setToggleOff();
            manualTimezoneText.setTextColor(
                    getResources().getColor(R.color.item_tag_font_color));
        }

        // AP boxes hide nearly every camera section. Their own hotspot, uplink and audio views
        // appear only once the box is online and has sent its settings.
        if (device.isApBox()) {
            mcuView.setVisibility(View.GONE);
            serialLayout.setVisibility(View.GONE);
            timezoneView.setVisibility(View.GONE);
            audioView.setVisibility(View.GONE);
            alarmView.setVisibility(View.GONE);
            lineView.setVisibility(View.GONE);
            ledView.setVisibility(View.GONE);
            p2pView.setVisibility(View.GONE);
            batteryInfoView.setVisibility(View.GONE);
            batteryInfoText.setVisibility(View.GONE);
            networkView.setVisibility(View.GONE);
            otherView.setVisibility(View.GONE);
            if (device.getStatus() == CloudDeviceInfo.DEVICE_STATUS_ONLINE && !noSetting) {
                apBoxSelfView.setVisibility(View.VISIBLE);
                apBoxConnectView.setVisibility(View.VISIBLE);
                apBoxAudioView.setVisibility(View.VISIBLE);
            }
        }else if(device.isPano()){
            batteryInfoView.setVisibility(View.GONE);
            batteryInfoText.setVisibility(View.GONE);
        }
        // Locks hide the audio, schedule, battery, duration and siren rows and relabel the motion
        // row with the lock wording.
        if (device.isLock()) {
            audioView.setVisibility(View.GONE);
            alarmPeriodLayout.setVisibility(View.GONE);
            batteryInfoView.setVisibility(View.GONE);
            alarmDurationLayout.setVisibility(View.GONE);
            alarmSirenLayout.setVisibility(View.GONE);
            alarmPirNameText.setText(getString(R.string.lock_alarm_pir_title));
        } else {
            alarmPirNameText.setText(getString(R.string.alarm_pir_title));
        }
    }
    
    /**
     * true shows the bar and disables every editable control while a request is pending. false
     * also cancels the progress timer and removes pending refresh messages, which ends the retry
     * loop, then clears and hides the bar.
     */
    private void showProgress(boolean show) {
        Log.d(TAG, "## onProgress, on: " + show);
        if (show) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            if (progressTimer!= null) {
                progressTimer.cancel();
                progressTimer = null;
            }
            handler.removeMessages(MSG_REFRESH_INFO);
            progressBar.setProgress(0);
            progressBar.setVisibility(View.INVISIBLE);
        }
        autoTimezoneSwitch.setEnabled(!show);
        lineLayout.setClickable(!show);
        alarmPirLayout.setClickable(!show);
        alarmPeriodLayout.setClickable(!show);
        alarmDurationLayout.setClickable(!show);
        irThresholdLayout.setClickable(!show);

        alarmSirenLayout.setClickable(!show);

        audioSwitch.setEnabled(!show);
        tamperSwitch.setEnabled(!show);
        languageLayout.setClickable(!show);
        p2pSwitch.setEnabled(!show);
        apSuspendSwitch.setEnabled(!show);
        workModeSwitch.setEnabled(!show);
        ledRedSwitch.setEnabled(!show);

        ledGreenSwitch.setEnabled(!show);

        panoAllDaySwitch.setEnabled(!show);
        sdcardResetView.setClickable(!show);
        sdcardUmountView.setClickable(!show);
        resetView.setClickable(!show);
        openLockPushSwitch.setEnabled(!show);
        shotPushSwitch.setEnabled(!show);
    }

    /**
     * Builds the label from the zone's offset in force now, daylight saving included, and sends
     * the offset in signed minutes. Example: an offset of -19,800,000 ms gives hour 5 and mins 30,
     * shows "GMT-5:30" and sends -330. Unlike the other setters it does not lock the controls or
     * schedule a refresh.
     */
    @Override
    public void onTimeZoneSelected(TimeZone tz) {
        Calendar calendar = Calendar.getInstance();
        // Measured at the current time, so the same zone can give different offsets in summer and
        // winter.
        int offset = tz.getOffset(calendar.getTimeInMillis());
        int positive = 1;
        if (offset < 0) {
            positive = 0;
            offset = -offset;
        }
        StringBuilder tzDisplay = new StringBuilder();
        tzDisplay.append("GMT");
        if (positive == 0) {
            tzDisplay.append('-');
        } else {
            tzDisplay.append('+');
        }
        int hour = (offset / 3600000);
        tzDisplay.append(hour);
        tzDisplay.append(':');
        // Minutes within the hour come from the absolute offset, so a half-hour zone keeps its 30
        // on both sides of GMT.
        int mins = (offset / 60000) % 60;
        if (mins < 10) {
            tzDisplay.append('0');
        }
        tzDisplay.append(mins);
        ((TextView) findViewById(R.id.config_timezone_manual_value)).setText(tzDisplay);
        CloudUtil.getInstance().setTimeZone(device.getDeviceid(), 
                positive != 0 ? hour * 60 + mins : -(hour * 60 + mins));
    }

    private void bindEvents()
    {
        removeCameraButton.setOnClickListener(this);    
    }
    
    /**
     * Returns without doing anything when the activity has no action bar. Otherwise it replaces
     * the bar title with a centred white TextView sized from the title dimension.
     */
    private void setActionBarTitle(String title){
        
        ActionBar actionBar = getActionBar();
        if (actionBar == null) {
            return;
        }
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setTitle(R.string.cancel);
        // Show Title And Hide Icon
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);

        // Set Custom Title
        TextView titleView = new TextView(this);
        titleView.setText(title);
        titleView.setTextColor(0xffffffff);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimension(R.dimen.title_size));
        ActionBar.LayoutParams layout = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER);
        actionBar.setCustomView(titleView, layout);
        actionBar.setDisplayShowCustomEnabled(true);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        // Returns true for every item, so all menu items count as handled even when they do
        // nothing.
        return true;
    }
    
    /**
     * Closes the topmost overlay first, in this order: nickname editor, manual time zone view,
     * list picker. The screen itself is left only when none of them is visible.
     */
    @Override
    public void onBackPressed() {
        Log.d(TAG, "## onBackPressed");
        if (nicknameView.getVisibility() == View.VISIBLE) {
            nicknameView.setAnimation(
                    AnimationUtils.loadAnimation(this, R.anim.slide_right_out));
            settingView.startAnimation(
                    AnimationUtils.loadAnimation(this, R.anim.slide_left_in));          

            nicknameView.setVisibility(View.GONE);
            
            titleText.setText(getString(R.string.camera_setting));
            // Hides the keyboard that the name field may have opened before the editor slides
            // away.
            InputMethodManager imm = (InputMethodManager) getSystemService(
                    INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(nameEdit.getWindowToken(), 0);
            return;
        } else if (timezoneView2.getVisibility() == View.VISIBLE) {
            timezoneView2.setAnimation(
                    AnimationUtils.loadAnimation(this, R.anim.slide_right_out));
            settingView.startAnimation(
                    AnimationUtils.loadAnimation(this, R.anim.slide_left_in));          

            timezoneView2.setVisibility(View.GONE);
            titleText.setText(getString(R.string.camera_setting));
            return;
        } else if (listLayout.getVisibility() == View.VISIBLE) {
            // Closing the list picker also applies its checked row, so back sends a changed choice
            // just like picking does.
            hideListPicker();         
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.back:
                onBackPressed();
                break;
            case R.id.update_camera_nickname_btn:
                // Both fields are trimmed. An empty name or one longer than 20 characters is
                // refused with a toast. A name equal to the one shown just closes the editor, and
                // only then is the password length rule checked.
                String newName = nameEdit.getText().toString().trim();
                String newPasswd = passwordEdit.getText().toString().trim();

                if (newName.isEmpty()) {
                    VEyesApplication.toastHelper.showToast(R.string.input_camera_nick);
                    return;
                }
                Log.d(TAG, "nick.length:" + newName.length());
                if (newName.length() > 20){
                    VEyesApplication.toastHelper.showToast(
                            R.string.input_camera_nick_length);
                    return;
                }
                if (newName.equals(nameText.getText().toString())) {
                    onBackPressed();
                } else {
                    // an empty password is allowed, otherwise 8..63 characters
                    if ((newPasswd.length() >= 1 && newPasswd.length() < 8) || newPasswd.length() > 63) {
                        VEyesApplication.showToast(R.string.illegal_psd);
                        return;
                    }
                    VEyesApplication.showToast(R.string.please_wait);
                    // Mode 0 renames the device. Mode 1 sets the AP box's own hotspot name and
                    // password. Mode 2 sets the network the box joins. Modes 1 and 2 show a
                    // spinner until the "setapinfo" or "setstationinfo" reply arrives.
                    switch (nickEditMode) {
                        case 0 :
                            nicknameUpdateText.setVisibility(View.VISIBLE);
                            configApLoad.setVisibility(View.GONE);
                            CloudUtil.getInstance().deviceNickSet(deviceId, newName);
                            break;
                        case 1 :
                            nicknameUpdateText.setVisibility(View.GONE);
                            configApLoad.setVisibility(View.VISIBLE);
                            CloudUtil.getInstance().setApInfo(deviceId,
                                    newName, newPasswd);
                            break;
                        // The uplink network may not have the same name as the box's own hotspot.
                        case 2:
                            if (newName.equals(selfNameText.getText())) {
                                VEyesApplication.showToast(R.string.illegal_ssid);
                                return;
                            }
                            nicknameUpdateText.setVisibility(View.GONE);
                            configApLoad.setVisibility(View.VISIBLE);
                            CloudUtil.getInstance().setApStationInfo(deviceId,
                                    newName, newPasswd);
                            break;
                    }
                }
                break;
            case R.id.view_veyes_serial:
                // Seventh tap on the serial row: the count goes from 0 to 6 first, then the dialog
                // with the device id opens and the count restarts.
                if(serialTapCount >= 6){
                    showSettingDialog(1);
                    serialTapCount = 0;
                }else{
                    serialTapCount ++;
                }
               
                break;
            // Seventh tap on the version row opens the same dialog showing the push type and
            // stored push token.
            case R.id.view_veyes_version:
                if(versionTapCount >= 6){
                    showSettingDialog(2);
                    versionTapCount = 0;
                }else{
                    versionTapCount ++;
                }
                break;
            case R.id.btn_remove_camera:
                showRemoveDialog();
                break;
            // Renaming is blocked when the screen was opened with a FromCaller extra, and in AP
            // mode.
            case R.id.view_veyes_name:
                if(!TextUtils.isEmpty(fromCaller)){
                    Log.d(TAG, "from preview to setting, we disable it for devicestatus issue in P2P mode");
                    return;
                }
                
                if (!CloudUtil.getInstance().isApMode()) {
                    nickEditMode = 0;
                    showNickEditor();
                }
                break;

            case R.id.apbox_self_net_view:
                nickEditMode = 1;
                showNickEditor();
                break;
            case R.id.ap_station_region_view:
                showListPicker(LISTPICKER_TYPE_REGION);
                break;
            case R.id.apbox_connect_net_view:
                nickEditMode = 2;
                showNickEditor();
                break;
            case R.id.apbox_set_language:
                showListPicker(LISTPICKER_TYPE_LANGUAGE);
                break;
            case R.id.more_btn:
                showWifiPicker();
                break;
            case R.id.config_set_alarm_duration:
                // When the last reply said whether cloud recording is on, the duration is edited
                // in SetPirCloudActivity with the current index and that flag. Otherwise the plain
                // list picker is used.
                if (cloudEnabledKnown) {
                    skipResumeCheck = true;
                    // + 'Set Alarm Duration'
                    Intent intent = new Intent(SettingActivity.this,
                        SetPirCloudActivity.class);
                    intent.putExtra("device", device);
                    intent.putExtra("pirclipindex", alarmDurationIndex);
                    intent.putExtra("enablecloud", cloudEnabled);
                    startActivity(intent);
                    break;
                }
                showListPicker(LISTPICKER_TYPE_ALARMDURATION);
                break;
            // The schedule editor returns its string through onActivityResult under request code
            // 1000.
            case R.id.config_set_alarm_period:
                // + 'Set Alarm Period'
                skipResumeCheck = true;
                Intent intent = new Intent(SettingActivity.this,
                    SetPirPeriodActivity.class);
                intent.putExtra("pir_period", pirPeriod);
                Log.d(TAG, ">> REQUEST_PIR_PERIOD, mPirPeriodValue: " + pirPeriod);
                this.startActivityForResult(intent, requestPirPeriod);
                break;
            // Newer firmware edits the motion setting in its own screen: firmware 162 and up for
            // devices that are neither lock nor panoramic, or firmware 163 and up for locks. The
            // reply parser uses the same condition, so both must change together.
            case R.id.config_set_alarm_pir:
                if ((device.getFirmware() >= 162 && !device.isLock() && !device.isPano()) || 
                        (device.isLock() && device.getFirmware() >= 163) ) {
                    skipResumeCheck = true;
                    // + 'Set Alarm Pir'
                    Intent intent2 = new Intent(SettingActivity.this,
                        SetPirValueActivity.class);
                    intent2.putExtra("device", device);
                    intent2.putExtra("pirvalue", pirValue);
                    startActivity(intent2);
                } else {
                    showListPicker(LISTPICKER_TYPE_ALARMPIR);
                }
                break;
            case R.id.config_set_alarm_siren:
                showListPicker(LISTPICKER_TYPE_ALARMSIREN);
                break;
            case R.id.config_set_dingdong_ringsong:
                showListPicker(LISTPICKER_TYPE_DINGDONGRING);
                break;
            case R.id.config_set_ir_threshold:
                showListPicker(LISTPICKER_TYPE_IRTHRESHOLD);
                break;
            case R.id.config_set_line:
                showListPicker(LISTPICKER_TYPE_NETLINE);
                break;
            case R.id.config_set_language:
            case R.id.config_set_language_lock:
                showListPicker(LISTPICKER_TYPE_LANGUAGE);
                break;
            case R.id.config_timezone_manual:
                // Ignored while auto time zone is on, even though the row is also made
                // non-clickable then.
                if (autoTimezoneSwitch.isToggleOn()) {
                    return;
                }           
                timezoneView2.setAnimation(
                        AnimationUtils.loadAnimation(this, R.anim.slide_right_in));
                settingView.startAnimation(
                        AnimationUtils.loadAnimation(this, R.anim.slide_left_out));          

                timezoneView2.setVisibility(View.VISIBLE);
                String manualZoneTitle = getString(R.string.timezone_manual_title);
                setActionBarTitle(manualZoneTitle);
                titleText.setText(manualZoneTitle);
                break;
            // Picks the device_type extra for the pairing screen. A battery camera sends 1,
            // changed to 4 for the two listed modules and then to 6 for serials starting with
            // "SL", so the last match wins. Panoramic devices send 3, and other kinds return
            // without opening anything.
            case R.id.ipc_mode_switch:
                Intent intent3 = new Intent(this, BondDeviceActivity.class);
                if(device.isBatCam()) {
                    intent3.putExtra("device_type", 1);
                    String module = device.getModule();
                    if (module.equals("VH870 M01") || module.equals("DR870 M01")) {
                        intent3.putExtra("device_type", 4);
                    }
                    if (device.getSerialnum().startsWith("SL")) {
                        intent3.putExtra("device_type", 6);
                    }
                }else if(device.isPano()){
                    intent3.putExtra("device_type", 3);
                }else{
                    return;
                }

                intent3.putExtra("macaddr", device.getMacaddress());
                startActivity(intent3);
                break;
            case R.id.net_wifi_switch:
                // Keeps the wakeup loop alive while the QR code screen is on top.
                skipResumeCheck = true;
                intent3 = new Intent(this, MakeQrCodeActivity.class);
                // A lock is tested first, so a device that is both a lock and a doorbell gets 7.
                // Kinds not listed get no device_type extra.
                if(device.isLock()) {
                    intent3.putExtra("device_type", 7);
                }else if(device.isDoorBell()){
                    intent3.putExtra("device_type", 2);
                }else if(device.isBatCam()) {
                    intent3.putExtra("device_type", 1);
                }
                intent3.putExtra("change_wifi", device.getDeviceid());
                intent3.putExtra("macaddr", device.getMacaddress());
                startActivity(intent3);
                break;
            case R.id.camera_sdcard_reset:
                showFormatSdDialog();
                break;
            case R.id.camera_sdcard_umount:
                showUmountSdDialog();
                break;
            case R.id.camera_reset_view:
                showFactoryResetDialog();
                break;
            // Hands over the firmware details taken from message 104. Setting fwUpgradePending
            // first stops onDestroy from sending its closing wakeup when finish runs.
            case R.id.btn_firmware_up:
                Intent intent2 = new Intent(this, FWUpgradeActivity.class);
                intent2.putExtra("fw_deviceid", device.getDeviceid());
                intent2.putExtra("fw_userid", userId);
                intent2.putExtra("fw_new_version", newFwVersion);
                intent2.putExtra("fw_current_version", currentFirmwareVersion);
                intent2.putExtra("fw_new_url", newFwUrl);
                intent2.putExtra("fw_new_url2", newFwUrl2);
                intent2.putExtra("fw_new_changelog", newFwChangelog);
                fwUpgradePending = true;
                startActivity(intent2);
                finish();
                break;
            case R.id.cloud_storage_view:
                this.startActivity(new Intent(this, CloudStorageActivity.class).putExtra("CloudDeviceInfo", device));
                break;

            default:
                break; 
        }
    }

    /**
     * Needs Wi-Fi to be enabled, otherwise it shows a toast. It lists the filtered scan results;
     * choosing one puts its SSID in the name field and clears the password, and refresh reads the
     * latest scan results again.
     */
    private void showWifiPicker() {
        final WifiManager wifiManager = (WifiManager) getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        if (!wifiManager.isWifiEnabled()) {
            VEyesApplication.showToast(R.string.err_wifi_not_available);
            return;
        }
        final WifiListDialog wifiDialog = new WifiListDialog(this);

        List<ScanResult> tmpList = getScanResultList(wifiManager);
        wifiDialog.show();
        wifiDialog.setWifiList(tmpList);
        wifiDialog.hideOtherNetwork();

        wifiDialog.setListener(new WifiListDialog.WifiListListener() {

            @Override
            public void onWifiSelected(int networkId, ScanResult scanResult) {
                // Only the SSID is copied. The user still has to enter the password before saving.
                nameEdit.setText(scanResult.SSID);
                wifiDialog.dismiss();
                nameEdit.setSelection(nameEdit.getText().toString().length());
                passwordEdit.setText("");
            }

            @Override
            public void onOtherNetworkClick() {
            }

            @Override
            public void onRefresh2() {
                WifiManager wifiManager =
                        (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                List<ScanResult> tmpList = getScanResultList(wifiManager);
                wifiDialog.setWifiList(tmpList);
            }
        });
    }

    /**
     * Returns a new list that is empty when the platform gives no results. The rows are sorted
     * strongest first and filtered as the inline comment says.
     */
    @NonNull
    private List<ScanResult> getScanResultList(WifiManager wifiManager) {
        List<ScanResult> resultList = wifiManager.getScanResults();

        List<ScanResult> tmpList = new ArrayList<>();

        if (resultList != null) {
            Collections.sort(resultList, new Comparator<ScanResult>() {

                @Override
                public int compare(ScanResult lhs, ScanResult rhs) {
                    // Sorts by signal level, descending. For example, a -40 dBm network comes
                    // before a -70 dBm one.
                    return (rhs.level - lhs.level);
                }
            });

            // keep 2.4G networks only, without duplicates and without the box's own hotspot
            Iterator<ScanResult> iterator = resultList.iterator();
            while (iterator.hasNext()) {
                ScanResult result = iterator.next();
                // Frequencies below 4900 MHz are 2.4 GHz channels. The own hotspot is skipped by
                // comparing with the SSID shown for the box.
                if ((result.frequency < 4900) && !result.SSID.equals("") &&
                        !result.SSID.equals(selfNameText.getText())) {
                    tmpList.add(result);
                    // The new entry is added first and removed again if an earlier entry has the
                    // same SSID. Because the list is sorted strongest first, the copy kept is the
                    // strongest.
                    for (int i = 0; i < tmpList.size()-1; i++) {
                        if (result.SSID.equals(tmpList.get(i).SSID)) {
                            tmpList.remove(tmpList.size() - 1);
                        }
                    }
                }
            }
        }
        return tmpList;
    }

    /**
     * Resets the save button and spinner and clears the password before sliding the editor in.
     * nickEditMode then decides which current name is prefilled and whether the password field and
     * Wi-Fi picker button are shown.
     */
    private void showNickEditor() {
        nicknameUpdateText.setVisibility(View.VISIBLE);
        configApLoad.setVisibility(View.GONE);
        passwordEdit.setText("");
        nicknameView.setAnimation(
                AnimationUtils.loadAnimation(this, R.anim.slide_right_in));
        settingView.startAnimation(
                AnimationUtils.loadAnimation(this, R.anim.slide_left_out));
        nicknameView.setVisibility(View.VISIBLE);
        String changeTitle = getString(R.string.config_camera_nick);
        setActionBarTitle(changeTitle);
        switch (nickEditMode) {
            case 0:
                passwordEdit.setVisibility(View.GONE);
                more_btn.setVisibility(View.GONE);
                titleText.setText(changeTitle);

                nameEdit.setText(nameText.getText().toString());
                nameEdit.setSelection(nameText.getText().toString().length());
                nameEdit.requestFocus();
                break;
            case 1:
                passwordEdit.setVisibility(View.VISIBLE);
                more_btn.setVisibility(View.GONE);
                titleText.setText(getString(R.string.hotsports_info));

                nameEdit.setText(selfNameText.getText().toString());
                nameEdit.setSelection(selfNameText.getText().toString().length());
                nameEdit.requestFocus();
                break;
            case 2:
                passwordEdit.setVisibility(View.VISIBLE);
                more_btn.setVisibility(View.VISIBLE);
                titleText.setText(getString(R.string.ap_connect_hotspot));

                nameEdit.setText(connectNameText.getText().toString());
                nameEdit.setSelection(connectNameText.getText().toString().length());
                nameEdit.requestFocus();
                break;
        }
    }

    /**
     * Type 1 shows the device id and type 2 shows the push type followed by the stored "pushtoken"
     * preference. The dialog has only a cancel button and cannot be closed by touching outside.
     */
    private void showSettingDialog(int type){
        LayoutInflater factory = LayoutInflater.from(this);
        final View view = factory.inflate(R.layout.stcp_setting, null);
        EditText et = (EditText)view.findViewById(R.id.server_url);
        if(type == 1){
            et.setText(device.getDeviceid());
        }else if(type == 2){
            String token = PreferenceManager.getDefaultSharedPreferences(context).getString("pushtoken", "");
            et.setText(VEyesApplication.pushType.toString()
                    + " " + token);
        }
        
        CustomAlertBuilder builder = new CustomAlertBuilder(this, AlertDialog.THEME_HOLO_LIGHT);
        builder.setTitle(R.string.app_name);
        builder.setView(view);
        builder.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        
        AlertDialog dlg = builder.create();
        dlg.setCanceledOnTouchOutside(false);
        dlg.show();
        // Clearing FLAG_ALT_FOCUSABLE_IM lets the soft keyboard appear for the text field inside
        // the dialog.
        dlg.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Log.d(TAG, "##onActivityResult, " + requestCode + ", " + resultCode);
        switch (requestCode) {
            // Request code 1000 comes from the schedule editor. A result equal to the current
            // schedule, ignoring case, is dropped. Otherwise it is sent and a refresh is
            // scheduled.
            case 1000:
                if (resultCode == RESULT_OK && intent != null)
                {
                    Bundle data = intent.getExtras();
                    String pirPeriodValue = data.getString("result");
                    Log.d(TAG, ">> REQUEST_PIR_PERIOD, result: " + pirPeriodValue);
                    if (pirPeriod.equalsIgnoreCase(pirPeriodValue)) {
                        break;
                    }
                    CloudUtil.getInstance().setPirPeriod(device.getDeviceid(), pirPeriodValue);
                    handler.removeMessages(MSG_REFRESH_INFO);
                    handler.sendEmptyMessageDelayed(MSG_REFRESH_INFO, 200);
                }
                break;
        }
    }

    /**
     * OK sends the unbind request with the current user's unionid and nickname and the device's
     * serial number and id. The screen closes right away without waiting for a reply.
     */
    private void showRemoveDialog() {
        removeDialog = new CustomAlertBuilder(this);
        removeDialog.setTitle(R.string.quit_title);
        removeDialog.setMessage(R.string.sure_remove_binding_device);
        removeDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                CloudConfig.LoginUser user = CloudConfig.curUser();
                CloudUtil.getInstance().cancelBondDeviceReq(user.unionid, 
                        user.nickname, device.getSerialnum(), device.getDeviceid());
                finish();
            }
        });
        removeDialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // Dismissing again from the dismiss listener has no further effect; cancel also only
        // dismisses.
        removeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                dialog.dismiss();
            }
        });
        AlertDialog dlg = removeDialog.create();
        dlg.setCanceledOnTouchOutside(true);
        dlg.show();
    }

    /**
     * Every touch counts as activity for the 60 s wakeup timeout and the 33 s online check.
     */
    @Override
    public void onUserInteraction() {
        super.onUserInteraction();

        // remember the last touch, used for the wakeup timeout
        lastInteractTime = System.currentTimeMillis();
        Log.d(TAG, "## onUserInteraction, set sLastInteract >> " + lastInteractTime);
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Starts the online-check grace period and clears the state left from the last visit: skip
        // flag, timeout flag, upgrade flag and battery level.
        resumeTime = System.currentTimeMillis();
        skipResumeCheck = false;
        wakeupTimedOut = false;
        fwUpgradePending = false;
        batteryPercent = -1;
        lastInteractTime = System.currentTimeMillis();
        Log.d(TAG, "## onResume, set sLastInteract >> " + lastInteractTime);
        // Starts the wakeup loop 20 s later unless a chain is still pending, for example one that
        // kept running while a child screen was on top.
        if (!handler.hasMessages(MSG_WAKEUP)) {
            handler.sendEmptyMessageDelayed(MSG_WAKEUP, 20000);
        }
        // Refresh starts immediately unless the device is known to be offline. The refresh loop is
        // what ends the initial progress state.
        if (device.getStatus() != CloudDeviceInfo.DEVICE_STATUS_OFFLINE) {
            handler.removeMessages(MSG_REFRESH_INFO);
            handler.sendEmptyMessage(MSG_REFRESH_INFO);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "## onPause, sLastInteract >> " + lastInteractTime);
        // Stops the keep-alive when the user leaves, except when a child screen was opened with
        // skipResumeCheck set.
        if (!skipResumeCheck) {
            handler.removeMessages(MSG_WAKEUP);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "## onDestroy, device: " + device);
        
        // Cancels the timer and removes the three looping message types, so no tick runs after the
        // activity is gone.
        if (progressTimer != null) {
            progressTimer.cancel();
        }
        EventBus.getDefault().unregister(this);
        handler.removeMessages(MSG_REFRESH_INFO);
        handler.removeMessages(MSG_CHECK_ONLINE);
        handler.removeMessages(MSG_WAKEUP);
        // A final wakeup goes out unless the user went on to the firmware upgrade.
        if (!fwUpgradePending) {
            CloudUtil.getInstance().wakeup(device.getDeviceid(), userId, 
                    TextUtils.isEmpty(fromCaller) ? 0 : 1);
        }
    }

    /**
     * 根据event的类型对事件进行处理
     * @param event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void EventOnCloudSocketEvent(CloudEvent event){
        // Delivered on the main thread. Event type 18 is a nickname change, 6 a relayed device
        // reply, 3 a device list and 20 a device status update. A null event is ignored.
        if (event == null) {
            return;
        }
        int type = event.getType();
        switch (type) {
            case 18: // device nick name changed
                showProgress(false);
                JSONObject jso = event.getJso();
                String deviceidStr = jso.optString("deviceid");

                // Ignores nickname changes for other devices, without closing the editor.
                if(!deviceId.equals(deviceidStr)){
                    return;
                }
                String newDeviceName = jso.optString("nick");
                nameText.setText(newDeviceName);
                VEyesApplication.showToast(R.string.msg_modify_successful);

                // Closes the nickname editor that is open when the rename finishes.
                onBackPressed();
                break;
            case 6: // relayed device message

                jso = event.getJso();
                Log.d(TAG, "RELAY_TYPE >> " + jso);
                int ret = jso.optInt("ret", -1);

                // After finish the method keeps running, but a 509 reply never takes the ret 0
                // branch below.
                if (ret == 509) {
                    // 管理员把当前设备解绑
                    Log.d(TAG, "admin unbond this camera");
                    finish();
                }

                // For ret 0 the "msg" field names the command being answered and picks one of the
                // branches below. Other ret values are ignored.
                if (ret == 0) {//ok
                    String command = jso.optString("msg");
                    if (command.equals("getdevinfo")) {
                        // The first reply marks the device online, runs refreshDeviceInfo again so
                        // the admin sections can appear, and restarts the wakeup loop. Every reply
                        // then turns off the progress state, which also ends the refresh loop.
                        if (noSetting) {
                            noSetting = false;
                            device.status = CloudDeviceInfo.DEVICE_STATUS_ONLINE;
                            refreshDeviceInfo();
                            handler.removeMessages(MSG_WAKEUP);
                            handler.sendMessageDelayed(handler.obtainMessage(MSG_WAKEUP, 1, 0), 100);
                        }
                        showProgress(false);


                        String ssid = jso.optString("ssid");
                        String ip = jso.optString("ip");
                        String macAddress = jso.optString("mac");
                        // The zone defaults to 480 minutes when missing. Most other numeric fields
                        // default to 0.
                        int zone = jso.optInt("zone", 480);
                        int sdsize = jso.optInt("sdsize");
                        int frsize = jso.optInt("frsize");
                        int pir = jso.optInt("pir", 0);
                        int newPir = jso.optInt("newpir", 0);
                        int netLine = jso.optInt("netline", 0);
                        String selfName = jso.optString("ap_ssid");
                        String selfIp = jso.optString("ap_ip");

                        int audioLevel = jso.optInt("audio_level");
                        int rssi = jso.optInt("wifi_signal_level");
                        int workMode = jso.optInt("workmode");
                        // Stored before the work mode check further down, which reads it.
                        deviceFlags = jso.optInt("flags");
                        JSONArray wificlients = jso.optJSONArray("wificlients");

                        // Panoramic devices report a level from 0 to 3 directly. Others report
                        // dBm; for example -60 shows level 2. A dBm of 0 or more leaves the icon
                        // unchanged.
                        if (jso.has("rssi") && !CloudUtil.getInstance().isApMode()) {
                            findViewById(R.id.net_intensity_view).setVisibility(View.VISIBLE);
                            int dbm = jso.optInt("rssi");
                            if (device.isPano()) {
                                if (dbm == 0) {
                                    netIntensityImage.setImageResource(R.drawable.wifi_level0);
                                } else if (dbm == 1) {
                                    netIntensityImage.setImageResource(R.drawable.wifi_level1);
                                } else if (dbm == 2) {
                                    netIntensityImage.setImageResource(R.drawable.wifi_level2);
                                } else if (dbm == 3) {
                                    netIntensityImage.setImageResource(R.drawable.wifi_level3);
                                }
                            } else {
                                if (dbm < -85) {
                                    netIntensityImage.setImageResource(R.drawable.wifi_level0);
                                } else if (dbm >= -85 && dbm < -70) {
                                    netIntensityImage.setImageResource(R.drawable.wifi_level1);
                                } else if (dbm >= -70 && dbm < -55) {
                                    netIntensityImage.setImageResource(R.drawable.wifi_level2);
                                } else if (dbm >= -55 && dbm < 0) {
                                    netIntensityImage.setImageResource(R.drawable.wifi_level3);
                                }
                            }
                        }
                        // Each AP box client's serial number is added to the adapter's list. The
                        // list view is shown and refreshed once the list holds at least one entry.
                        if (wificlients != null) {
                            for (int i =0; i < wificlients.length(); i++) {
                                try {
                                    JSONObject obj = wificlients.getJSONObject(i);
                                    String snStr = obj.optString("sn");
                                    apBoxDeviceSns.add(snStr);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        if (apBoxDeviceSns.size() > 0) {
                            deviceConnectApBoxView.setVisibility(View.VISIBLE);
                            apBoxAdapter.notifyDataSetChanged();
                        }
                        // Negative values are dBm with the same bands as above. Values from 1 to
                        // 100 are split into quarters; for example 60 shows level 2. A value of 0
                        // changes nothing.
                        if (rssi < 0) {
                            if (rssi < -85) {
                                connectIntensityImage.setImageResource(R.drawable.wifi_level0);
                            } else if (rssi >= -85 && rssi < -70) {
                                connectIntensityImage.setImageResource(R.drawable.wifi_level1);
                            } else if (rssi >= -70 && rssi < -55) {
                                connectIntensityImage.setImageResource(R.drawable.wifi_level2);
                            } else if (rssi >= -55 && rssi < 0) {
                                connectIntensityImage.setImageResource(R.drawable.wifi_level3);
                            }
                        } else if (rssi > 0 && rssi <= 25) {
                            connectIntensityImage.setImageResource(R.drawable.wifi_level0);
                        } else if (rssi > 25 && rssi <= 50) {
                            connectIntensityImage.setImageResource(R.drawable.wifi_level1);
                        } else if (rssi > 50 && rssi <= 75) {
                            connectIntensityImage.setImageResource(R.drawable.wifi_level2);
                        } else if (rssi > 75 && rssi <= 100) {
                            connectIntensityImage.setImageResource(R.drawable.wifi_level3);
                        }

                        audioSeekBar.setProgress(audioLevel);

                        currentVolumeText.setText("" + audioLevel);
                        Resources res = context.getResources();
                        // Picks the first position from 1 for which EmailUtil.isLineSet reports
                        // true for the "netline" value. If none matches it stays 0.
                        String[] lineArray = res.getString(R.string.array_oss_line_prompt).split("\\|");
                        for (int i = 1; i < lineArray.length; i++) {
                            if (EmailUtil.isLineSet(netLine, i)) {
                                ossLineIndex = i;
                                break;
                            } else {
                                ossLineIndex = 0;
                            }
                        }
                        lineValueText.setText(lineArray[ossLineIndex]);
                        String[] pirArray = res.getString(R.string.array_pir).split("\\|");
                        // Same firmware test as the motion row click. Here the raw "newpir" value
                        // 1..15 is shown as seconds, while 0 and any other value show the disable
                        // text.
                        if ((device.getFirmware() >= 162 && !device.isLock() && !device.isPano()) || 
                                (device.isLock() && device.getFirmware() >= 163) ) {
                            pirValue = newPir;
                            switch (newPir) {
                                case 0 :
                                    pirValueText.setText(R.string.disable);
                                    break;
                                case 1 :
                                    pirValueText.setText("1s");
                                    break;
                                case 2 :
                                    pirValueText.setText("2s");
                                    break;
                                case 3 :
                                    pirValueText.setText("3s");
                                    break;
                                case 4 :
                                    pirValueText.setText("4s");
                                    break;
                                case 5 :
                                    pirValueText.setText("5s");
                                    break;
                                case 6 :
                                    pirValueText.setText("6s");
                                    break;
                                case 7 :
                                    pirValueText.setText("7s");
                                    break;
                                case 8 :
                                    pirValueText.setText("8s");
                                    break;
                                case 9 :
                                    pirValueText.setText("9s");
                                    break;
                                case 10 :
                                    pirValueText.setText("10s");
                                    break;
                                case 11 :
                                    pirValueText.setText("11s");
                                    break;
                                case 12 :
                                    pirValueText.setText("12s");
                                    break;
                                case 13 :
                                    pirValueText.setText("13s");
                                    break;
                                case 14 :
                                    pirValueText.setText("14s");
                                    break;
                                case 15 :
                                    pirValueText.setText("15s");
                                    break;
                                default :
                                    pirValueText.setText(R.string.disable);
                            }
                        } else {
                            // Old firmware: device values 1 and 3 trade places to become list
                            // positions. For example, device 1 becomes position 3, and 0 and 2
                            // stay the same.
                            switch (pir) {
                                case 1 :
                                    pirIndex = 3;
                                    break;
                                case 3 :
                                    pirIndex = 1;
                                    break;
                                default :
                                    pirIndex = pir;
                                    break;
                            }
                            pirValueText.setText(pirArray[pirIndex]);
                        }

                        // A changed schedule is also saved to the "pir_period" preference. The
                        // label is chosen from the seven comma-separated fields: all fields FFFFFF
                        // means all day, all zero or empty means none, anything else means part.
                        String newPeriod = jso.optString("pirperiod");
                        if (!newPeriod.equalsIgnoreCase(pirPeriod)) {
                            pirPeriod = newPeriod;            
                            SharedPreferences sharedPreferences = 
                                    PreferenceManager.getDefaultSharedPreferences(context);
                            Editor editor = sharedPreferences.edit();
                            editor.putString("pir_period", pirPeriod);
                            editor.commit();
                        }
                        if(newPeriod.equalsIgnoreCase("FFFFFF,FFFFFF,FFFFFF,FFFFFF,FFFFFF,FFFFFF,FFFFFF")){
                            alarmPeriodValueText.setText(R.string.alarm_period_all);
                        }else if(newPeriod.equals("0,0,0,0,0,0,0") || newPeriod.equals("")){
                            alarmPeriodValueText.setText(R.string.alarm_period_none);
                        }else{
                            alarmPeriodValueText.setText(R.string.alarm_period_part);
                        }
                        // Turns the reported value into a list position. For example, 15 becomes
                        // 2. A value not in the table stays raw, and if it is outside 0..4 it
                        // falls back to position 1: a reported 45 shows position 1.
                        int pirClip = jso.optInt("pirclip", alarmDurationValues[1]);
                        for (int i = 0; i < alarmDurationValues.length; i++) {
                            if (pirClip == alarmDurationValues[i]) {
                                pirClip = i;
                                break;
                            }
                        }
                        if (pirClip >= 0 && pirClip < 5) {
                            alarmDurationIndex = pirClip;
                        }else{
                            alarmDurationIndex = 1;
                        }

                        String[] durationArray = res.getString(R.string.array_alarm_duration_prompt).split("\\|");
                        alarmDurationValueText.setText(durationArray[alarmDurationIndex]);
                        // Same lookup for the siren, with fallback position 0. For example, 60
                        // becomes 4 and 90 becomes 0.
                        int pirSiren = jso.optInt("pirsiren", 0);
                        for (int i = 0; i < alarmSirenValues.length; i++) {
                            if (pirSiren == alarmSirenValues[i]) {
                                pirSiren = i;
                                break;
                            }
                        }
                        if (pirSiren >= 0 && pirSiren < 5) {
                            alarmSirenIndex = pirSiren;
                        }else{
                            alarmSirenIndex = 0;
                        }

                        String[] sirenArray = res.getString(R.string.array_alarm_siren_prompt).split("\\|");
                        alarmSirenValueText.setText(sirenArray[alarmSirenIndex]);
                        
                        // Missing tamper, AP suspend and open-push fields all count as 1, so their
                        // switches show on.
                        int tamper = jso.optInt("tamper", 1);
                        if(tamper == 0){
                            tamperSwitch.setToggleOff();
                        }else{
                            tamperSwitch.setToggleOn();
                        }

                        int value = jso.optInt("apnonsuspend", 1);
                        if(value == 0){
                            apSuspendSwitch.setToggleOff();
                        }else{
                            apSuspendSwitch.setToggleOn();
                        }
                        value = jso.optInt("openpush", 1);
                        if(value == 0){
                            openLockPushSwitch.setToggleOff();
                        }else{
                            openLockPushSwitch.setToggleOn();
                        }

                        // enablecloud is three-state. 0 or 1 is stored as known; a missing field
                        // marks it unknown, and the duration row then falls back to the list
                        // picker.
                        int enableCloud = jso.optInt("enablecloud", -1);
                        if (enableCloud == 0) {
                            cloudEnabledKnown = true;
                            cloudEnabled = false;
                        }else if (enableCloud == 1) {
                            cloudEnabledKnown = true;
                            cloudEnabled = true;
                        }else{
                            cloudEnabledKnown = false;
                            cloudEnabled = true;
                        }
                        value = jso.optInt("openpushshot", 1);
                        if(value == 0){
                            shotPushSwitch.setToggleOff();
                        }else{
                            shotPushSwitch.setToggleOn();
                        }

                        // A matched value sets the ring position, for example 16 gives 4. An
                        // unmatched value keeps the previous position.
                        int dingDongRingIndex = jso.optInt("dingdongidx", 0);

                        for (int i = 0; i < dingdongRingValues.length; i++) {
                            if (dingDongRingIndex == dingdongRingValues[i]) {
                                this.dingdongRingIndex = i;
                                break;
                            }
                        }
                        if (this.dingdongRingIndex < 0 || this.dingdongRingIndex > 63) {
                            this.dingdongRingIndex = 0;
                        }
                        String[] weekArray = res.getString(R.string.array_dingdong_ring_prompt).split("\\|");

                        dingdongRingValueText.setText(weekArray[this.dingdongRingIndex]);
                        // Volumes outside 0..15 show as the maximum, 15.
                        value = jso.optInt("dingdongvol", 15);
                        if(value >= 0 && value < 16){
                            ringVolumeSeekBar.setProgress(value);
                        }else{
                            ringVolumeSeekBar.setProgress(15);
                        }

                        // The position is how many of the first three thresholds the value
                        // exceeds. For example, 2 exceeds 0 and 1 but not 2, giving position 2,
                        // and 7 gives 3. A negative value leaves the row unchanged.
                        int irThreshold = jso.optInt("irthrd", 2);
                        if(irThreshold >= 0){
                            int irThresholdIndex = 0;
                            for (int i = 0; i < irThresholdValues.length - 1; i++) {
                                if (irThreshold > irThresholdValues[i]) {
                                    irThresholdIndex++;
                                } else {
                                    break;
                                }
                            }
                            this.irThresholdIndex = irThresholdIndex;
                            String[] irThresholdArray = res.getString(R.string.array_ir_threshold_prompt)
                                .split("\\|");
                            irThresholdValueText.setText(irThresholdArray[this.irThresholdIndex]);
                        }

                        // For firmware 167 and up the search covers positions 4 down to 1, and the
                        // display later moves the result down by 2. For example, "ru" gives 4 then
                        // 2, "cn" gives 3 then 1, and "en" ends at 0. No match leaves 0.
                        String language = jso.optString("language", languageCodes[0]);
                        int LanguageIndex = 0;
                        if (device.getFirmware() >= 150) {
                            if (device.getFirmware() >= 167) {
                                for (int i = languageCodes.length - 1; i > 0; i--) {
                                    if (!language.equalsIgnoreCase(languageCodes[i])) {
                                        continue;
                                    }
                                    LanguageIndex = i;
                                    break;
                                }
                            } else {
                                // For firmware 150..166 the loop only tests position 1, so "cn"
                                // gives 1 and anything else gives 0.
                                for (int i = languageSexesShort.length - 1; i > 0; i--) {
                                    if (!language.equalsIgnoreCase(languageCodes[i])) {
                                        continue;
                                    }
                                    LanguageIndex = i;
                                    break;
                                }
                            }
                        } else {
                            // Firmware below 150 matches language and sex together, searching from
                            // the end. For example, "cn" with "female" gives position 3.
                            String sex = jso.optString("sex", languageSexes[0]);
                            for (int i = languageCodes.length - 1; i > 0; i--) {
                                if (!language.equalsIgnoreCase(languageCodes[i]) ||
                                        !sex.equalsIgnoreCase(languageSexes[i])) {
                                    continue;
                                }
                                LanguageIndex = i;
                                break;
                            }
                        }
                        this.languageIndex = LanguageIndex;
                        String[] languageArray;
                        // The list resource is chosen by the same firmware and AP box rule as
                        // getItems, so the shown text matches the picker rows.
                        if (device.isApBox() || device.getFirmware() >= 150) {
                            if (device.getFirmware() >= 167) {
                                languageArray = res.getString(R.string.array_language_array_apbox2).split("\\|");
                            } else {
                                languageArray = res.getString(R.string.array_language_array_apbox).split("\\|");
                            }
                        } else {
                            languageArray = res.getString(R.string.array_language_array).split("\\|");
                        }
                        // An index past the end of the chosen list shows a short toast instead of
                        // ending the event handling.
                        try {
                            if (device.getFirmware() >= 167) {
                                if (this.languageIndex > 1) {
                                    this.languageIndex -= 2;
                                }
                                languageValueText.setText(languageArray[this.languageIndex]);
                                languageLockValueText.setText(languageArray[this.languageIndex]);
                                apboxLanguageValueText.setText(languageArray[this.languageIndex]);
                            } else {
                                languageValueText.setText(languageArray[this.languageIndex]);
                                languageLockValueText.setText(languageArray[this.languageIndex]);
                                apboxLanguageValueText.setText(languageArray[this.languageIndex]);
                            }
                        } catch (Exception e) {
                            Toast.makeText(this, "get language error.", Toast.LENGTH_SHORT).show();
                        }

                        // Searches positions 4 down to 1 without case. For example, "JP" gives 2;
                        // an unknown region gives 0.
                        String region = jso.optString("region", regionCodes[3]);
                        int regionIndex = 0;
                        for (int i = regionCodes.length - 1; i > 0; i--) {
                            if (region.equalsIgnoreCase(regionCodes[i])) {
                                regionIndex = i;
                                break;
                            }
                        }
                        this.regionIndex = regionIndex;

                        String[] regionNames = res.getString(R.string.array_region).split("\\|");
                        apStationRegionText.setText(regionNames[this.regionIndex]);
                        
                        // A set audio bit turns the audio switch off, while set LED bits turn
                        // their switches on, and a set 0x10 bit turns the all-day switch off. For
                        // example, flags 0x06 leave audio on and both LEDs on.
                        int flags = jso.optInt("flags", 0);
                        if ((flags & AUDIO_FLAGS) != 0) {
                            audioSwitch.setToggleOff();
                        } else {
                            audioSwitch.setToggleOn();
                        }
                        if ((flags & LED_RED_FLAG) != 0) {
                            ledRedSwitch.setToggleOn();
                        } else {
                            ledRedSwitch.setToggleOff();
                        }
                        if ((flags & LED_GREEN_FLAG) != 0) {
                            ledGreenSwitch.setToggleOn();
                        } else {
                            ledGreenSwitch.setToggleOff();
                        }
                        if ((flags & TIMELAPSE_RECORD_FLAG) != 0) {
                            panoAllDaySwitch.setToggleOff();
                        } else {
                            panoAllDaySwitch.setToggleOn();
                        }
                        // Repeats the refreshDeviceInfo check with the new flags. Work mode 0
                        // shows the switch as on, matching the inverted setter.
                        if(CloudDeviceInfo.isSupportWokeMode(deviceFlags, device.serialnum)){
                            workModeView.setVisibility(View.VISIBLE);
                            if(workMode == 0){
                                workModeSwitch.setToggleOn();
                            }else{
                                workModeSwitch.setToggleOff();
                            }
                        }else{
                            workModeView.setVisibility(View.GONE);
                        }
                        if ((jso.optInt("debugflags", 0) & 0x01) != 0) {
                            p2pSwitch.setToggleOn();
                        } else {
                            p2pSwitch.setToggleOff();
                        }
                        
                        ((TextView) this.findViewById(R.id.txt_veyes_net_wifi_value)).setText(ssid);
                        ((TextView) this.findViewById(R.id.txt_veyes_net_ip_value)).setText(ip);

                        // The uplink name and IP also fill the AP box rows, and the hotspot name
                        // shown here is what the Wi-Fi list filter and mode 2 check compare
                        // against.
                        connectNameText.setText(ssid);
                        connectIpText.setText(ip);
                        selfNameText.setText(selfName);
                        selfIpText.setText(selfIp);

                        // The zone is in signed minutes. For example, -330 shows "GMT-5:30" and
                        // 480 shows "GMT+8:00". Negative values use absolute parts, so the minutes
                        // never carry a sign.
                        TextView timeZone = (TextView) this.findViewById(R.id.config_timezone_manual_value);
                        if (timeZone != null) {
                            if (zone < 0) {
                                String timeZoneString = "GMT-"
                                        + String.format("%d", Math.abs(zone / 60)) + ":"
                                        + String.format("%02d", Math.abs(zone % 60));
                                timeZone.setText(timeZoneString);
                            } else {
                                String timeZoneString = "GMT+"
                                        + String.format("%d", zone / 60) + ":"
                                        + String.format("%02d", zone % 60);
                                timeZone.setText(timeZoneString);
                            }
                        }
                        // Reports the card size and free space in the last step of every settings
                        // reply.
                        updateSdCapacity(sdsize, frsize);
                        break;
                    } else if (command.equals("formatsd")) {
                        // A format result updates the capacity rows. If the shared dialog exists,
                        // the time is set to -2 so the OK handler neither sends again nor watches
                        // again, the result is shown in the dialog, and it closes 1.2 s later.
                        int sdSize = jso.optInt("sdsize");
                        int freeSize = jso.optInt("frsize");
                        int result = jso.optInt("result");
                        updateSdCapacity(sdSize, freeSize);
                        int msgId = result == 0 ? R.string.done_format_sd
                                : R.string.formatsd_failed;
                        if (formatDialog != null) {
                            formatSdTime = -2;
                            formatDialog.setMessage(getString(msgId));
                            handler.sendEmptyMessageDelayed(MSG_DISMISS_DIALOG, 1200);
                        } else {
                            VEyesApplication.showToast(msgId);
                        }
                        break;
                    } else if (command.equals("unmountsd")) {
                        // Same handling for unmount. On success refreshDeviceInfo also runs again.
                        int sdSize = jso.optInt("sdsize");
                        int freeSize = jso.optInt("frsize");
                        int result = jso.optInt("result");
                        updateSdCapacity(sdSize, freeSize);
                        int msgId = result == 0 ? R.string.done_umount_sd
                                : R.string.umountsd_failed;
                        if (result == 0) {
                            refreshDeviceInfo();
                        }
                        if (formatDialog != null) {
                            umountSdTime = -2;
                            formatDialog.setMessage(getString(msgId));
                            handler.sendEmptyMessageDelayed(MSG_DISMISS_DIALOG, 1200);
                        } else {
                            VEyesApplication.showToast(msgId);
                        }
                        break;
                    } else if (command.equals("factoryreset")) {
                        // On success the device is marked offline and a status event for it is
                        // posted. This screen receives that event in case 20, and the online check
                        // that follows closes it.
                        int result = jso.optInt("result");
                        if (result == 0) {
                            device.status = CloudDeviceInfo.DEVICE_STATUS_OFFLINE;
                            ArrayList<CloudDeviceInfo> tmpList = 
                                    new ArrayList<CloudDeviceInfo>();
                            tmpList.add(device);
                            CloudEvent tmpEvent = new CloudEvent(20);
                            tmpEvent.setDeviceList(tmpList);
                            EventBus.getDefault().post(tmpEvent);
                        }
                    } else if (command.equals("getbattery")) {
                        // Replies for another device are ignored. When "percent" is missing, the
                        // 0..8 level is scaled; for example level 6 gives 75%.
                        String sn = jso.optString("peer");
                        if (!sn.equals(device.deviceid)) {
                            break;
                        }
                        int volt = jso.optInt("battery", 5000);
                        int level = jso.optInt("level", -1);
                        int percentage = jso.optInt("percent", -1);
                        int state = jso.optInt("state", 0);
                        if(percentage == -1 && level != -1){
                            percentage = level*100/8;
                        }
                        batteryPercent = percentage;
                        // State 1 shows the charging text, except for the two listed doorbell
                        // modules, which show the DC-in text. Panoramic devices get no battery
                        // text.
                        if (device.isBatCam()) {
                            if (state == 1) {
                                batteryInfoText.setText(R.string.battery_charging);
                                batteryInfoLockText.setText(R.string.battery_charging);
                            } else {
                                    batteryInfoText.setText(percentage + "%");
                                    batteryInfoLockText.setText(percentage + "%");
                            }
                        } else if(!device.isPano()){
                            if (state == 1) {
                                if (device.getModule().equals("VH820 M02") || device.getModule().equals(
                                        "VH820 M03")) {
                                    batteryInfoText.setText(R.string.power_dcin);
                                    batteryInfoLockText.setText(R.string.power_dcin);
                                }else{
                                    batteryInfoText.setText(R.string.battery_charging);
                                    batteryInfoLockText.setText(R.string.battery_charging);
                                }
                            } else {
                                batteryInfoText.setText(percentage + "%");
                                batteryInfoLockText.setText(percentage + "%");
                            }
                        }
                    } else if (command.equals("setdebugflags")) {
                        String sn = jso.optString("peer");
                        if (!sn.equals(device.deviceid)) {
                            break;
                        }
                        // A reply that asks for a reboot marks the device offline through the same
                        // status event path as a factory reset.
                        int debugflags = jso.optInt("reboot", -1);
                        if (debugflags == 1) {
                            device.status = CloudDeviceInfo.DEVICE_STATUS_OFFLINE;
                            ArrayList<CloudDeviceInfo> tmpList = 
                                    new ArrayList<CloudDeviceInfo>();
                            tmpList.add(device);
                            CloudEvent tmpEvent = new CloudEvent(20);
                            tmpEvent.setDeviceList(tmpList);
                            EventBus.getDefault().post(tmpEvent);
                        }
                    } else if (command.equals("setapinfo")) {
                        // A negative result leaves the editor open with its spinner. Otherwise the
                        // saved name is taken from the still-filled editor before onBackPressed
                        // closes it.
                        if (jso.optInt("result") < 0) {
                            break;
                        }
                        selfNameText.setText(nameEdit.getText().toString().trim());
                        VEyesApplication.showToast(R.string.msg_modify_successful);
                        nicknameUpdateText.setVisibility(View.VISIBLE);
                        configApLoad.setVisibility(View.GONE);
                        onBackPressed();
                    } else if (command.equals("setstationinfo")) {
                        if (jso.optInt("result") < 0) {
                            break;
                        }
                        connectNameText.setText(nameEdit.getText().toString().trim());
                        VEyesApplication.showToast(R.string.msg_modify_successful);
                        nicknameUpdateText.setVisibility(View.VISIBLE);
                        configApLoad.setVisibility(View.GONE);
                        onBackPressed();
                    }else if (command.equals("setwifi")) {
                        // On success stacked screens are closed and a refresh runs in 600 ms, or
                        // the screen closes if the device is already offline. A non-zero result
                        // shows the failure toast, apart from the two listed push commands.
                        int value = jso.optInt("result");
                        if(value == 0){
                            VEyesApplication.showToast(R.string.cloud_setwifi_ok);
                            if(activityStack.size() > 0) {
                                for(Activity ac : activityStack) {
                                    ac.finish();
                                }
                                activityStack.clear();
                            }
                            if(device.getStatus() != CloudDeviceInfo.DEVICE_STATUS_OFFLINE){
                                handler.removeMessages(MSG_REFRESH_INFO);
                                handler.sendEmptyMessageDelayed(MSG_REFRESH_INFO, 600);
                            }else{
                                finish();
                            }
                        }else if(!command.equals("su-openpush") && !command.equals("su-openpushshot")){
                            VEyesApplication.showToast(R.string.cloud_processing_fail);
                        }
                    }

                } 
                break;
            // Takes the fresh device object but keeps the status known here. If the device is
            // missing from the list, or marked offline, an online check runs in 100 ms.
            case 3: // device list
                int status = CloudDeviceInfo.DEVICE_STATUS_OFFLINE;
                for (CloudDeviceInfo dvc : event.getDeviceList()) {
                    if (device.deviceid.equals(dvc.deviceid)) {
                        status = device.status;
                        device = dvc;
                        device.status = status;
                        Log.d(TAG, "## GETDEVICELIST, update device:" + dvc);
                    }
                }
                if (status == CloudDeviceInfo.DEVICE_STATUS_OFFLINE) {
                    handler.removeMessages(MSG_CHECK_ONLINE);
                    handler.sendEmptyMessageDelayed(MSG_CHECK_ONLINE, 100);    
                }
                break;
            // Only the status is copied. Each matching entry schedules an online check 100 ms
            // later, and checkDeviceOnline then closes the screen or refreshes it.
            case 20: // device status
                for (CloudDeviceInfo dvc : event.getDeviceList()) {
                    if (device.deviceid.equals(dvc.deviceid)) {
                        device.status = dvc.status;
                        Log.d(TAG, "## GETDEVICESTATUS, update device:" + dvc);
                        handler.removeMessages(MSG_CHECK_ONLINE);
                        handler.sendEmptyMessageDelayed(MSG_CHECK_ONLINE, 100);
                    }
                }
                break; 
            default:
                break;
        }
        
    } 

    /**
     * Sizes are in MB. Below 1000 they show as MB, and above 1000 they are divided by 1000 and
     * shown as GB with two decimals; for example 15500 shows "15.50GB". Exactly 1000 or a negative
     * size leaves the text unchanged.
     */
    private void updateSdCapacity(int sdSize, int freeSize) {
        DecimalFormat df = new DecimalFormat("0.00");
        if (sdSize >= 0 && sdSize < 1000) {
            ((TextView)this.findViewById(R.id.device_sdcard_total_capacity))
                .setText(sdSize + "MB");
        } else if (sdSize > 1000) {
            float kb = sdSize / 1000f;
            ((TextView)this.findViewById(R.id.device_sdcard_total_capacity))
                .setText(df.format(kb) + "GB");
        }
        if (freeSize >= 0 && freeSize < 1000) {
            ((TextView)this.findViewById(R.id.device_sdcard_remain_capacity)).
                setText(freeSize + "MB");
        } else if (freeSize > 1000) {
            float kb = freeSize / 1000f;
            ((TextView)this.findViewById(R.id.device_sdcard_remain_capacity))
                .setText(df.format(kb) + "GB");
        }
    }

    // list picker types
    private static final int LISTPICKER_TYPE_ALARMPIR = 0;
    /**
     * These values are stored in the picker's type field and read back by getItems, showListPicker
     * and hideListPicker.
     */
    private static final int LISTPICKER_TYPE_ALARMDURATION = 1;
    private static final int LISTPICKER_TYPE_IRTHRESHOLD = 2;
    private static final int LISTPICKER_TYPE_LANGUAGE = 3;
    private static final int LISTPICKER_TYPE_ALARMSIREN = 4;
    private static final int LISTPICKER_TYPE_REGION = 5;
    private static final int LISTPICKER_TYPE_DINGDONGRING = 6;
    private static final int LISTPICKER_TYPE_NETLINE = 7;//network line
    
    /**
     * Picking a row closes the picker, and hideListPicker sends the choice.
     */
    @Override
    public void onItemSelected(int type, int positon) {
        Log.d(TAG, "## onListItemSelected, type: " + type + ", index: " + positon);
        hideListPicker();
    }

    /**
     * Splits a '|' separated string resource into the rows. Unknown types fall back to the motion
     * list. The language list follows the same firmware rule as the reply parser.
     */
    @Override
    public String[] getItems(int type) {
        int itemsResID;
        switch (type) {
            case LISTPICKER_TYPE_ALARMPIR:
                itemsResID = R.string.array_pir;
                break;
            case LISTPICKER_TYPE_ALARMDURATION:
                itemsResID = R.string.array_alarm_duration;
                break;
            case LISTPICKER_TYPE_ALARMSIREN:
                itemsResID = R.string.array_alarm_siren;
                break;
            case LISTPICKER_TYPE_IRTHRESHOLD:
                itemsResID = R.string.array_ir_threshold;
                break;
            case LISTPICKER_TYPE_LANGUAGE:
                itemsResID = R.string.array_language_array;
                if (device.isApBox() || device.getFirmware() >= 150) {
                    itemsResID = device.getFirmware() >= 167
                            ? R.string.array_language_array_apbox2
                            : R.string.array_language_array_apbox;
                }
                break;
            case LISTPICKER_TYPE_REGION:
                itemsResID = R.string.array_region;
                break;
            case LISTPICKER_TYPE_DINGDONGRING:
                itemsResID = R.string.array_dingdong_ring_prompt;
                break;
            case LISTPICKER_TYPE_NETLINE:
                itemsResID = R.string.array_oss_line_prompt;
                break;
            default:
                itemsResID = R.string.array_pir;
                break;
        }
        return this.getResources().getString(itemsResID).split("\\|");
    }
    
    /**
     * Sets the picker type, slides it in, sets the title and preselects the stored position for
     * that type. Only the motion list shows the level description text, and not on panoramic
     * devices.
     */
    private void showListPicker(int type) {
        pirLevelText.setVisibility(View.GONE);
        listPicker.setType(type);
        listLayout.setAnimation(
                AnimationUtils.loadAnimation(this, R.anim.slide_right_in));
        settingView.startAnimation(
                AnimationUtils.loadAnimation(this, R.anim.slide_left_out));          

        listLayout.setVisibility(View.VISIBLE);

        if(type == LISTPICKER_TYPE_ALARMPIR){
            if (device.isLock()) {
                String pirTitle = getString(R.string.lock_alarm_pir_title);
                setActionBarTitle(pirTitle);
                titleText.setText(pirTitle);
            } else {
                String pirTitle = getString(R.string.alarm_pir_title);
                setActionBarTitle(pirTitle);
                titleText.setText(pirTitle);
            }
            listPicker.setSelection(pirIndex);
            String pirLevel = "";
            switch (pirIndex) {
             case 0:
                 pirLevel = getString(R.string.pir_disable);
                 break;
             case 1:
                 pirLevel = getString(R.string.level_low);
                 break;
             case 2:
                 pirLevel = getString(R.string.level_mid);
                 break;
             case 3:
                 pirLevel = getString(R.string.level_high);
                 break;    
            }
            pirLevelText.setText(pirLevel);
            
            if(device.isPano()){
                pirLevelText.setVisibility(View.GONE);
            }else{
                pirLevelText.setVisibility(View.VISIBLE);
            }
        }else if(type == LISTPICKER_TYPE_ALARMDURATION){
            String changeTitle = getString(R.string.alarm_duration_title);
            setActionBarTitle(changeTitle);
            
            titleText.setText(changeTitle);
        
            listPicker.setSelection(alarmDurationIndex);

        }else if(type == LISTPICKER_TYPE_ALARMSIREN){
            String changeTitle = getString(R.string.alarm_siren_title);
            setActionBarTitle(changeTitle);
            
            titleText.setText(changeTitle);
        
            listPicker.setSelection(alarmSirenIndex);

        }else if(type == LISTPICKER_TYPE_IRTHRESHOLD) {
            String changeTitle = getString(R.string.ir_threshold_title);
            setActionBarTitle(changeTitle);

            titleText.setText(changeTitle);

            listPicker.setSelection(irThresholdIndex);

        }else if(type == LISTPICKER_TYPE_LANGUAGE) {
            String changeTitle = getString(R.string.config_language_item);
            setActionBarTitle(changeTitle);

            titleText.setText(changeTitle);

            listPicker.setSelection(languageIndex);
        } else if(type == LISTPICKER_TYPE_REGION) {
            String changeTitle = getString(R.string.ap_station_region);
            setActionBarTitle(changeTitle);

            titleText.setText(changeTitle);

            listPicker.setSelection(regionIndex);
        } else if(type == LISTPICKER_TYPE_DINGDONGRING) {
            String changeTitle = getString(R.string.doorbell_dingdong_ring);
            setActionBarTitle(changeTitle);

            titleText.setText(changeTitle);

            listPicker.setSelection(dingdongRingIndex);
        } else if(type == LISTPICKER_TYPE_NETLINE) {
            String changeTitle = getString(R.string.setting_oss_line);
            setActionBarTitle(changeTitle);

            titleText.setText(changeTitle);

            listPicker.setSelection(ossLineIndex);
        }
    }
    
    /**
     * Reads the checked position and sends a setter only when it differs from the stored position
     * and is inside the value table. A refresh follows unless the type is unknown or the motion
     * choice is unchanged. For example, duration position 3 sends 20.
     */
    private void hideListPicker() {
        listLayout.setAnimation(
                AnimationUtils.loadAnimation(this, R.anim.slide_right_out));
        settingView.startAnimation(
                AnimationUtils.loadAnimation(this, R.anim.slide_left_in));          

        listLayout.setVisibility(View.GONE);
        titleText.setText(getString(R.string.camera_setting));
        int newIndex = listPicker.getCheckedPosition();
        switch (listPicker.type) {
            case LISTPICKER_TYPE_ALARMPIR :
                Log.d(TAG, "## onListSelectionFinished, Pir_Sensitivity, val: " +
                        pirIndex + " >> " + newIndex);
                // An unchanged motion choice returns before the refresh, so no progress state
                // starts.
                if (pirIndex == newIndex) {
                    return;
                }
                // list index 1 and 3 are swapped against the device value
                switch (newIndex) {
                    case 0 :
                        newIndex = 0;
                        break;
                    case 1 :
                        newIndex = 3;
                        break;
                    case 2 :
                        newIndex = 2;
                        break;
                    case 3 :
                        newIndex = 1;
                        break;
                }
                CloudUtil.getInstance().setAlarmPir(device.getDeviceid(), newIndex);
                break;
            case LISTPICKER_TYPE_ALARMDURATION :
                Log.d(TAG, "## onListSelectionFinished, Alarm_Duration, val: " +
                        alarmDurationIndex + " >> " + newIndex);
                // The duration and siren positions are mapped through their value tables before
                // sending.
                if (alarmDurationIndex != newIndex && newIndex >= 0 &&
                        newIndex < alarmDurationValues.length) {
                    int duration = alarmDurationValues[newIndex];
                    CloudUtil.getInstance().setAlarmDuration(device.getDeviceid(), duration);        
                }
                break;
            case LISTPICKER_TYPE_ALARMSIREN :
                Log.d(TAG, "## onListSelectionFinished, Alarm_Siren, val: " +
                        alarmSirenIndex + " >> " + newIndex);
                if (alarmSirenIndex != newIndex && newIndex >= 0 &&
                        newIndex < alarmSirenValues.length) {
                    int siren = alarmSirenValues[newIndex];
                    CloudUtil.getInstance().setAlarmSiren(device.getDeviceid(), siren);
                }
                break;
            case LISTPICKER_TYPE_IRTHRESHOLD :
                Log.d(TAG, "## onListSelectionFinished, IR_Threshold, val: " +
                        irThresholdIndex + " >> " + newIndex);
                if (irThresholdIndex != newIndex) {
                    CloudUtil.getInstance().setIRThreshold(device.getDeviceid(), 
                            irThresholdValues[newIndex], false);
                }
                break;
            case LISTPICKER_TYPE_LANGUAGE :
                Log.d(TAG, "## onListSelectionFinished, Language, val: " +
                        languageIndex + " >> " + newIndex);
                try {
                    // Firmware 167 and up sends languageCodes[position + 2] with "female", so
                    // position 0 sends "en" and 2 sends "ru". Firmware 150..166 sends position 0
                    // or 1 with the short sex table. Older firmware uses the paired tables.
                    if (device.getFirmware() >= 150) {
                        if (device.getFirmware() >= 167) {
                            if (languageIndex != newIndex && newIndex >= 0 &&
                                    newIndex + 2 < languageCodes.length) {
                                CloudUtil.getInstance().setLanguage(device.getDeviceid(),
                                        languageCodes[newIndex + 2], "female");
                            }
                        } else if (languageIndex != newIndex && newIndex >= 0 &&
                                newIndex < languageSexesShort.length) {
                            CloudUtil.getInstance().setLanguage(device.getDeviceid(), 
                                    languageCodes[newIndex], languageSexesShort[newIndex]);
                        }
                    } else if (languageIndex != newIndex && newIndex >= 0 && 
                            newIndex < languageCodes.length) {
                        CloudUtil.getInstance().setLanguage(device.getDeviceid(),
                                languageCodes[newIndex], languageSexes[newIndex]);
                    }
                } catch (Exception e) {
                    Toast.makeText(this, "set language error.", Toast.LENGTH_SHORT).show();
                }
                break;
            case LISTPICKER_TYPE_REGION :
                Log.d(TAG, "## onListSelectionFinished, Region, val: " +
                        regionIndex + " >> " + newIndex);
                // Sends the region code for the chosen position, for example position 2 sends
                // "JP".
                if (regionIndex == newIndex || newIndex < 0 || newIndex >= regionCodes.length) {
                    break;
                }
                CloudUtil.getInstance().setRegion(device.getDeviceid(), regionCodes[newIndex]);
                break;
            case LISTPICKER_TYPE_DINGDONGRING :
                Log.d(TAG, "## onListSelectionFinished, DingDongRing, val: " +
                        dingdongRingIndex + " >> " + newIndex);
                if (dingdongRingIndex == newIndex || newIndex < 0 ||
                        newIndex >= dingdongRingValues.length) {
                    break;
                }
                CloudUtil.getInstance().setDingDongRing(device.getDeviceid(), 
                        dingdongRingValues[newIndex]);
                break;
            case LISTPICKER_TYPE_NETLINE :
                // For example, position 3 sends line value 4.
                if (ossLineIndex != newIndex && newIndex >= 0 &&
                        newIndex < ossLineValues.length) {
                    CloudUtil.getInstance().setOSSLine(device.getDeviceid(), 
                            ossLineValues[newIndex]);
                }
                break;
            // An unknown type returns before the refresh.
            default :
                return;
        }
        // A refresh 200 ms later brings the stored positions back in line with what the device
        // reports.
        handler.removeMessages(MSG_REFRESH_INFO);
        handler.sendEmptyMessageDelayed(MSG_REFRESH_INFO, 200);
    }

    /**
     * OK sends at most one format every 5 s, counted from the last dismissal. For example, OK
     * pressed 2 s after a dismissal waits 3 s and sends only if the dialog is still showing. The
     * dialog is kept in the formatDialog field, which the result handler and MSG_DISMISS_DIALOG
     * use.
     */
    private void showFormatSdDialog() {
        formatDialog = new CustomAlertBuilder(this);
        formatDialog.setTitle(R.string.storage_card_reset);
        formatDialog.setMessage(R.string.alert_format_sd);
        formatDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (formatSdTime >= 0) {
                    long span = System.currentTimeMillis() - formatSdTime;
                    // -1 marks a request as sent, so a second OK in the same dialog does not send
                    // again.
                    formatSdTime = -1;
                    if (span >= 5000) {
                        CloudUtil.getInstance().formatSD(device.getDeviceid());
                    } else {
                        long delay = 5000 - span;
                        Log.w(TAG, "formatsd too fast, delay " + delay);
                        handler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                if (formatDialog.getDialog() != null &&
                                        formatDialog.getDialog().isShowing()) {
                                    CloudUtil.getInstance().formatSD(device.getDeviceid());
                                }
                            }
                        }, delay);
                    }
                    formatDialog.setMessage(getString(R.string.do_format_sd));
                }
                // watchDialog receives the handler and dialog until the result sets -2.
                if (formatSdTime >= -1) {
                    EmailUtil.watchDialog(handler, formatDialog.getDialog());
                }
            }
        });
        formatDialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        // The dismissal time starts the next 5 s gap and cancels any pending auto-dismiss.
        formatDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                handler.removeMessages(MSG_DISMISS_DIALOG);
                formatSdTime = System.currentTimeMillis();
            }
        });
        AlertDialog dlg = formatDialog.create();
        dlg.setCanceledOnTouchOutside(true);
        dlg.show();
    }

    /**
     * Same rate-limited flow as formatting, using umountSdTime and the unmount command and
     * messages. It also replaces the shared formatDialog field.
     */
    private void showUmountSdDialog() {
        formatDialog = new CustomAlertBuilder(this);
        formatDialog.setTitle(R.string.storage_card_unmount);
        formatDialog.setMessage(R.string.alert_umount_sd);
        formatDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (umountSdTime >= 0) {
                    long span = System.currentTimeMillis() - umountSdTime;
                    umountSdTime = -1;
                    if (span >= 5000) {
                        CloudUtil.getInstance().umountSD(device.getDeviceid());
                    } else {
                        long delay = 5000 - span;
                        Log.w(TAG, "formatsd too fast, delay " + delay);
                        handler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                if (formatDialog.getDialog() != null &&
                                        formatDialog.getDialog().isShowing()) {
                                    CloudUtil.getInstance().umountSD(device.getDeviceid());
                                }
                            }
                        }, delay);
                    }
                    formatDialog.setMessage(getString(R.string.do_umount_sd));
                }
                if (umountSdTime >= -1) {
                    EmailUtil.watchDialog(handler, formatDialog.getDialog());
                }
            }
        });
        formatDialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        formatDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                handler.removeMessages(MSG_DISMISS_DIALOG);
                umountSdTime = System.currentTimeMillis();
            }
        });
        AlertDialog dlg = formatDialog.create();
        dlg.setCanceledOnTouchOutside(true);
        dlg.show();
    }

    /**
     * Locks get their own warning text. OK sends the reset, and its result comes back as a
     * "factoryreset" reply.
     */
    private void showFactoryResetDialog() {
        CustomAlertBuilder resetDeviceDialog = new CustomAlertBuilder(this);
        resetDeviceDialog.setTitle(R.string.mine_reset);
        if (device.isLock()) {
            resetDeviceDialog.setMessage(R.string.alert_factory_reset_lock);
        } else {
            resetDeviceDialog.setMessage(R.string.alert_factory_reset);
        }
        resetDeviceDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                CloudUtil.getInstance().factoryReset(device.getDeviceid());
            }
        });
        resetDeviceDialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog dlg = resetDeviceDialog.create();
        dlg.setCanceledOnTouchOutside(true);
        dlg.show();
    }

    /**
     * Packs the result into message 104 for the main-thread handler, which shows the toast or the
     * upgrade button there.
     */
    @Override
    public void onCheckResult(boolean res, JSONObject obj) {
        Message msg = new Message();
        msg.what = 104;
        if (res) {
            msg.arg1 = 1;
            msg.obj = obj;
        } else {
            msg.arg1 = 0;
        }
        handler.sendMessage(msg);
    }

    /**
     * Level description under the motion list. showListPicker fills it from pirIndex.
     */
    private TextView pirLevelText;
    private TextView nicknameUpdateText;

    /**
     * The format and unmount dialogs share formatDialog, so the most recently opened one gets
     * result text and auto-dismiss.
     */
    private CustomAlertBuilder removeDialog, formatDialog;

    /**
     * Not null only while a refresh wait is running. showProgress(false) cancels it and sets it
     * back to null.
     */
    private CountDownTimer progressTimer;
    /**
     * The AP box name and IP rows. selfNameText is also what the Wi-Fi list filter and mode 2
     * compare against.
     */
    private TextView connectNameText, connectIpText, selfNameText, selfIpText, apboxLanguageValueText;

    private ImageView netIntensityImage, connectIntensityImage;

    private ListView apBoxList;
    private ApBoxUsingAdapter apBoxAdapter;
    /**
     * Serial numbers of devices using the AP box, filled from "wificlients" and shown by
     * apBoxAdapter.
     */
    private List<String> apBoxDeviceSns = new ArrayList<String>();

    /**
     * Spinner shown in place of the save button while a hotspot or uplink change waits for its
     * reply.
     */
    private ImageView configApLoad;
    
    /**
     * Details of the newer firmware from message 104, passed on to the upgrade screen.
     */
    private int newFwVersion;
    private Button firmwareCheckButton, firmwareUpButton;
    /**
     * currentFirmwareVersion is the dotted string built in refreshDeviceInfo and sent as the
     * current version.
     */
    private String newFwChangelog, newFwUrl, newFwUrl2, currentFirmwareVersion;

    /**
     * Bits of the "flags" reply field read by the switch updates.
     */
    private static final int AUDIO_FLAGS = 0x01;
    private static final int LED_RED_FLAG = 0x02;
    private static final int LED_GREEN_FLAG = 0x04;
    private static final int TIMELAPSE_RECORD_FLAG = 0x10;

    /**
     * Keeps the row's name view in the row's tag, so recycled rows skip findViewById.
     */
    class ApBoxItemHolder {
        private TextView nameText;

        public ApBoxItemHolder(View view) {
            nameText = (TextView) view.findViewById(R.id.name);
        }
    }


    /**
     * Lists apBoxDeviceSns one serial number per row. Positions double as item ids.
     */
    private class ApBoxUsingAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return apBoxDeviceSns.size();
        }

        @Override
        public Object getItem(int position) {
            return apBoxDeviceSns.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ApBoxItemHolder holder;
            // A new row is inflated only when there is no view to reuse; otherwise the holder
            // stored in the tag is reused.
            if (convertView == null) {
                convertView = LayoutInflater.from(SettingActivity.this).inflate(R.layout.apbox_using_item, null);
                holder = new ApBoxItemHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ApBoxItemHolder) convertView.getTag();
            }
            holder.nameText.setText(apBoxDeviceSns.get(position));
            return convertView;
        }
    }

    /**
     * 0 edits the device nickname, 1 the AP box hotspot and 2 its uplink network. onClick sets it
     * before showNickEditor and save reads it.
     */
    private int nickEditMode = 0;
    /**
     * Shown only when the device's payEnabled flag is set.
     */
    private View cloudServiceView;

    private RelativeLayout cloudServiceLayout;

    /**
     * Set in initViews and compared with the "deviceid" of nickname events.
     */
    private String deviceId;
    /**
     * Lock-only settings section, shown for online locks in both the admin and non-admin branches.
     */
    private LinearLayout lockSettingLayout;
    private RelativeLayout touchIdLayout;
    /**
     * MCU version row, hidden for panoramic devices and AP boxes.
     */
    private View mcuView;
    private RelativeLayout apStationRegionLayout;
    private TextView apStationRegionText;

}
