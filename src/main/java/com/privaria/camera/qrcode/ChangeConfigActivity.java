/*
 * Lets the user change the device's AP name and password and pushes the new values to the device.
 * onNextStep checks the password and posts a setconfig JSON through SysConfigClient. A response
 * queues message 1002, while a failure queues 1001, which falls back to syncDeviceConfig. That
 * fallback opens a TCPSocket to the gateway on port 8686, reads the current station settings with
 * getconfig, and writes them back together with the new AP values through setconfig, also ending
 * in 1002. Message 1002 restores the button, shows a success toast and starts ConfigAPActivity0
 * one second later. apSsid and apKey are set in onNextStep before either path reads them.
 */
package com.privaria.camera.qrcode;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.pelvevan.veyes.R;
import com.privaria.VEyesApplication;
import com.privaria.cloud.CloudEvent;
import com.privaria.cloud.TCPSocket;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class ChangeConfigActivity extends QrBaseActivity {
    private EditText apNameEdit;
    private EditText apPasswordEdit;
    private TCPSocket socket;
    private String apSsid;
    private String apKey;
    private ImageView loadingImage;
    /**
     * The Handler is created while the activity is constructed, so messages are handled on that
     * thread's looper. This lets the network callbacks hand work back to the UI: 1001 starts the
     * socket fallback and 1002 finishes with success.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 1001:
                    syncDeviceConfig();
                    break;
                case 1002:
                    nextStepButton.setVisibility(View.VISIBLE);
                    loadingImage.setVisibility(View.GONE);
                    VEyesApplication.showToast(R.string.change_ap_success);
                    final Intent intent = new Intent(
                            ChangeConfigActivity.this,
                            ConfigAPActivity0.class);
                    // The launch of ConfigAPActivity0 is delayed by 1000 ms, which leaves the
                    // success toast on screen first; this activity itself is not finished here.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startActivity(intent);
                        }
                    }, 1000);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_config);
        setTitle(R.string.change_name_password);
        initViews();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    private void initViews() {
        final String oldApSsid = this.getIntent().getStringExtra("ap_ssid");
        final String oldApKey = this.getIntent().getStringExtra("ap_key");
        apNameEdit = (EditText) findViewById(R.id.new_ap_name);
        apNameEdit.setText(oldApSsid);
        // Puts the cursor at the end of the prefilled name.
        apNameEdit.setSelection(oldApSsid.length());
        apPasswordEdit = (EditText) findViewById(R.id.new_ap_password);
        apPasswordEdit.setText(oldApKey);
        loadingImage = (ImageView) findViewById(R.id.config_ap_load);
    }

    /**
     * Only status 1 is treated as a failure. Its UI changes go through runOnUiThread so they run
     * on the main thread whatever thread calls this listener. Other statuses are only logged.
     */
    private TCPSocket.Listener socketListener = new TCPSocket.Listener() {
        @Override
        public void onSocketStatus(int status, String content) {
            Log.d("VEyes_ChangeConfigActivity", "onSocketStatus: " + status);
            if (status == 1) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        nextStepButton.setVisibility(View.VISIBLE);
                        loadingImage.setVisibility(View.GONE);
                        VEyesApplication.showToast(R.string.config_ap_failed);
                    }
                });
            }
        }

        @Override
        public void onSocketMessage(String json) {
            Log.d("VEyes_ChangeConfigActivity", "onSocketMessage: ___" + json);
        }
    };

    private void syncDeviceConfig() {
        socket = new TCPSocket(socketListener);
        WifiManager manager = (WifiManager) this.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        socket.connectGetway(manager, 8686);
        SharedPreferences mPreferences = PreferenceManager
                .getDefaultSharedPreferences(this);
        String userId = mPreferences.getString("userid", "");
        // The stored user id is reduced by 1000000000 to get the uuid; for example, userid
        // "1000000042" gives 42.
        final int uuid = Integer.parseInt(userId) - 1000000000;
        String getConfigCmd = "getconfig";
        // getconfig is sent first so that the station settings and region can be sent back
        // unchanged; setconfig is sent only from inside its reply.
        socket.sendCommand(getConfigCmd, "", new TCPSocket.SocketCallBack() {
            @Override
            public void onSocketMessage(String json) {
                try {
                    Log.d("VEyes_ChangeConfigActivity", "onSocketMessage: " + json);
                    JSONObject jsonObject = new JSONObject(json);
                    String stationSsid = jsonObject
                            .optString("stationssid");
                    String stationKey = jsonObject
                            .optString("stationkey");

                    // The setconfig payload is a fragment of fields that begins with a comma, not
                    // a full object. For example, apSsid "Cam" starts it as , "apssid":"Cam"
                    // ,"apkey":... and uuid is appended at the end as a bare number.
                    final String region = jsonObject
                            .optString("region");
                    // values are quoted and escaped so that they cannot break the command's JSON
                    final String sendMessage = ", \"apssid\":"
                            + JSONObject.quote(apSsid) + " ,\""
                            + "apkey\":"
                            + JSONObject.quote(apKey) + " ,\"" + "stationssid"
                            + "\":" + JSONObject.quote(stationSsid) + ", "
                            + "\"" + "stationkey" + "\":"
                            + JSONObject.quote(stationKey) + "," + "\""
                            + "region" + "\":"
                            + JSONObject.quote(region) + "," + "\"" + "uuid"
                            + "\":" + uuid;
                    String setConfig = "setconfig";
                    socket.sendCommand(setConfig, sendMessage,
                            new TCPSocket.SocketCallBack() {
                                @Override
                                public void onSocketMessage(String json) {
                                    Log.d("VEyes_ChangeConfigActivity", "onSocketMessage: " + json);
                                    // Any reply to setconfig counts as success. Afterwards the
                                    // listener is cleared from the socket, so socketListener and
                                    // its failure toast are no longer set on it.
                                    handler.sendEmptyMessage(1002);
                                    socket.setListener(null);
                                }
                            });
                } catch (JSONException e) {
                    // If the getconfig reply cannot be parsed, no setconfig is sent and no handler
                    // message is queued.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Hides the button and shows the loader before checking the password, so each early return
     * must restore both views.
     */
    @Override
    public void onNextStep() {
        nextStepButton.setVisibility(View.GONE);
        loadingImage.setVisibility(View.VISIBLE);
        this.apSsid = apNameEdit.getText().toString();
        this.apKey = apPasswordEdit.getText().toString();
        // Accepts an empty password or one of 8 to 63 characters. For example, a length of 5 or 64
        // is rejected with a toast, while a length of 0 or 8 goes on.
        if ((this.apKey.length() >= 1 && this.apKey.length() < 8)
                || this.apKey.length() > 63) {
            nextStepButton.setVisibility(View.VISIBLE);
            loadingImage.setVisibility(View.GONE);
            VEyesApplication.showToast(R.string.illegal_psd);
            return;
        }
        try {
            SharedPreferences mPreferences = PreferenceManager
                    .getDefaultSharedPreferences(this);
            String userId = mPreferences.getString("userid", "");
            int uuid = Integer.parseInt(userId) - 1000000000;

            JSONObject object = new JSONObject();
            object.put("func", "setconfig");
            object.put("apssid", apSsid);
            object.put("apkey", this.apKey);
            // This path sends empty station fields, unlike the socket fallback, which sends back
            // the values read with getconfig.
            object.put("stationssid", "");
            object.put("stationkey", "");
            object.put("uuid", uuid);
            SysConfigClient.getInstance().postConfig(object.toString(),
                    new SysConfigClient.ResponseListener() {
                        @Override
                        public void onResponse2(String response) {
                            Log.d("VEyes_ChangeConfigActivity", "onResponse: " + response);
                            handler.sendEmptyMessage(1002);
                        }

                        @Override
                        public void onFailure2() {
                            // A failed post does not end the flow; it switches to the direct
                            // socket route in syncDeviceConfig.
                            handler.sendEmptyMessage(1001);
                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only event types 14 and 22 close this screen; a null event or any other type is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void EventOnCloudSocketEvent(CloudEvent event) {
        if (event != null) {
            if (event.getType() == 14
                    || event.getType() == 22) {
                finish();
            }
        }
    }
}
