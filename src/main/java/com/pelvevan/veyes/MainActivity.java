/*
 * Hosts the app's main screen: four tab fragments under a bottom navigation bar, plus the routing
 * of incoming intents from notifications, pushes and links. onCreate prepares the crash reporters,
 * EventBus, the tabs, storage folders, push registration and the CloudUtil connection, in that
 * order. Each onResume runs handleIntent on the current intent, which either opens a viewer
 * activity, posts an EventBus event or sends a share request, and then rewrites the intent's
 * action or data so a later resume does not handle it again. Push vendor tokens arrive through
 * several callbacks and are saved into the default SharedPreferences under "pushtoken" with a
 * one-letter prefix. Cloud socket events of type 14 come back on the main thread and are shown as
 * dialogs or toasts.
 */
package com.pelvevan.veyes;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.coloros.mcssdk.callback.PushAdapter;
import com.coloros.mcssdk.callback.PushCallback;
import com.coloros.mcssdk.mode.SubscribeResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.iid.FirebaseInstanceId;
import com.huawei.android.hms.agent.HMSAgent;
import com.tencent.bugly.crashreport.CrashReport;
import com.privaria.AppPrefs;
import com.privaria.BaseActivity;
import com.privaria.CrashHandler;
import com.privaria.SplashActivity;
import com.privaria.VEyesApplication;
import com.privaria.camera.DoorRingActivity;
import com.privaria.camera.PreviewActivity;
import com.privaria.cloud.CloudConfig;
import com.privaria.cloud.CloudDeviceInfo;
import com.privaria.cloud.CloudEvent;
import com.privaria.cloud.CloudMsgInfo;
import com.privaria.cloud.CloudShareInfo;
import com.privaria.cloud.CloudUtil;
import com.privaria.cloud.ICloudStorageCallback;
import com.privaria.cloud.STCPServerConn;
import com.privaria.fragment.BaseFragment;
import com.privaria.fragment.TabAlbumFragment;
import com.privaria.fragment.TabCameraFragment;
import com.privaria.fragment.TabMessageFragment;
import com.privaria.fragment.TabMineFragment;
import com.privaria.gallery.PhotoActivity;
import com.privaria.gallery.VideoActivity;
import com.privaria.utils.ChannelConfig;
import com.privaria.utils.DateUtils;
import com.privaria.utils.EmailUtil;
import com.privaria.utils.HttpDownloadManager;
import com.privaria.utils.HttpRequestManager;
import com.squareup.picasso.Picasso;
import com.privaria.utils.LogHelper;
import com.privaria.utils.LogcatManager;
import com.privaria.utils.OnlineUpgradeManager;
import com.privaria.widget.TabControlView;
import com.privaria.widget.dialogs.PolicyDialog;
import com.vivo.push.IPushActionListener;
import com.vivo.push.PushClient;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the callback interfaces of the three vendor push receivers and the tab bar, so push
 * tokens and tab clicks are delivered straight into this activity.
 */
