/*
 * Displays a QR code that encodes Wi-Fi credentials, then waits for a cloud event reporting a
 * bind. With isIpcApConfig set, the content is a JSON object with cmd, name and key; otherwise it
 * is five newline-separated lines ending in vpai. A 60-second countdown, started in every case
 * except isIpcApConfig without isApMode, finishes the screen with a failure toast unless a type-14
 * event with bondtype 1 arrives first. When isIpcApConfig and isApMode both hold, the handler runs
 * a WifiConnectTask to join the named network. It then checks the connection repeatedly, re-adding
 * the stored configuration until the supplicant reports COMPLETED.
 */
package com.privaria.camera.qrcode;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvevan.veyes.R;
import com.pelvevan.zxing.scan.encode.QrCodeEncoder;
import com.privaria.VEyesApplication;
import com.privaria.cloud.CloudEvent;
import com.privaria.lock.ChangePasswordActivity;
import com.privaria.utils.EmailUtil;
import com.privaria.utils.WifiHelper;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class QrCodeActivity extends QrBaseActivity {
    private final static String TAG = "VEyes_QrCodeActivity";
    private ImageView qrImage;
    private TextView scanTipsView;
    private TextView noteText;
    private TextView backTimeText;
    private TextView connectApButton;
    /**
     * elapsedSeconds counts countdown ticks and drives the remaining-seconds text.
     */
    private CountDownTimer countDownTimer;
    private int elapsedSeconds;
    /**
     * Static and shared by every instance, and never assigned in this class; readIntent and
     * initViews read it to choose the AP-mode behaviour.
     */
    public static boolean isApMode;
    private String apName, apCode, secretType;
    private boolean isIpcApConfig;
    private WifiManager wifiManager;
    /**
     * The configuration last added by WifiConnectTask. The connection check compares its SSID with
     * the connected one and re-adds it on retry.
     */
    private WifiConfiguration currentConfig;
    private WifiHelper wifiHelper;
    /**
     * Handler codes: the first repeats the connection check, the second starts the connect task.
     */
    private final int msgCheckConnected = 100;
    private final int msgConnectWifi = 101;
    private int deviceType = 0;
    private WifiConnectTask wifiConnectTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_code);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiHelper = WifiHelper.getInstance(wifiManager);
        // Wi-Fi is switched on if it is off, since the AP-mode path later adds and enables
        // networks.
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }
        // readIntent must run before initViews and generateQrCode, which both read the flags and
        // credentials it sets.
        readIntent();
        initViews();
        EventBus.getDefault().register(this);
        generateQrCode();
        if (deviceType != 3)
            EmailUtil.check(this, 255);
    }

    @Override
    public void onNextStep() {
        Intent intent = new Intent(this, ScanResultActivity.class);
        startActivity(intent);
    }

    private void readIntent() {
        Intent intent = getIntent();
        apName = intent.getStringExtra("apname");
        apCode = intent.getStringExtra("apcode");
        secretType = intent.getStringExtra("secret_type");
        deviceType = intent.getIntExtra("device_type", 0);
        isIpcApConfig = intent.getBooleanExtra("isipcapconfig", false);
        // In AP mode with isIpcApConfig, joining the network is scheduled 5 seconds after start
        // through msgConnectWifi.
        if(isIpcApConfig && isApMode) {
            handler.sendEmptyMessageDelayed(msgConnectWifi, 5000);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Stops the countdown, the running connect task and both pending handler messages, so none
        // of them acts after the activity is destroyed.
        if (countDownTimer != null)
            countDownTimer.cancel();
        if(wifiConnectTask != null) {
            wifiConnectTask.cancel(true);
            wifiConnectTask = null;
        }
        handler.removeMessages(msgConnectWifi);
        handler.removeMessages(msgCheckConnected);
    }

    private void initViews() {
        qrImage = (ImageView) findViewById(R.id.scan_tips_img);
        noteText = (TextView) findViewById(R.id.note_scan_qr_code_textview);
        scanTipsView = (TextView) findViewById(R.id.scan_tips);
        scanTipsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(QrCodeActivity.this, ScanTipsActivity.class);
                intent.putExtra("device_type", getIntent().getIntExtra("device_type", 0));
                startActivity(intent);
            }
        });

        backTimeText = (TextView) findViewById(R.id.back_time);
        connectApButton = (TextView) findViewById(R.id.go_to_connect_ap);
        connectApButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        });
        // With isIpcApConfig but not isApMode, the countdown is hidden and a button opens the
        // system Wi-Fi settings. Every other case starts the 60-second countdown.
        if(isIpcApConfig && !isApMode) {
            backTimeText.setVisibility(View.GONE);
            connectApButton.setVisibility(View.VISIBLE);
            noteText.setText(R.string.note_scan_qr_code_apmode);
        }else {
            // Ticks every second for 60 seconds. Because elapsedSeconds is read before it is
            // incremented, the first tick shows 60, the second 59, and so on.
            countDownTimer = new CountDownTimer(60 * 1000, 1000) {

                @Override
                public void onTick(long millisUntilFinished) {
                    backTimeText.setText(String.format(getString(R.string.back_time),
                            String.valueOf(60 - elapsedSeconds)));
                    elapsedSeconds++;
                }

                @Override
                public void onFinish() {
                    VEyesApplication.showToast(R.string.bind_failed);
                    finish();
                }
            };
            countDownTimer.start();
            if(isApMode)
                noteText.setText(R.string.note_scan_qr_code_apmode_auto);
        }
    }

    /**
     * Builds the content and encodes it as a 350 by 350 bitmap. For example, WPA, name Home, key
     * secret123 and userid 1000000042 give the lines WPA, Home, secret123, 42 and vpai. A JSON
     * error, or a userid that fails to parse, shows a format toast and finishes the activity.
     */
    public void generateQrCode(){
        String content = "";
        try{
            if(isIpcApConfig) {
                JSONObject json = new JSONObject();
                json.put("cmd", "AP");
                json.put("name", apName);
                json.put("key", apCode);
                content = json.toString();
            }else {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
                String val = pref.getString("userid", "");
                int uid = Integer.parseInt(val);
                uid -= 1000000000;
                content = secretType + "\n" + apName + "\n" + apCode + "\n" + String.valueOf(uid) + "\nvpai";
            }
        }catch (JSONException e){
            e.printStackTrace();
            VEyesApplication.showToast(R.string.msg_wrong_format_qrcode);
            finish();
        }catch (NumberFormatException e){
            e.printStackTrace();
            VEyesApplication.showToast(R.string.msg_wrong_format_qrcode);
            finish();
        }
        Bitmap qr = new QrCodeEncoder().encodeAsBitmap(content, 350, 350, null);
        qrImage.setImageBitmap(qr);
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void EventOnCloudSocketEvent(CloudEvent event) {
        if (event == null)
            return;
        // Only type 14 with bondtype 1 is acted on. The countdown stops, device type 7 opens
        // ChangePasswordActivity with the deviceid and first set to true, and the screen closes.
        if(event.getType() == 14) {
            JSONObject jso = event.getJso();
            String uuid = jso.optString("deviceid");
            int bondtype = jso.optInt("bondtype");
            if (bondtype == 1) {
                if (countDownTimer != null)
                    countDownTimer.cancel();
                if (deviceType == 7) {
                    Intent intent = new Intent(this, ChangePasswordActivity.class);
                    intent.putExtra("deviceid", uuid);
                    intent.putExtra("first", true);
                    startActivity(intent);
                }
                finish();
            }
        }
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // The check is done when the supplicant state is COMPLETED and, if a config was
                // added, the connected SSID matches it. Otherwise the current network is removed,
                // currentConfig is added and enabled again, and the check repeats after 3 seconds.
                case msgCheckConnected:{
                    // Removing pending copies first keeps at most one check queued.
                    handler.removeMessages(msgCheckConnected);
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    Log.d(TAG, "## MSG_CONNECTED_AP info:"+wifiInfo);
                    if (wifiInfo != null && wifiInfo.getSupplicantState() == SupplicantState.COMPLETED && (currentConfig==null || currentConfig.SSID.equals(wifiInfo.getSSID()))) {
                        //connected
                        break;
                    }
                    wifiManager.disableNetwork(wifiInfo.getNetworkId());
                    wifiManager.removeNetwork(wifiInfo.getNetworkId());
                    int netId = wifiManager.addNetwork(currentConfig);
                    Log.d(TAG, "retry enable netid:" + netId);
                    wifiManager.enableNetwork(netId, true);
                    wifiManager.saveConfiguration();
                    wifiManager.reconnect();
                    handler.sendEmptyMessageDelayed(msgCheckConnected, 3000);
                    break;
                }
                // Cancels any earlier task so only one connect attempt runs, then schedules the
                // first check 5 seconds later. The cipher passed is always WPA, whatever
                // secretType holds.
                case msgConnectWifi: {
                    handler.removeMessages(msgConnectWifi);
                    if(wifiConnectTask != null) {
                        wifiConnectTask.cancel(true);
                        wifiConnectTask = null;
                    }
                    wifiConnectTask = new QrCodeActivity.WifiConnectTask(apName, apCode, WifiHelper.WifiCipher.WIFICIPHER_WPA);
                    wifiConnectTask.execute();
                    handler.removeMessages(msgCheckConnected);
                    handler.sendEmptyMessageDelayed(msgCheckConnected, 5000);
                    break;
                }
            }
        }
    };

    /**
     * Connects off the main thread. Every saved network is disabled first. An existing
     * configuration for the SSID is then replaced by one with the new password, or a new one is
     * created, and the result is enabled.
     */
    class WifiConnectTask extends AsyncTask<Void, Integer, Boolean> {
        private String ssid;
        private String password;
        private WifiHelper.WifiCipher cipher;
        WifiConfiguration config = null;

        public WifiConnectTask(String SSID, String pwd, WifiHelper.WifiCipher cipher) {
            this.ssid = SSID;
            this.password = pwd;
            this.cipher = cipher;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return connectWifi(params);
        }

        protected Boolean connectWifi(Void... params) {
            final List<WifiConfiguration> wcs = wifiManager.getConfiguredNetworks();
            for (WifiConfiguration wifiConfiguration : wcs) {
                Log.d(TAG, "ready to disableNetwork id:"+wifiConfiguration.networkId+" for name:"+wifiConfiguration.SSID);
                wifiManager.disableNetwork(wifiConfiguration.networkId);
            }
            config = wifiHelper.findConfig(ssid);
            if (config != null) {
                Log.d(TAG, "ready to remove  netid:" + config.networkId);
                wifiManager.removeNetwork(config.networkId);

                // The preshared key is stored wrapped in double quotes, so the password abc
                // becomes "abc".
                config.preSharedKey = "\"" + password + "\"";
                int updateId = wifiManager.addNetwork(config);
                // The id returned by addNetwork replaces the old one, which was removed above.
                config.networkId = updateId;
                currentConfig = config;
                Log.d(TAG, "update  netid result:" + updateId);
            }
            if (config != null) {
                Log.d(TAG, ssid+" configured, ready to enable id:" + config.networkId);
                boolean res = wifiManager.enableNetwork(config.networkId, true);
                Log.d(TAG, "result=" + res);
                return res;
            } else {
                Log.d(TAG, ssid+" no config before");
                WifiConfiguration wifiConfig = wifiHelper.createConfig(ssid, password, cipher);
                // currentConfig is assigned even when null; in that case the connection check
                // skips the SSID comparison.
                currentConfig = wifiConfig;
                if (wifiConfig == null) {
                    Log.e(TAG, "wifiConfig is null!");
                    return false;
                }
                int netId = wifiManager.addNetwork(wifiConfig);
                Log.d(TAG, "ready to enable netid:" + netId+", for ssid:"+wifiConfig.SSID);
                boolean enabled = wifiManager.enableNetwork(netId, true);
                Log.d(TAG, "enableNetwork status enable=" + enabled);

                // Only the new-config branch saves and reconnects; the existing-config branch
                // relies on enableNetwork alone.
                wifiManager.saveConfiguration();
                wifiManager.reconnect();
                return enabled;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onConnectResult(result);
        }

        /**
         * Clears the activity's task reference, so the next msgConnectWifi does not cancel a task
         * that has already finished.
         */
        protected void onConnectResult(Boolean result) {
            super.onPostExecute(result);
            wifiConnectTask = null;
        }
    }

}
