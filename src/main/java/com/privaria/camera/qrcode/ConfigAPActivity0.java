/*
 * Runs the first step of access-point setup for the sync module. On each connectivity change it
 * asks SysConfigClient for the current AP config, and if that fails it asks the gateway over a TCP
 * socket instead. Both network callbacks send results to a main-thread Handler, as message 1002
 * with the JSON text or 1001 on failure. The handler parses apssid, apkey, apencry and region into
 * fields and updates the views. The config button moves on to ConfigAPActivity1 with those four
 * values only once apReady is set, and a CloudEvent of type 14 or 22 closes the screen.
 */
package com.privaria.camera.qrcode;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvevan.veyes.R;
import com.privaria.cloud.CloudEvent;
import com.privaria.cloud.TCPSocket;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigAPActivity0 extends QrBaseActivity implements View.OnClickListener {

    private TextView resetApTxt;
    private RelativeLayout searchExistWifi;
    private TextView goToConfigWifi;
    private TextView existWifiTxt;
    private TextView configExistWifi;

    /**
     * Filled from the config JSON with optString, so a missing key gives an empty string; they
     * stay null until the first 1002 message is handled.
     */
    private String apSsid;
    private String apKey;
    private String apEncry;
    private String apRegion;
    /**
     * Cleared when a request starts and set when a 1002 message arrives; onClick checks it before
     * leaving for ConfigAPActivity1.
     */
    private boolean apReady;

    private ConnectivityReceiver connectivityReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config_ap0);
        setTitle(R.string.config_sync_module);
        bindViews();
        registerConnectivityReceiver();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; unregisterReceiver throws
        // IllegalArgumentException for a receiver that is not registered, so the two calls must
        // stay matched.
        unregisterReceiver(connectivityReceiver);
        EventBus.getDefault().unregister(this);
    }

    private void registerConnectivityReceiver() {
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        connectivityReceiver = new ConnectivityReceiver();
        registerReceiver(connectivityReceiver, filter);
    }

    private void bindViews() {
        resetApTxt = (TextView) findViewById(R.id.reset_ap_txt);
        // setFlags replaces the paint's whole flag set rather than adding the underline to the
        // flags already there.
        resetApTxt.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        resetApTxt.setOnClickListener(this);
        searchExistWifi = (RelativeLayout) findViewById(R.id.search_exist_wifi);
        configExistWifi = (TextView) findViewById(R.id.config_exist_wifi);
        configExistWifi.setOnClickListener(this);
        goToConfigWifi = (TextView) findViewById(R.id.go_to_config_wifi);
        goToConfigWifi.setOnClickListener(this);
        existWifiTxt = (TextView) findViewById(R.id.exist_wifi_txt);
    }

    private void requestConfig() {
        try {
            // Cleared before sending, so a tap during a new search cannot forward values from an
            // older response; the button also takes its in-progress style and the search indicator
            // replaces the result text.
            apReady = false;
            configExistWifi.setBackground(getResources().getDrawable(R.drawable.light_color_bg_ing));
            configExistWifi.setTextColor(getResources().getColor(R.color.white_pressed));
            searchExistWifi.setVisibility(View.VISIBLE);
            existWifiTxt.setVisibility(View.GONE);
            JSONObject json = new JSONObject();
            json.put("func", "getconfig");
            // Neither callback touches views; both hand their outcome to handler, so the view
            // updates happen in handleMessage.
            SysConfigClient.getInstance().postConfig(json.toString(),
                    new SysConfigClient.ResponseListener() {
                        @Override
                        public void onFailure2() {
                            handler.sendEmptyMessage(1001);
                        }

                        @Override
                        public void onResponse2(String response) {
                            Log.d("VEyes_ConfigAPActivity0", "onResponse: " + response);
                            Message msg = new Message();
                            msg.what = 1002;
                            msg.obj = response;
                            handler.sendMessage(msg);
                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Built with the no-argument constructor while the activity is being created on the main
     * thread, so it is bound to the main looper and handleMessage may change views.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1002:
                    apReady = true;
                    String result = (String) msg.obj;
                    try {
                        JSONObject object = new JSONObject(result);
                        apSsid = object.optString("apssid");
                        apKey = object.optString("apkey");
                        apEncry = object.optString("apencry");
                        apRegion = object.optString("region");
                        existWifiTxt.setText(String.format(getString(R.string.exist_ap_wifi), apSsid));
                        configExistWifi.setBackground(getResources().getDrawable(R.drawable.btn_light_color));
                        configExistWifi.setTextColor(getResources().getColor(R.color.light_color_text));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 1001:
                    // Failure first reports that no AP was found; if the socket fallback answers
                    // later, its reply comes back as a 1002 message and overwrites this text and
                    // the fields.
                    existWifiTxt.setText(R.string.no_exist_ap_wifi);
                    // fall back to asking the gateway over the socket
                    fetchConfigBySocket();
                    break;
            }
            // Runs after both cases, and also after a caught JSON error, so the search indicator
            // is hidden whatever the outcome.
            searchExistWifi.setVisibility(View.GONE);
            existWifiTxt.setVisibility(View.VISIBLE);
        }
    };

    private void fetchConfigBySocket() {
        // This listener only logs; the config reply comes through the SocketCallBack given to
        // sendCommand below.
        TCPSocket socket = new TCPSocket(new TCPSocket.Listener() {
            @Override
            public void onSocketStatus(int statusCode, String status) {
                Log.d("VEyes_ConfigAPActivity0", "onSocketStatus: " + statusCode);
            }

            @Override
            public void onSocketMessage(String msg) {
                Log.d("VEyes_ConfigAPActivity0", "onSocketMessage: ___" + msg);
            }
        });
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Passes the WifiManager and port 8686; the command is sent straight after, so the connect
        // call must stay before sendCommand.
        socket.connectGetway(wifiManager, 8686);

        // Sends the same getconfig request that requestConfig puts in its JSON; the reply is
        // posted as a 1002 message, so it is parsed exactly like a SysConfigClient response.
        socket.sendCommand("getconfig", "", new TCPSocket.SocketCallBack() {
            @Override
            public void onSocketMessage(String msg) {
                Log.d("VEyes_ConfigAPActivity0", "onSocketMessage: " + msg);
                Message msgRelease = new Message();
                msgRelease.what = 1002;
                msgRelease.obj = msg;
                handler.sendMessage(msgRelease);
            }
        });
    }

    @Override
    public void onNextStep() {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.reset_ap_txt:
                Intent intent = new Intent(ConfigAPActivity0.this, ResetAPActivity.class);
                startActivity(intent);
                break;
            case R.id.config_exist_wifi:
                // Until a response has been handled, taps on this button do nothing.
                if (apReady) {
                    Intent configIntent = new Intent(ConfigAPActivity0.this, ConfigAPActivity1.class);
                    configIntent.putExtra("ap_key", apKey);
                    configIntent.putExtra("ap_ssid", apSsid);
                    // apEncry travels under the ap_secret key, the key ConfigAPActivity1 reads it
                    // back from.
                    configIntent.putExtra("ap_secret", apEncry);
                    configIntent.putExtra("ap_region", apRegion);
                    startActivity(configIntent);
                }
                break;
            case R.id.go_to_config_wifi:
                // Opens the system Wi-Fi settings; joining a network there fires a connectivity
                // broadcast, which starts a fresh requestConfig through ConnectivityReceiver.
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                break;
        }
    }

    /**
     * Every CONNECTIVITY_ACTION broadcast starts a new config request, so each network change
     * refreshes the AP details and resets apReady.
     */
    class ConnectivityReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            requestConfig();
        }
    }

    /**
     * Runs on the main thread; ConfigAPTipsActivity posts type 22 when the user leaves it, so this
     * screen closes along with it, and type 14 closes it as well.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void EventOnCloudSocketEvent(CloudEvent event) {
        if (event != null && ((event.getType() == 14)
                || (event.getType() == 22))) {
            finish();
        }
    }
}