public class MainActivity extends BaseActivity implements MyHuaweiPushRevicer.HuaweiPushCallback,
        MyMiPushBroadcast.PushCallback, MyVivoPushReceiver.PushListener, TabControlView.OnClickTabPageListener {

    /**
     * Set while the policy dialog is open so the delayed upgrade check queued in initTabs is
     * skipped; the dialog's own listener runs that check after the user answers. Static, so it is
     * shared by every instance of this activity.
     */
    public static boolean policyDialogShown = false;
    /**
     * The latest token from each push service. These are static fields filled in by asynchronous
     * callbacks, so any of them can still be null after onCreate returns. fcmToken is also read by
     * the vendor callbacks to decide whether they may overwrite the saved "pushtoken".
     */
    public static String hmsToken = null;
    public static String miToken = null;
    public static String oppoToken = null;
    public static String vivoToken = null;
    public static String fcmToken = null;
    private TabControlView navigationBar;
    /**
     * Indexed by tab position: 0 camera, 1 album, 2 messages, 3 mine. handleIntent,
     * onActivityResult and onTabSelected all cast these slots by that fixed order, so reordering
     * initTabs would break those casts.
     */
    private Fragment[] fragments = new Fragment[4];
    /**
     * Null until the first onTabSelected, and onBackPressed checks for that null before asking the
     * fragment to consume a back press.
     */
    private BaseFragment currentFragment;
    private int currentTab = 0;
    /**
     * Time in milliseconds of the last back press that showed the exit toast. Starting at 0 means
     * the first press always shows the toast.
     */
    private long lastBackPressTime = 0;
    private AlertDialog quitDialog;
    /**
     * Kept in a field so a second share request that arrives while the dialog is still open is
     * ignored rather than stacked on top of it.
     */
    private AlertDialog shareConfirmDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("VEyes_MainActivity", "onCreate");
        String version = Build.VERSION.RELEASE;
        int currentApiLevel = Build.VERSION.SDK_INT;
        // The splash screen is opened only when the release string does not start with "9" and the
        // API level is 27 or lower. For example, release "8.1.0" at API 27 opens it, while "9" at
        // API 28 and "10" at API 29 both skip it. The main layout is still set up underneath the
        // splash in every case.
        if(!version.startsWith("9") && currentApiLevel <= 27) {
            openSplashActivity();
        }
        // Must run before initTabs, which adds the fragments into R.id.main_container and looks up
        // the navigation bar from this layout.
        setContentView(R.layout.activity_main);

        // Both crash handlers are installed before any other setup, so failures in the later steps
        // of onCreate are caught.
        CrashHandler crashHandler = CrashHandler.getInstance();
        crashHandler.init(this);
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
        // 注册EventBus
        EventBus.getDefault().register(this);

        // The boolean result is not used here; the only effect that matters is policyDialogShown
        // being set before initTabs queues its delayed upgrade check.
        checkPolicyAgreed();

        initTabs();

        // Must run before any media is saved under AppPrefs.vpaiDir.
        prepareStorageDirs();

        // Logcat capture starts only in debug channels, and even then the "enable_logcat"
        // preference, which defaults to true, can switch it off.
        if(ChannelConfig.debugOn) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

            boolean enabled = prefs.getBoolean("enable_logcat", true);
            if (enabled) LogcatManager.getInstance().start(this);
        }
        initPush();
        // CloudUtil is created after initPush and before the first onResume, and handleIntent
        // relies on CloudUtil.getInstance() being ready by then.
        CloudUtil.create(this);
        requestStoragePermissions();
    }

    /**
     * Moves the folder at AppPrefs.rootDir to AppPrefs.vpaiDir when it exists, otherwise makes
     * sure vpaiDir exists. Then it drops an empty "via.nomedia" marker file into vpaiDir. The
     * rename result is ignored, and a failed marker creation is only printed, so this method never
     * stops onCreate.
     */
    private void prepareStorageDirs() {
        File structDir = new File(AppPrefs.rootDir);
        File currDir = new File(AppPrefs.vpaiDir);
        if(structDir.exists()) {
            structDir.renameTo(currDir);
        } else if(!currDir.exists()) {
            currDir.mkdirs();
        }

        // Created only once. If it already exists, nothing is written.
        File markfile = new File(currDir, "via.nomedia");
        if(!markfile.exists()) {
            try {
                markfile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        Log.d("VEyes_MainActivity", "onResume");
        // Every resume runs the intent through handleIntent. The action and data rewrites made
        // there are what keep the same intent from being handled twice.
        handleIntent();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d("VEyes_MainActivity", "onNewIntent 获到的intent:" + intent.toUri(Intent.URI_INTENT_SCHEME).toString());
        // Only replaces the stored intent. The actual handling happens in the onResume that
        // follows, so a new intent is processed once, through the same path as the launch intent.
        setIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("VEyes_MainActivity", "onActivityResult requestCode is:"+requestCode);
        // Request code 10003 launches the installer for the downloaded APK in
        // OnlineUpgradeManager's download dir. It does this only on API 24 and above, where a
        // FileProvider content URI with read permission is needed, and on lower versions nothing
        // happens. Every other request code is forwarded to the "mine" tab at index 3.
        if(requestCode==10003) {
            if (Build.VERSION.SDK_INT >= 24) {
                Intent intent1 =new Intent(Intent.ACTION_VIEW);
                intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                OnlineUpgradeManager.getInstance();
                String fileName = OnlineUpgradeManager.getDownloadDir()+"/VPaiHome.apk";
                // The authority string must match the FileProvider declared for this app. The
                // launch goes through STCPServerConn.mContext with FLAG_ACTIVITY_NEW_TASK instead
                // of this activity.
                Uri apkuri = FileProvider.getUriForFile(STCPServerConn.mContext, "com.pelvevan.veyes.fileprovider",new File(fileName));
                intent1.setDataAndType(apkuri, "application/vnd.android.package-archive");
                intent1.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Log.d("VEyes_MainActivity", "start direct install:"+fileName);
                try {
                    STCPServerConn.mContext.startActivity(intent1);
                } catch(Exception ex) {
                    ex.printStackTrace();
                }
            }
        } else {
            TabMineFragment fragment3 = (TabMineFragment) fragments[3];
            fragment3.handleActivityResult(requestCode,resultCode,data);
        }
    }

    /**
     * Dispatches on the intent action. "MSG.Alerts" opens the newest alert on the messages tab.
     * ACTION_MAIN with an "event_" type in the extras posts CloudEvent 17. ACTION_GET_CONTENT
     * parses a pushed JSON message and opens the door, video or photo screen. ACTION_VIEW starts a
     * device share request from a link. Any other action looks for a door message extra. Handled
     * intents are marked with the action or data "android.intent.action.MAIN.handled" so the next
     * onResume returns early.
     */
    private void handleIntent() {
        final Intent intent = getIntent();

        if(intent == null)
            return;
        Log.d("VEyes_MainActivity", "handleIntent 获到的intent:"+intent.toUri(Intent.URI_INTENT_SCHEME).toString());
        final String action = intent.getAction();
        if(action == null)
            return;
        Log.d("VEyes_MainActivity", "got intent action:" + intent.getAction());
        // The marker action set by the branches below. Once it is in place, every later resume
        // stops here.
        if(action.equals("android.intent.action.MAIN.handled"))
            return;
        // This branch does not return. Because the local action still reads "MSG.Alerts", the
        // if/else chain below falls into its final else branch, which looks for "key_door_data"
        // and then returns.
        if(action.equals("android.intent.action.MSG.Alerts")) {
            navigationBar.getTabButton(2).findViewById(R.id.tab_imageview_redpoint)
                    .setVisibility(View.GONE);

            String deviceid = intent.getStringExtra("alerts_device_id");
            final TabMessageFragment fragment = (TabMessageFragment) fragments[2];
            fragment.selectDevice(deviceid);
            fragment.delayRefreshTabControl();
            fragment.openLatestMsg();
            // Marks the intent as done so the alert is not reopened on the next resume.
            intent.setAction("android.intent.action.MAIN.handled");
            setIntent(intent);
        }

        if(action.equals(Intent.ACTION_MAIN)) {
            Log.d("VEyes_MainActivity", "Intent.ACTION_MAIN");
            Bundle extras = intent.getExtras();

            // Only extras whose "type" starts with "event_" are forwarded; a plain launcher start
            // has no such extra and passes through untouched. The fields are copied with
            // extras.get, so their original types are kept in the JSON.
            if(extras != null && extras.getString("type") != null && extras.getString("type").startsWith("event_")) {
                final TabMessageFragment fragment = (TabMessageFragment)fragments[2];
                fragment.delayRefreshTabControl();

                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("msgidx",extras.get("msgidx"));
                    jsonObject.put("type",extras.get("type"));
                    jsonObject.put("deviceid",extras.get("deviceid"));
                    jsonObject.put("img",extras.get("img"));
                    jsonObject.put("video",extras.get("video"));
                    jsonObject.put("time",extras.get("time"));
                    jsonObject.put("aeskey",extras.get("aeskey"));
                    jsonObject.put("kid",extras.get("kid"));
                    jsonObject.put("ksec",extras.get("ksec"));
                    fragment.selectDevice(extras.getString("deviceid"));
                    // The JSON is posted as CloudEvent type 17 over EventBus, for subscribers
                    // other than this class; EventOnCloudSocketEvent here only reacts to type 14.
                    CloudEvent alertsEvent = new CloudEvent(17);
                    alertsEvent.setJso(jsonObject);
                    EventBus.getDefault().post(alertsEvent);
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    // Done in finally, so even a JSONException marks the intent handled and it is
                    // not retried on the next resume.
                    intent.setAction("android.intent.action.MAIN.handled");
                    setIntent(intent);
                }
            }
        } else if(action.equals(Intent.ACTION_VIEW)) {
            Log.d("VEyes_MainActivity", "Intent.ACTION_VIEW");
        } else if(action.equals(Intent.ACTION_GET_CONTENT)) {
            Log.d("VEyes_MainActivity", "Intent.ACTION_GET_CONTENT");
            Bundle bundle = intent.getExtras();
            String dataJson = bundle.getString("content");//获取消息内容
            // Removes every backslash before parsing, so escaped quotes such as {\"time\":5}
            // become {"time":5}. After this loop no backslash can remain in any field value.
            while(dataJson.contains("\\")) {
                dataJson = dataJson.replace("\\","");
            }
            final TabMessageFragment fragment = (TabMessageFragment)fragments[2];
            fragment.delayRefreshTabControl();

            // The red dot on the messages tab appears only when that tab is not the one currently
            // shown.
            fragment.setNeedRefresh(true);
            if(getCurrentTab() != 2) {
                navigationBar.getTabButton(2).findViewById(R.id.tab_imageview_redpoint)
                        .setVisibility(View.VISIBLE);
            }

            try {
                JSONObject jsonObject = new JSONObject(dataJson);
                int time = jsonObject.optInt("time");
                String imgurl = jsonObject.optString("img");
                String videourl = jsonObject.optString("video");
                String id = jsonObject.optString("type");
                String deviceid = jsonObject.optString("deviceid");
                String aeskey = jsonObject.optString("aeskey");
                String kid = jsonObject.optString("kid"),ksec = jsonObject.optString("ksec");
                long msgidx = jsonObject.optLong("msgidx");

                // flag 1 and downFlag 0 are stored with the message, and the message is saved
                // before any viewer is opened, so it stays in storage even if the launches below
                // fail.
                final CloudMsgInfo.MsgContent msg = new CloudMsgInfo.MsgContent();
                msg.setImg(imgurl);
                msg.setTime(time);
                msg.setType(id);
                msg.setVideo(videourl);
                msg.setDeviceid(deviceid);
                msg.setMsgidx(msgidx);
                msg.aeskey = aeskey;
                msg.kid = kid;
                msg.ksec = ksec;
                msg.setFlag(1);//发送状态标志
                msg.setDownFlag(0);//下载状态标志

                CloudConfig.getMsgStorage().insertMsg(msg);

                fragment.selectDevice(deviceid);

                //时间戳秒数差
                long offset = Math.abs(System.currentTimeMillis()/1000-time);

                // Only a doorbell event less than 60 seconds old opens the ring screen. An older
                // doorbell falls to the else branch and is treated like any other media event.
                if(id.equals("event_doorbell") && offset < 60) {
                    Intent door = new Intent(this, DoorRingActivity.class);
                    door.putExtra("key_door_data", msg);
                    door.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        Log.d("VEyes_MainActivity", "doorring from MI or HUAWEI push");
                        // The door intent has no action, so the next handleIntent returns at the
                        // null-action check. The early return also skips the GET_CONTENT to MAIN
                        // rewrite further down.
                        setIntent(door);
                        startActivity(door);
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // Media is opened only when both kid and ksec are present. With a video URL
                    // the video viewer starts at once, with only an image URL the image is
                    // downloaded first, and with neither nothing is opened.
                    if(!TextUtils.isEmpty(ksec) && !TextUtils.isEmpty(kid)) {
                        if (!TextUtils.isEmpty(videourl) && !TextUtils.isEmpty(imgurl)) {
                            Intent videoIntent = new Intent(STCPServerConn.mContext, VideoActivity.class);
                            videoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            videoIntent.putExtra("media_url", msg.getVideo());
                            videoIntent.putExtra("media_aes", msg.getAeskey());
                            videoIntent.putExtra("media_kid", msg.kid);
                            videoIntent.putExtra("media_ksec", msg.ksec);
                            videoIntent.putExtra("media_time", msg.getTime());
                            videoIntent.putExtra("media_msg_bundle", msg);
                            videoIntent.putExtra("media_is_pano", fragment.isPanoramaDevice());
                            videoIntent.putExtra("media_is_pir", true);
                            videoIntent.putExtra("media_device_id", msg.getDeviceid());
                            startActivity(videoIntent);
                        } else if(TextUtils.isEmpty(videourl) && !TextUtils.isEmpty(imgurl)) {
                            // The one-element arrays let the anonymous callback change its attempt
                            // counter and timestamp, since a captured local must be effectively
                            // final. downloadImgReqTime is not read afterwards.
                            long downloadImgReqTime = msg.msgidx;
                            final long[] lastDownloadImg = {System.currentTimeMillis()};
                            final int[] downloadImgCount = {0};
                            final boolean isPano = fragment.isPanoramaDevice();
                            CloudMsgInfo.downloadImage(msg, new ICloudStorageCallback() {
                                @Override
                                public void onFile(int statusCode, String localImgPath) {
                                    Log.d("VEyes_MainActivity","## getView >> downloadImg, " + downloadImgCount[0] +
                                            "  onFile: " +statusCode+", file:"+localImgPath);
                                    // The callback passes itself back to downloadImage, so this
                                    // counter caps the chain. Calls 1 through 30 may open the
                                    // photo or retry, and from the 31st call on the callback does
                                    // nothing.
                                    downloadImgCount[0]++;
                                    if(downloadImgCount[0] <= 30) {
                                        if(statusCode == 0 && !TextUtils.isEmpty(localImgPath)) {
                                            Intent imgIntent = new Intent(STCPServerConn.mContext, PhotoActivity.class);
                                            imgIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            imgIntent.putExtra("media_url", localImgPath);
                                            imgIntent.putExtra("media_is_pano", isPano);
                                            imgIntent.putExtra("media_is_pir", true);
                                            STCPServerConn.mContext.startActivity(imgIntent);
                                            return ;
                                        }

                                        try {
                                            // Keeps retries about one second apart, with a floor
                                            // of 10 ms. For example, a failure reported 300 ms
                                            // after the last request sleeps 700 ms, and one
                                            // reported after 1500 ms sleeps 10 ms. The sleep
                                            // blocks whatever thread delivers onFile.
                                            long delta = 1000-(System.currentTimeMillis()-lastDownloadImg[0]);
                                            Thread.sleep(Math.max(delta,10));
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        lastDownloadImg[0] = System.currentTimeMillis();
                                        CloudMsgInfo.downloadImage(msg,this);
                                    }
                                }
                            });

                        }
                    }
                }

            } catch (JSONException e) {
                // Both early returns skip the action rewrite below, so the intent still carries
                // ACTION_GET_CONTENT when it is read again.
                e.printStackTrace();
                return ;
            } catch (NullPointerException e) {
                e.printStackTrace();
                return;
            }
        } else {
            // Reached for any action not handled above, including "MSG.Alerts". Without a
            // "key_door_data" extra it only returns.
            Log.d("VEyes_MainActivity", "doorMsgContent");
            Serializable serializable = intent.getSerializableExtra("key_door_data");
            final CloudMsgInfo.MsgContent msgContent = null != serializable ? (CloudMsgInfo.MsgContent)serializable : null;

            if(null != msgContent) {
                CloudDeviceInfo deviceInfo = CloudConfig.getCloudStorage().getDeviceInfo(msgContent.getDeviceid());
                Intent previewIntent = new Intent(context, PreviewActivity.class);
                previewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                previewIntent.putExtra("CloudDeviceInfo", deviceInfo);
                context.startActivity(previewIntent);
                // The action is set on the preview intent, which then replaces this activity's
                // intent. The next resume therefore sees the handled marker and stops.
                previewIntent.setAction("android.intent.action.MAIN.handled");
                setIntent(previewIntent);
            }
            return;
        }

        // After a GET_CONTENT message has been handled, the action becomes ACTION_MAIN. A later
        // resume then takes the ACTION_MAIN branch, which acts only on "event_" types, instead of
        // parsing and storing the content again.
        if(action.equals(Intent.ACTION_GET_CONTENT)) {
            intent.setAction(Intent.ACTION_MAIN);
            setIntent(intent);
            return ;
        }

        if(!action.equals(Intent.ACTION_VIEW))
            return;

        String paraString = intent.getData().toString();
        if(paraString == null ||
                paraString.equals("android.intent.action.MAIN.handled")) {
            return;
        }
        Log.d("VEyes_MainActivity", "handleIntent getData() = " + paraString);
        String[] params = paraString.split("[?]");
        String token = "",dstoken = "", time = "", deviceid = "";
        for(int i = 0;i<params.length;i++) {
            if(params[i].contains("t=")) {
                token = params[i].split("=")[1];
            } else if(params[i].contains("deviceid=")) {
                deviceid = params[i].split("=")[1];
            } else if(params[i].contains("time=")) {
                time = params[i].split("=")[1];
            } else if(params[i].contains("dstoken=")) {
                dstoken = params[i].split("=")[1];
            }
        }
        // The token is the one field that is required. Without it a toast is shown and the data is
        // left as it was.
        if(token.equals("")) {
            VEyesApplication.showToast(R.string.device_not_exist);
            return;
        }
        // Replacing the data with the marker URI makes a later resume return at the check above,
        // before a second share request can be sent.
        intent.setData(Uri.parse("android.intent.action.MAIN.handled"));
        final String key_token = token;
        final String key_time = time;
        final String key_dstoken = dstoken;
        final String key_deviceid = deviceid;
        // The share request is sent three seconds later on the main looper, after CloudUtil has
        // had time to start. A negative result shows a bad-QR toast and leaves the action as
        // ACTION_VIEW.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                long res = CloudUtil.getInstance().clientDeviceShareReq(key_token, key_dstoken, key_time, key_deviceid);
                if(res < 0) {
                    VEyesApplication.showToast(R.string.msg_wrong_format_qrcode);
                } else {
                    intent.setAction("android.intent.action.MAIN");
                    setIntent(intent);
                }
            }
        }, 3000);
    }

    private void openSplashActivity() {
        LogHelper.logWithCaller("startSplashActivity");
        Intent intent = new Intent(context, SplashActivity.class);
        startActivity(intent);
    }

    /**
     * Adds all four tab fragments in one transaction, every one of them hidden, so nothing is
     * visible until onTabSelected shows one. The transaction allows state loss, so it still
     * commits if state has already been saved.
     */
    private void initTabs() {
        fragments[0] = new TabCameraFragment();
        fragments[1] = new TabAlbumFragment();
        fragments[2] = new TabMessageFragment();
        fragments[3] = new TabMineFragment();

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.add(R.id.main_container, fragments[0], TabCameraFragment.class.getSimpleName());
        transaction.hide(fragments[0]);
        transaction.add(R.id.main_container, fragments[1], TabAlbumFragment.class.getSimpleName());
        transaction.hide(fragments[1]);
        transaction.add(R.id.main_container, fragments[2], TabMessageFragment.class.getSimpleName());
        transaction.hide(fragments[2]);
        transaction.add(R.id.main_container, fragments[3], TabMineFragment.class.getSimpleName());
        transaction.hide(fragments[3]);
        transaction.commitAllowingStateLoss();

        // The message and album fragments receive the navigation bar so they can update it
        // themselves; the message fragment also receives its own tab button, which holds the
        // red-dot view.
        navigationBar = (TabControlView) findViewById(R.id.main_navigation_bar);
        navigationBar.setOnClickTabPageListener(this);
        navigationBar.setupTabs();

        ((TabAlbumFragment) fragments[1]).setTabControlView(navigationBar);
        ((TabMessageFragment) fragments[2]).setTabControlView(navigationBar);
        ((TabMessageFragment) fragments[2]).setTabButtonView(navigationBar.getTabButton(2));
        // The quit dialog's OK button follows the same "exit_type" preference as the second back
        // press: "homelike" sends the user to the home screen and keeps this activity, and any
        // other value finishes it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, android.app.AlertDialog.THEME_HOLO_DARK);
        builder.setTitle(R.string.quit_title);
        builder.setMessage(R.string.quit_message);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                String exit_type = prefs.getString("exit_type", "non-homelike");
                if(exit_type.equals("homelike")) {
                    Log.d("VEyes_MainActivity", "homelike");
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addCategory(Intent.CATEGORY_HOME);
                    startActivity(intent);
                } else {
                    Log.d("VEyes_MainActivity", "non-homelike");
                    finish();
                }
            }
        });
        builder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        quitDialog = builder.create();
        HttpRequestManager.initialize();
        // The upgrade check waits one second and is skipped in the vpaihome channel or while the
        // policy dialog is open. In that last case PolicyDialog's listener runs the same check
        // after the user agrees.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if(!ChannelConfig.vpaihomeChannel && !policyDialogShown) {
                    OnlineUpgradeManager.init(context);
                    OnlineUpgradeManager.getInstance().checkUpgrade(false, false);
                }
            }
        }, 1000);
    }

    @Override
    public void onTabSelected(int position) {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        if (currentTab > position) {
            transaction.setCustomAnimations(
                    R.animator.fragment_left_enter,
                    R.animator.fragment_right_exit);
        } else {
            transaction.setCustomAnimations(
                    R.animator.fragment_right_enter,
                    R.animator.fragment_left_exit);
        }
        // Every visible fragment except the target is hidden, so exactly one tab is shown after
        // the commit.
        for (Fragment fragment : fragments) {
            if(fragment != fragments[position] && !fragment.isHidden()) {
                transaction.hide(fragment);
            }
        }
        transaction.show(fragments[position]);
        transaction.commitAllowingStateLoss();
        // The cast requires every tab fragment to extend BaseFragment; onBackPressed relies on
        // this field.
        currentFragment = (BaseFragment) fragments[position];
        currentTab = position;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the registrations made in onCreate, then releases the shared managers and stops
        // the CloudUtil connection.
        EventBus.getDefault().unregister(this);
        LogcatManager.getInstance().stop();
        OnlineUpgradeManager.destroy();
        HttpRequestManager.release();
        HttpDownloadManager.release();
        // The push type is read at destroy time, after initPush may have changed it. For example,
        // MI_OR_FCM_PUSH that fell back to MI_PUSH is still unregistered by this check.
        if(VEyesApplication.pushType.equals(VEyesApplication.PushType.HMS_PUSH)
            || VEyesApplication.pushType.equals(VEyesApplication.PushType.HMS_OR_FCM_PUSH)) {
            MyHuaweiPushRevicer.unregister(this);
        }

        if(VEyesApplication.pushType.equals(VEyesApplication.PushType.MI_PUSH)
                || VEyesApplication.pushType.equals(VEyesApplication.PushType.MI_OR_FCM_PUSH)) {
            MyMiPushBroadcast.unRegisterPushCallback(this);
        }
        CloudUtil.getInstance().stopConn();

        Log.d("VEyes_MainActivity", "onDestroy");
    }

    @Override
    public void onBackPressed() {
        // The visible fragment gets the back press first; the exit logic runs only if the fragment
        // does not consume it.
        if (currentFragment != null && currentFragment.handleBackPress()) {
            return ;
        }
        // Leaving takes two presses within 2000 ms. A press at t=0 shows the toast, a press at
        // t=1500 ms exits, and a press at t=2500 ms only shows the toast again and restarts the
        // window.
        if (System.currentTimeMillis() - lastBackPressTime > 2000) {
            VEyesApplication.showToast(R.string.click_to_exit);
            lastBackPressTime = System.currentTimeMillis();
        } else {

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            String exit_type = prefs.getString("exit_type", "non-homelike");
            if(exit_type.equals("homelike")) {
                Log.d("VEyes_MainActivity", "homelike");
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addCategory(Intent.CATEGORY_HOME);
                startActivity(intent);
            } else {
                Log.d("VEyes_MainActivity", "non-homelike onBackPressed");
                // Only the non-homelike exit destroys CloudUtil before finishing. The homelike
                // exit keeps the activity and the connection alive.
                CloudUtil.getInstance().destroy();
                finish();
            }
        }
    }

    public int getCurrentTab() {
        return currentTab;
    }

    /**
     * Delivered on the main thread because it builds dialogs. Events of any type other than 14 are
     * ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void EventOnCloudSocketEvent(final CloudEvent event) {
        if(null == event) return ;

        switch(event.getType()) {
            case 14: {
                JSONObject jsonObject = event.getJso();
                int retkey = jsonObject.optInt("bondtype");
                int bondstatus = jsonObject.optInt("bondstatus");
                switch (retkey) {
                    // bondtype -1 shows a plain notice about a detached device that can only be
                    // dismissed with OK.
                    case -1:
                        new AlertDialog.Builder(this, android.app.AlertDialog.THEME_HOLO_DARK).setTitle(getString(R.string.app_name))
                                .setMessage(getString(R.string.bond_detach_device))
                                .setIcon(R.drawable.ic_launcher)
                                .setCancelable(false)
                                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).create().show();
                        break;
                    case 3://分享设备申请
                        // Returns at once while a share dialog is still open, so a second request
                        // does not replace the first one on screen.
                        if (null != shareConfirmDialog &&
                                shareConfirmDialog.isShowing()) return;

                        final CloudShareInfo shareInfo = CloudShareInfo.fromJson(jsonObject);
                        LayoutInflater inflater = LayoutInflater.from(context);
                        View dialogView = inflater.inflate(R.layout.dialog_device_share_confirm, null);
                        CircleImageView headImg = (CircleImageView) dialogView.findViewById(R.id.imgview_user_header_req);
                        String url = shareInfo.getFriendimg();
                        // A null or blank avatar URL becomes null because Picasso rejects an empty
                        // path. With null it shows the placeholder image instead.
                        url = null==url||url.trim().length()==0 ? null : url;
                        Picasso.with(context).load(url)
                                .resize(150, 150)
                                .centerCrop()
                                .placeholder(R.drawable.me_selected)
                                .into(headImg);
                        TextView userName = (TextView) dialogView.findViewById(R.id.share_user);
                        TextView deviceName = (TextView) dialogView.findViewById(R.id.share_request_device);
                        TextView requestTime = (TextView) dialogView.findViewById(R.id.share_request_time);
                        userName.setText(shareInfo.getFriendname());
                        deviceName.setText(String.format(context.getString(R.string.share_request_device), shareInfo.getDevicesn()));
                        // The share time is in seconds and is multiplied by 1000 for the date
                        // formatter. The (long) cast avoids int overflow, so 90 becomes 90000 ms.
                        requestTime.setText(String.format(context.getString(R.string.share_request_time), DateUtils.formatDateTime(shareInfo.getTime()*(long)1000)));

                        AlertDialog.Builder builder = new AlertDialog.Builder(this, android.app.AlertDialog.THEME_HOLO_DARK);
                        builder.setTitle(R.string.quit_title);
                        builder.setCancelable(false);
                        builder.setView(dialogView);
                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK sends status 3 and Cancel sends status 1. These are the same
                                // bondstatus values that case 1 below reports back as confirmed
                                // and denied.
                                CloudUtil.getInstance().hostConfirmDeviceShareReq(shareInfo.getDeviceid(), shareInfo.getFrienduuid(), 3, shareInfo.getMsgidx());
                                dialog.dismiss();
                            }
                        });
                        builder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                CloudUtil.getInstance().hostConfirmDeviceShareReq(shareInfo.getDeviceid(), shareInfo.getFrienduuid(), 1, shareInfo.getMsgidx());
                                dialog.dismiss();
                            }
                        });
                        shareConfirmDialog = builder.create();
                        shareConfirmDialog.show();
                        break;
                    // The requester's side of the share: bondstatus 3 shows a toast, while 1 and 2
                    // show dialogs that must be dismissed with OK. Any other value shows nothing.
                    case 1: {
                        if(bondstatus == 3) {
                            VEyesApplication.showToast(R.string.share_device_confirmed);
                        } else if(bondstatus == 1) {
                            new AlertDialog.Builder(this, android.app.AlertDialog.THEME_HOLO_DARK).setTitle(getString(R.string.app_name))
                                    .setMessage(getString(R.string.share_device_denied))
                                    .setIcon(R.drawable.ic_launcher)
                                    .setCancelable(false)
                                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }).create().show();
                        } else if(bondstatus == 2) {
                            new AlertDialog.Builder(this, android.app.AlertDialog.THEME_HOLO_DARK).setTitle(getString(R.string.app_name))
                                    .setMessage(getString(R.string.share_devcie_pending))
                                    .setIcon(R.drawable.ic_launcher)
                                    .setCancelable(false)
                                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }).create().show();
                        }
                        break;
                    }
                }
                break;
            }
        }

    }

    /**
     * Registers with the push service named by VEyesApplication.pushType. A plain vendor type
     * registers directly. An "_OR_FCM" type first fetches an FCM token and uses the SIM to decide
     * between keeping FCM and switching to the vendor service, and it may rewrite
     * VEyesApplication.pushType along the way. The final choice is logged at the end.
     */
    private void initPush() {
        Log.d("VEyes_MainActivity", "pushtype:" + VEyesApplication.pushType);
        // Plain MI_PUSH only hooks the receiver callback here; it does not call initMiPush.
        if(VEyesApplication.pushType.equals(VEyesApplication.PushType.HMS_PUSH)) {
            initHmsPush();
        }

        if (VEyesApplication.pushType.equals(VEyesApplication.PushType.MI_PUSH)) {
            MyMiPushBroadcast.registerPushCallback(MainActivity.this);
        }

        if(VEyesApplication.pushType.equals(VEyesApplication.PushType.OPPO_PUSH)) {
            try {
                Log.d("VEyes_MainActivity", "init oppo push");
                com.coloros.mcssdk.PushManager.getInstance().register(this, "YOUR_OPPO_APP_KEY",
                        "YOUR_OPPO_APP_SECRET", oppoPushCallback);
            } catch(Exception ex) {
                Log.d("VEyes_MainActivity", "init oppo push failed");
                ex.printStackTrace();
            }
        }
        if(VEyesApplication.pushType.equals(VEyesApplication.PushType.VIVO_PUSH)) {
            try {
                Log.d("VEyes_MainActivity", "init vivo push");
                Log.d("VEyes_MainActivity", "init vivo push support:"+ PushClient.getInstance(getApplicationContext()).isSupport());
                PushClient.getInstance(getApplicationContext()).initialize();
                MyVivoPushReceiver.setCallback(this);
                PushClient.getInstance(getApplicationContext()).turnOnPush(new IPushActionListener() {
                    @Override
                    public void onStateChanged(int i) {
                        // vivo's callback reports 0 for success. Only then is the registration ID
                        // read and saved as "V:" plus the ID.
                        if(i != 0) {
                            Log.d("VEyes_MainActivity", "打开push异常["+i+"]");
                        } else {
                            Log.d("VEyes_MainActivity", "打开push成功");
                            String regId = PushClient.getInstance(getApplicationContext()).getRegId();
                            if(!TextUtils.isEmpty(regId)) {
                                vivoToken = regId;
                                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                                int push = sp.getInt("pushtype",-1);
                                // A vendor token is written to "pushtoken" only when there is no
                                // FCM token, or when the saved "pushtype" is the number that
                                // vendor's handler checks (4 here). Otherwise the stored value is
                                // left as it is.
                                if(TextUtils.isEmpty(fcmToken) || push==4) {
                                    SharedPreferences.Editor editor = sp.edit();
                                    editor.putString("pushtoken", "V:"+vivoToken);
                                    editor.commit();
                                }
                                Log.d("VEyes_MainActivity", "vivo推送pushtoken:"+vivoToken);
                            }
                        }
                    }
                });
            } catch(Exception ex) {
                Log.d("VEyes_MainActivity", "init vivo push failed");
                ex.printStackTrace();
            }
        }
        if(VEyesApplication.pushType.equals(VEyesApplication.PushType.FCM_PUSH)
                || VEyesApplication.pushType.equals(VEyesApplication.PushType.HMS_OR_FCM_PUSH)
                || VEyesApplication.pushType.equals(VEyesApplication.PushType.MI_OR_FCM_PUSH)
                || VEyesApplication.pushType.equals(VEyesApplication.PushType.VIVO_OR_FCM_PUSH)
                || VEyesApplication.pushType.equals(VEyesApplication.PushType.OPPO_OR_FCM_PUSH)
                ) {
            Log.d("VEyes_MainActivity", "你安装了google服务");
            // Asks Google Play services to fix or update itself if it can. The FCM token read
            // right after this can still be null or empty.
            GoogleApiAvailability.getInstance().makeGooglePlayServicesAvailable(this);
            fcmToken = FirebaseInstanceId.getInstance().getToken();
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            int push = sp.getInt("pushtype",-1);
            // A saved "pushtype" of 0 or less, or none at all (the -1 default), lets the FCM token
            // decide. Any positive saved type sends control to the else branch, where the SIM
            // decides.
            if(!TextUtils.isEmpty(fcmToken) && push<=0) {
                Log.d("VEyes_MainActivity", "google fcm token:"+fcmToken);
                // With a ready SIM whose operator code does not begin with 460, FCM is kept and
                // pushType is not changed. Otherwise the paired vendor service is registered as
                // well.
                if(isSimReady() && !isChinaSim()) {
                    Log.d("VEyes_MainActivity", "你不是国内手机sim,拿到fcm token,选择fcm推送");
                }  else {
                    // HMS_OR_FCM_PUSH registers HMS but keeps its combined type. The MI, OPPO and
                    // vivo cases below switch pushType to the plain vendor type.
                    if(VEyesApplication.pushType.equals(VEyesApplication.PushType.HMS_OR_FCM_PUSH)) {
                        Log.d("VEyes_MainActivity", "虽然你有google服务,获取fcm token,顺便再取下华为token");
                        initHmsPush();
                    } else if(VEyesApplication.pushType.equals(VEyesApplication.PushType.MI_OR_FCM_PUSH)) {
                        Log.d("VEyes_MainActivity", "虽然你有google服务,获取fcm token,顺便再取下小米token");
                        // Switching to MI_PUSH means onDestroy will unregister the Mi callback
                        // that initMiPush registers here.
                        VEyesApplication.pushType = VEyesApplication.PushType.MI_PUSH;
                        initMiPush();
                    } else if(VEyesApplication.pushType.equals(VEyesApplication.PushType.OPPO_OR_FCM_PUSH)) {
                        Log.d("VEyes_MainActivity", "虽然你有google服务,获取fcm token,顺便再取下OPPO token");
                        VEyesApplication.pushType = VEyesApplication.PushType.OPPO_PUSH;
                        try {
                            com.coloros.mcssdk.PushManager.getInstance().register(this, "YOUR_OPPO_APP_KEY",
                                    "YOUR_OPPO_APP_SECRET", oppoPushCallback);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else if(VEyesApplication.pushType.equals(VEyesApplication.PushType.VIVO_OR_FCM_PUSH)) {
                        Log.d("VEyes_MainActivity", "虽然你有google服务,获取fcm token,顺便再取下VIVO token");
                        VEyesApplication.pushType = VEyesApplication.PushType.VIVO_PUSH;
                        try {
                            Log.d("VEyes_MainActivity", "init vivo push");
                            PushClient.getInstance(getApplicationContext()).initialize();
                            MyVivoPushReceiver.setCallback(this);
                            PushClient.getInstance(getApplicationContext()).turnOnPush(new IPushActionListener() {
                                @Override
                                public void onStateChanged(int i) {
                                    if(i != 0) {
                                        Log.d("VEyes_MainActivity", "打开push异常["+i+"]");
                                    } else {
                                        Log.d("VEyes_MainActivity", "打开push成功");
                                        String regId = PushClient.getInstance(getApplicationContext()).getRegId();
                                        if(!TextUtils.isEmpty(regId)) {
                                            vivoToken = regId;
                                            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                                            int push = sp.getInt("pushtype",-1);
                                            if(TextUtils.isEmpty(fcmToken) || push==4) {
                                                SharedPreferences.Editor editor = sp.edit();
                                                editor.putString("pushtoken", "V:"+vivoToken);
                                                editor.commit();
                                            }
                                            Log.d("VEyes_MainActivity", "vivo推送pushtoken:"+vivoToken);
                                        }
                                    }
                                }
                            });
                        } catch(Exception ex) {
                            Log.d("VEyes_MainActivity", "init vivo push failed");
                            ex.printStackTrace();
                        }
                    }
                }
            } else {
                // Without a usable FCM token, a ready non-460 SIM still forces FCM_PUSH. Any other
                // SIM falls back: FCM_PUSH becomes WX_PUSH, and each combined type becomes its
                // vendor type and registers with it.
                if(isSimReady() && !isChinaSim()) {
                    Log.d("VEyes_MainActivity", "你不是国内手机sim,但是暂时拿不到fcm token,但还是选择fcm推送");
                    VEyesApplication.pushType = VEyesApplication.PushType.FCM_PUSH;
                } else {
                    if(VEyesApplication.pushType.equals(VEyesApplication.PushType.FCM_PUSH)) {
                        Log.d("VEyes_MainActivity", "虽然你有google服务,但是获取不到fcm token,所以还是走微信推送");
                        VEyesApplication.pushType = VEyesApplication.PushType.WX_PUSH;
                    } else if(VEyesApplication.pushType.equals(VEyesApplication.PushType.HMS_OR_FCM_PUSH)) {
                        Log.d("VEyes_MainActivity", "虽然你有google服务,但是获取不到fcm token,所以还是走华为推送");
                        VEyesApplication.pushType = VEyesApplication.PushType.HMS_PUSH;
                        initHmsPush();
                    } else if(VEyesApplication.pushType.equals(VEyesApplication.PushType.MI_OR_FCM_PUSH)) {
                        Log.d("VEyes_MainActivity", "虽然你有google服务,但是获取不到fcm token,所以还是走小米推送");
                        VEyesApplication.pushType = VEyesApplication.PushType.MI_PUSH;
                        initMiPush();
                    } else if(VEyesApplication.pushType.equals(VEyesApplication.PushType.OPPO_OR_FCM_PUSH)) {
                        Log.d("VEyes_MainActivity", "虽然你有google服务,但是获取不到fcm token,所以还是走OPPO推送");
                        VEyesApplication.pushType = VEyesApplication.PushType.OPPO_PUSH;
                        try {
                            com.coloros.mcssdk.PushManager.getInstance().register(this, "YOUR_OPPO_APP_KEY",
                                    "YOUR_OPPO_APP_SECRET", oppoPushCallback);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else if(VEyesApplication.pushType.equals(VEyesApplication.PushType.VIVO_OR_FCM_PUSH)) {
                        Log.d("VEyes_MainActivity", "虽然你有google服务,但是获取不到fcm token,所以还是走VIVO推送");
                        VEyesApplication.pushType = VEyesApplication.PushType.VIVO_PUSH;
                        try {
                            Log.d("VEyes_MainActivity", "init vivo push");
                            PushClient.getInstance(getApplicationContext()).initialize();
                            MyVivoPushReceiver.setCallback(this);
                            PushClient.getInstance(getApplicationContext()).turnOnPush(new IPushActionListener() {
                                @Override
                                public void onStateChanged(int i) {
                                    if(i != 0) {
                                        Log.d("VEyes_MainActivity", "打开push异常["+i+"]");
                                    } else {
                                        Log.d("VEyes_MainActivity", "打开push成功");
                                        String regId = PushClient.getInstance(getApplicationContext()).getRegId();
                                        if(!TextUtils.isEmpty(regId)) {
                                            vivoToken = regId;
                                            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                                            int push = sp.getInt("pushtype",-1);
                                            if(TextUtils.isEmpty(fcmToken) || push==4) {
                                                SharedPreferences.Editor editor = sp.edit();
                                                editor.putString("pushtoken", "V:"+vivoToken);
                                                editor.commit();
                                            }
                                            Log.d("VEyes_MainActivity", "vivo推送pushtoken:"+vivoToken);
                                        }
                                    }
                                }
                            });
                        } catch(Exception ex) {
                            Log.d("VEyes_MainActivity", "init vivo push failed");
                            ex.printStackTrace();
                        }
                    }
                }
            }
        }
        Log.d("VEyes_MainActivity", "finally we select pushtype:"+VEyesApplication.pushType);
    }

    /**
     * All three HMS calls are asynchronous and their handlers only log. The token itself arrives
     * later through MyHuaweiPushRevicer into onHmsPushIntent, which needs the receiver
     * registration at the end of this method.
     */
    private void initHmsPush() {
        HMSAgent.connect(this, new com.huawei.android.hms.agent.common.handler.ConnectHandler() {
            @Override
            public void onConnect(int i) {
                Log.d("VEyes_MainActivity", "HMS connect end:" + i);
            }
        });
        HMSAgent.Push.getToken(new com.huawei.android.hms.agent.push.handler.GetTokenHandler() {
            @Override
            public void onResult(int rst) {
                Log.d("VEyes_MainActivity", "get token: end" + " code=" + rst);
            }
        });

        HMSAgent.Push.getPushState(new com.huawei.android.hms.agent.push.handler.GetPushStateHandler() {
            @Override
            public void onResult(int rst) {
                Log.d("VEyes_MainActivity", "getPushState:end" + " code=" + rst);
            }
        });
        MyHuaweiPushRevicer.register(this);
    }

    /**
     * Registers with the Mi push SDK and hooks the receiver. The registration result comes back as
     * a log string to deliver().
     */
    private void initMiPush() {
        if(canInitMiPush()) {
            com.xiaomi.mipush.sdk.MiPushClient.registerPush(this,
                    "YOUR_MI_APP_ID",
                    "YOUR_MI_APP_KEY");
            MyMiPushBroadcast.registerPushCallback(this);
        }
    }

    /**
     * Only onRegister stores anything: on code 0 the result is the OPPO token, saved as "O:" plus
     * the token unless an FCM token exists and the saved pushtype is not 3. Every other callback
     * only logs success or failure.
     */
    private PushCallback oppoPushCallback = new PushAdapter() {
        @Override
        public void onRegister(int code, String result) {
            if(code ==  0) {
                Log.d("VEyes_MainActivity", "注册成功" + "registerId:" + result);
                oppoToken = result;
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                int push = sp.getInt("pushtype",-1);
                if(TextUtils.isEmpty(fcmToken) || push==3) {
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putString("pushtoken", "O:"+oppoToken);
                    editor.commit();
                }
                Log.d("VEyes_MainActivity", "oppo推送pushtoken:"+oppoToken);
            } else {
                Log.d("VEyes_MainActivity", "注册失败" + "code=" + code + ",msg=" + result);
            }
        }

        @Override
        public void onSetPushTime(int code, String s) {
            Log.d("VEyes_MainActivity", "SetPushTime" + "code=" + code + ",result:" + s);
        }

        @Override
        public void onUnRegister(int code) {
            if(code ==  0) {
                Log.d("VEyes_MainActivity", "注销成功" + "code=" + code);
            } else {
                Log.d("VEyes_MainActivity", "注销失败" + "code=" + code);
            }
        }

        @Override
        public void onGetAliases(int code, List<SubscribeResult> list) {
            if(code == 0) {
                Log.d("VEyes_MainActivity", "获取别名成功" + "code=" + code + ",msg=" + Arrays.toString(list.toArray()));
            } else {
                Log.d("VEyes_MainActivity", "获取别名失败" + "code=" + code);
            }
        }

        @Override
        public void onSetAliases(int code, List<SubscribeResult> list) {
            if(code == 0) {
                Log.d("VEyes_MainActivity", "设置别名成功" + "code=" + code + ",msg=" + Arrays.toString(list.toArray()));
            } else {
                Log.d("VEyes_MainActivity", "设置别名失败" + "code=" + code);
            }
        }

        @Override
        public void onUnsetAliases(int code, List<SubscribeResult> list) {
            if(code == 0) {
                Log.d("VEyes_MainActivity", "取消别名成功" + "code=" + code + ",msg=" + Arrays.toString(list.toArray()));
            } else {
                Log.d("VEyes_MainActivity", "取消别名失败" + "code=" + code);
            }
        }

        @Override
        public void onSetTags(int code, List<SubscribeResult> list) {
            if(code == 0) {
                Log.d("VEyes_MainActivity", "设置标签成功" + "code=" + code + ",msg=" + Arrays.toString(list.toArray()));
            } else {
                Log.d("VEyes_MainActivity", "设置标签失败" + "code=" + code);
            }
        }

        @Override
        public void onUnsetTags(int code, List<SubscribeResult> list) {
            if(code == 0) {
                Log.d("VEyes_MainActivity", "取消标签成功" + "code=" + code + ",msg=" + Arrays.toString(list.toArray()));
            } else {
                Log.d("VEyes_MainActivity", "取消标签失败" + "code=" + code);
            }
        }

        @Override
        public void onGetTags(int code, List<SubscribeResult> list) {
            if(code == 0) {
                Log.d("VEyes_MainActivity", "获取标签成功" + "code=" + code + ",msg=" + Arrays.toString(list.toArray()));
            } else {
                Log.d("VEyes_MainActivity", "获取标签失败" + "code=" + code);
            }
        }

        @Override
        public void onGetPushStatus(int code, int status) {
            if(code == 0 && status == 0) {
                Log.d("VEyes_MainActivity", "Push状态正常" + "code=" + code + ",status=" + status);
            } else {
                Log.d("VEyes_MainActivity", "Push状态错误" + "code=" + code + ",status=" + status);
            }
        }

        @Override
        public void onGetNotificationStatus(int code, int status) {
            if(code == 0 && status == 0) {
                Log.d("VEyes_MainActivity", "通知状态正常" + "code=" + code + ",status=" + status);
            } else {
                Log.d("VEyes_MainActivity", "通知状态错误" + "code=" + code + ",status=" + status);
            }
        }
    };

    /**
     * Only SIM_STATE_READY counts. Absent, locked and unknown SIM states all return false, which
     * in initPush favours the vendor fallback over FCM.
     */
    public boolean isSimReady() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        int simState = tm.getSimState();
        if (simState == TelephonyManager.SIM_STATE_READY) {
            Log.d("VEyes_MainActivity", "SIM卡良好");
            return true;
        }
        Log.d("VEyes_MainActivity", "无SIM卡 或 SIM卡被锁定或未知的状态");
        return false;
    }

    /**
     * Returns true only when the SIM operator code begins with 460. A missing or empty code
     * returns false, although initPush asks isSimReady before it relies on this.
     */
    public boolean isChinaSim() {
        String MCC = getSimOperatorCode();
        Log.d("VEyes_MainActivity", "MCC:"+MCC);
        if (isEmptyOperator(MCC)) {
            return false;
        }

        return MCC.startsWith("460");
    }

    /**
     * Any exception from getSimOperator is turned into null, and isEmptyOperator treats null as
     * empty.
     */
    private String getSimOperatorCode() {
        TelephonyManager tm =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        try {
            return tm.getSimOperator();
        } catch (Exception e) {
            return null;
        }
    }
    /**
     * A code that is null, empty, or contains the text "null" in any letter case counts as empty.
     * For example, "NULL" and "null460" are both treated as having no operator.
     */
    private boolean isEmptyOperator(String code) {
        if (code == null) {
            return true;
        }

        return code.equals("")
                || code.toLowerCase(Locale.US).contains("null");
    }

    /**
     * Only the "action.updateToken" intent carries the HMS token, in the extra of the same name.
     * It is saved as "H:" plus the token unless an FCM token exists and the saved pushtype is not
     * 1. "action.updateUI" is only logged.
     */
    @Override
    public void onHmsPushIntent(Intent data) {
        if(data != null) {
            String action = data.getAction();
            Bundle bundle = data.getExtras();
            if(bundle != null && "action.updateToken".equals(action)) {
                hmsToken = bundle.getString("action.updateToken");
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                int push = sp.getInt("pushtype",-1);
                if(TextUtils.isEmpty(fcmToken) || push==1) {
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putString("pushtoken", "H:"+hmsToken);
                    editor.commit();
                }
                Log.d("VEyes_MainActivity", "hmsToken:"+hmsToken);
            } else if(bundle != null && "action.updateUI".equals(action)) {
                Log.d("VEyes_MainActivity", "华为推送消息:"+bundle.getString("log"));
            }
        }
    }

    /**
     * Takes the Mi token from the SDK log text. The log must contain both "command={register}" and
     * "resultCode={0}". It is split on commas, and in the last piece the token is the text between
     * the first '[' and the first ']'. For example, " commandArguments={[abc1]}" yields "abc1",
     * which is saved as "M:abc1" unless an FCM token exists and the saved pushtype is not 2.
     */
    @Override
    public void deliver(Intent intent) {
        if(intent != null) {
            Bundle mBundle = intent.getExtras();
            String log = mBundle.getString("log");
            Log.d("VEyes_MainActivity", "小米推送消息push log:"+log);
            if(log.contains("command={register}")
                    && log.contains("resultCode={0}")) {
                String[] tempArrays = log.split(",");
                String temp = tempArrays[tempArrays.length-1];
                if(temp.contains("commandArguments")) {
                    miToken = temp.substring(temp.indexOf("[")+1, temp.indexOf("]"));
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                    int push = sp.getInt("pushtype",-1);
                    if(TextUtils.isEmpty(fcmToken) || push==2) {
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putString("pushtoken", "M:"+miToken);
                        editor.commit();
                    }
                    Log.d("VEyes_MainActivity", "小米推送pushtoken:"+miToken);
                }
            }
        }
    }

    /**
     * The vivo receiver passes the registration ID as eventModule. An empty value is ignored;
     * otherwise it is stored with the same rule as the turnOnPush callbacks.
     */
    @Override
    public void onPushEvent(String eventName, String eventModule) {
        if(!TextUtils.isEmpty(eventModule)) {
            vivoToken = eventModule;
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
            int push = sp.getInt("pushtype",-1);
            if(TextUtils.isEmpty(fcmToken) || push==4) {
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("pushtoken", "V:"+vivoToken);
                editor.commit();
            }
            Log.d("VEyes_MainActivity", "vivo推送pushtoken:"+vivoToken);
        }
    }

    /**
     * Both storage permissions are requested together when either one is missing; nothing happens
     * when both are already granted.
     */
    private void requestStoragePermissions() {
        boolean hasWritePermissions = EmailUtil.isPermissionGranted(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        boolean hasReadPermissions = EmailUtil.isPermissionGranted(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        if (!hasWritePermissions || !hasReadPermissions) {
            EmailUtil.requestPermissions(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE);
        }
    }

    /**
     * The policy dialog appears only for a social login that has not agreed yet, in which case
     * this returns false. Declining logs the user out if still socially logged in. Agreeing runs
     * the upgrade check that initTabs skipped while policyDialogShown was true.
     */
    private boolean checkPolicyAgreed() {
        final CloudConfig.LoginUser user = CloudConfig.curUser();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean agreed = prefs.getBoolean("agree_policy", false);
        if(!agreed && user.isSocialLogin()) {
            PolicyDialog policyDialog = new PolicyDialog(this);
            policyDialog.setListener(new PolicyDialog.PolicyResultListener() {
                @Override
                public void onPolicyResult(boolean agreed) {
                    // Cleared before acting on the answer, so later upgrade checks are not blocked
                    // once the dialog is gone.
                    policyDialogShown = false;
                    if (!agreed && user.isSocialLogin()) {
                        CloudUtil.getInstance().userLogout();
                    } else {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!ChannelConfig.vpaihomeChannel) {
                                    OnlineUpgradeManager.init(context);
                                    OnlineUpgradeManager.getInstance().checkUpgrade(false, false);
                                }
                            }
                        }, 1000);
                    }
                }
            });
            policyDialog.show();
            // Set right after show() and well before initTabs' one-second delayed check runs, so
            // that check sees it.
            policyDialogShown = true;
            return false;
        }
        return true;
    }

    // 小米推送始终允许初始化
    private boolean canInitMiPush() {
        return true;
    }
}
