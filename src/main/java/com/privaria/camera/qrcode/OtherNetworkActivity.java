/*
 * Collects a Wi-Fi network name, password, security type and region, then takes one of two paths.
 * When the launching intent carries an ap_ssid extra, the settings go out as a JSON setconfig
 * request through SysConfigClient. If that post fails, the handler resends the same fields over a
 * TCPSocket to the gateway. Either success leads to ConfigAPTipsActivity. Without ap_ssid, the
 * values are handed to QrCodeActivity, or sent through CloudUtil.wifiSetting when a change_wifi id
 * was supplied. Activities opened with that id join SettingActivity.activityStack, so user
 * interaction refreshes its last-interaction time, and cloud events of type 14 or 22 close the
 * screen.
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
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvevan.veyes.R;
import com.privaria.BaseActivity;
import com.privaria.VEyesApplication;
import com.privaria.camera.SettingActivity;
import com.privaria.cloud.CloudEvent;
import com.privaria.cloud.CloudUtil;
import com.privaria.cloud.TCPSocket;

import java.util.Arrays;
import java.util.LinkedList;

import org.angmarch.views.NiceSpinner;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class OtherNetworkActivity extends BaseActivity {
    /**
     * Handler message codes. The first starts the socket fallback after the cloud post fails; the
     * second reports a successful config from either the cloud or the socket path.
     */
    private final static int MSG_START_CMD_SOCKET = 1001;
    private final static int MSG_SEND_CONFIG_SUCCESS = 1002;
    private NiceSpinner regionSpinner, secretTypeSpinner;
    /**
     * The access-point SSID and key come from the ap_ssid and ap_key extras and are used only by
     * the cloud and socket paths.
     */
    private String apSsid;
    private String apKey;
    /**
     * True when ap_ssid was present; it selects the config-sending path over the QR path and makes
     * the region picker visible.
     */
    private boolean hasApSsid;
    private EditText nameEdit, passwordEdit;
    private TextView nextStepButton;
    private ImageView loadingImage;
    private TCPSocket tcpSocket;
    /**
     * Taken from the change_wifi extra. When non-empty, this activity registers in
     * SettingActivity.activityStack, and the QR path calls CloudUtil.wifiSetting with it instead
     * of opening QrCodeActivity.
     */
    private String changeWifiId;
    /**
     * The defaults match the first security-type entry and the region used when ap_region is
     * empty. Spinner selections overwrite both.
     */
    private String secretType = "WPA";
    private String region = "TW";
    private ImageView makeCodeBackImage;
    private TextView makeCodeTitle;
    private ImageView showPasswordButton;
    /**
     * Starts false, so the first tap on the eye button reveals the password.
     */
    private boolean passwordVisible;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_other_network);
        // Registers for cloud events so EventOnCloudSocketEvent can close the screen; this is
        // paired with the unregister in onDestroy.
        EventBus.getDefault().register(this);
        // Intent data must be read before initViews, because initViews uses hasApSsid and region
        // to set up the region spinner.
        loadIntentData();
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Removes every entry of this activity from the shared stack. After each removal the index
        // steps back, so the element that shifted into slot i is also checked.
        if (!TextUtils.isEmpty(changeWifiId)) {
            for (int i = 0; i < SettingActivity.activityStack.size(); i++) {
                if (SettingActivity.activityStack.get(i) == this) {
                    SettingActivity.activityStack.remove(i);
                    i--;
                }
            }
        }
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Only activities registered in the stack refresh the shared last-interaction time; it is
        // set once per matching entry.
        if (!TextUtils.isEmpty(changeWifiId)) {
            for (int i = 0; i < SettingActivity.activityStack.size(); i++) {
                if (SettingActivity.activityStack.get(i) == this) {
                    SettingActivity.lastInteractTime = System.currentTimeMillis();
                    Log.d("OtherNetworkActivity", "## onUserInteraction, sLastInteract >> " + SettingActivity.lastInteractTime);
                }
            }
        }
    }

    private void initViews() {
        loadingImage = (ImageView) findViewById(R.id.config_ap_load);
        regionSpinner = (NiceSpinner) findViewById(R.id.ap_station_region_select);
        // The region picker is shown only on the config-sending path.
        if (hasApSsid)
            regionSpinner.setVisibility(View.VISIBLE);

        else
            regionSpinner.setVisibility(View.GONE);
        passwordEdit = (EditText) findViewById(R.id.et_ap_code);
        nameEdit = (EditText) findViewById(R.id.et_ap_name);

        // The order of this list fixes the indices used in the switch below; for example, region
        // JP selects index 2.
        final LinkedList<String> regionList = new LinkedList<>(Arrays.asList(
                "US", "EU", "JP", "TW", "CN"));
        regionSpinner.attachDataSource(regionList);

        // A region outside the five listed codes sets no index, and the field keeps that value
        // until the user picks an entry.
        switch (region) {
            case "US":
                regionSpinner.setSelectedIndex(0);
                break;
            case "EU":
                regionSpinner.setSelectedIndex(1);
                break;
            case "JP":
                regionSpinner.setSelectedIndex(2);
                break;
            case "TW":
                regionSpinner.setSelectedIndex(3);
                break;
            case "CN":
                regionSpinner.setSelectedIndex(4);
                break;
        }

        regionSpinner.a();
        regionSpinner.c();
        regionSpinner.b();
        regionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Maps the chosen position back through the same list, so after a pick the field
                // holds one of the five codes.
                region = regionList.get(i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        secretTypeSpinner = (NiceSpinner) findViewById(R.id.secret_type);
        final LinkedList<String> list = new LinkedList<>(Arrays.asList(
                "WPA", "WPA2", "WEP", "NONE"));
        secretTypeSpinner.attachDataSource(list);
        // Index 0 is WPA, which matches the secretType default.
        secretTypeSpinner.setSelectedIndex(0);
        secretTypeSpinner.a();
        secretTypeSpinner.c();
        secretTypeSpinner.b();
        secretTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                secretType = list.get(i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        nextStepButton = (TextView) findViewById(R.id.next_step);
        nextStepButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String apName = nameEdit.getText().toString();
                String apCode = passwordEdit.getText().toString();
                // Length limits apply only to WPA and WPA2. A 7-character WPA key is rejected as
                // too short and a 64-character one as too long, while any WEP or NONE key passes.
                if (apCode.length() < 8 && (secretType.equals("WPA") ||
                        secretType.equals("WPA2"))) {
                    VEyesApplication.showToast(R.string.password_too_short);
                    return;
                }else if (apCode.length() > 63 && (secretType.equals("WPA") ||
                        secretType.equals("WPA2"))) {
                    VEyesApplication.showToast(R.string.password_too_long);
                    return;
                }
                // The presence of ap_ssid decides the path; the typed name is passed to
                // sendConfigToCloud as the station SSID.
                if (hasApSsid)
                    sendConfigToCloud(apName, apCode);
                else
                    generateQrCode(apName, apCode);
            }
        });

        makeCodeTitle = (TextView) findViewById(R.id.make_code_title);
        makeCodeTitle.setText(R.string.add_network);

        makeCodeBackImage = (ImageView) findViewById(R.id.make_code_back_image);
        makeCodeBackImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        showPasswordButton = (ImageView) findViewById(R.id.show_password_btn);
        showPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches both the transformation and the icon to the opposite state, then flips
                // the flag to match.
                if (passwordVisible){
                    showPasswordButton.setImageResource(R.drawable.hide_password_icon);
                    passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }else{
                    showPasswordButton.setImageResource(R.drawable.show_password_icon);
                    passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }
                passwordVisible = !passwordVisible;
                // Puts the cursor back at the end of the text after the transformation changes.
                passwordEdit.setSelection(passwordEdit.getText().toString().length());
            }
        });
    }

    private void loadIntentData() {
        apSsid = getIntent().getStringExtra("ap_ssid");
        apKey = getIntent().getStringExtra("ap_key");
        // Only null counts as missing, so an empty ap_ssid still selects the config-sending path.
        if (apSsid != null)
            hasApSsid = true;
        region = getIntent().getStringExtra("ap_region");
        if (TextUtils.isEmpty(region))
            region = "TW";
        changeWifiId = getIntent().getStringExtra("change_wifi");
        // Registration here pairs with the removal loop in onDestroy.
        if (!TextUtils.isEmpty(changeWifiId))
            SettingActivity.activityStack.add(this);
    }

    /**
     * Delivered on the main thread. Event types 14 and 22 finish this screen, and any other type
     * is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void EventOnCloudSocketEvent(CloudEvent event) {
        if (event == null)
            return;
        switch (event.getType()) {
            case 14:
            case 22:
                finish();
                break;
        }
    }

    /**
     * An empty name shows a toast and stops before either call. With a change_wifi id the settings
     * go to CloudUtil.wifiSetting and no screen opens. Otherwise QrCodeActivity is started with
     * the name, password, security type and the device_type extra, which defaults to 0.
     */
    private void generateQrCode(String apName, String apCode) {
        Intent intent = new Intent(this, QrCodeActivity.class);
        intent.putExtra("apname", apName);
        intent.putExtra("apcode", apCode);
        intent.putExtra("secret_type", secretType);
        intent.putExtra("device_type", getIntent().getIntExtra("device_type", 0));
        if (TextUtils.isEmpty(apName)) {
            VEyesApplication.showToast(R.string.ap_set_toast);
            return;
        }
        if (!TextUtils.isEmpty(changeWifiId)) {
            CloudUtil.getInstance().wifiSetting(changeWifiId, apName, apCode, secretType);
            return;
        }
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        String token = pref.getString("userid", "");
        if (token == null)
            return;
        startActivity(intent);
    }

    /**
     * Fallback run by the handler after the cloud post fails. It connects a TCPSocket to the
     * gateway on port 8686 and sends a setconfig command built from the access-point fields, the
     * current text of both fields, the region and a derived uid.
     */
    private void sendConfigViaSocket() {
        tcpSocket = new TCPSocket(new TCPSocket.Listener() {
            @Override
            public void onSocketStatus(int status, String errInfo) {
                // Status 1 is handled as failure. The view updates are posted with runOnUiThread
                // because views may only be changed on the UI thread.
                if (status == 1) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadingImage.setVisibility(View.GONE);
                            nextStepButton.setVisibility(View.VISIBLE);
                            VEyesApplication.showToast(R.string.config_ap_failed);
                        }
                    });
                }
            }

            @Override
            public void onSocketMessage(String json) {

            }
        });

        WifiManager wifiMan = (WifiManager) getApplicationContext().
                getSystemService(Context.WIFI_SERVICE);
        tcpSocket.connectGetway(wifiMan, 8686);

        String stationSsid = nameEdit.getText().toString();
        String stationKey = passwordEdit.getText().toString();

        // The stored userid is parsed as an integer and reduced by 1000000000, so 1000000042
        // becomes 42; sendConfigToCloud sends the same derived value.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        String token = pref.getString("userid", "");
        int uid = Integer.parseInt(token);
        uid -= 1000000000;

        // SSIDs and keys are escaped as JSON string content before being concatenated into the
        // JSON fragment.
        String data = ", \"apssid\":\"" + escapeJson(apSsid) + "\" ," +
                "\"apkey\":\"" + escapeJson(apKey) + "\" " +
                ",\"stationssid\":\"" + escapeJson(stationSsid) + "\"" +
                ", \"stationkey\":\"" + escapeJson(stationKey) + "\"" +
                ",\"region\":\"" + region + "\",\"uuid\":" + uid;
        // The fragment begins with a comma and is passed to sendCommand together with the command
        // name setconfig.
        tcpSocket.sendCommand("setconfig", data, new TCPSocket.SocketCallBack() {
            @Override
            public void onSocketMessage(String json) {
                // Any reply counts as success and routes to the handler's success case. The
                // socket's status listener is then cleared.
                handler.sendEmptyMessage(MSG_SEND_CONFIG_SUCCESS);
                tcpSocket.setListener(null);
            }
        });
    }

    /**
     * JSONObject.quote escapes the value and wraps it in double quotes, and substring removes the
     * first and last character. For example, a"b becomes a\"b. A null value reaches quote as the
     * text null through String.valueOf.
     */
    private static String escapeJson(String value) {
        String quoted = JSONObject.quote(String.valueOf(value));
        return quoted.substring(1, quoted.length() - 1);
    }

    /**
     * A station SSID equal to the access-point SSID is rejected with a toast. Otherwise the
     * loading image replaces the button, and a setconfig JSON with the same fields and uid as the
     * socket path is posted through SysConfigClient.
     */
    private void sendConfigToCloud(String stationSsid, String stationPsk) {
        if (stationSsid.equals(apSsid)) {
            VEyesApplication.showToast(R.string.illegal_ssid);
            return;
        }
        loadingImage.setVisibility(View.VISIBLE);
        nextStepButton.setVisibility(View.GONE);
        JSONObject jo = new JSONObject();
        try {
            jo.put("func", "setconfig");
            jo.put("apssid", apSsid);
            jo.put("apkey", apKey);
            jo.put("stationssid", stationSsid);
            jo.put("stationkey", stationPsk);
            jo.put("region", region);
            jo.put("uuid", Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("userid", "")) - 1000000000);
            SysConfigClient.getInstance().postConfig(jo.toString(),
                    new SysConfigClient.ResponseListener() {
                        @Override
                        public void onResponse2(String s) {
                            Message msg = new Message();
                            Bundle bundle = new Bundle();
                            bundle.putString("response", s);
                            msg.what = MSG_SEND_CONFIG_SUCCESS;
                            msg.setData(bundle);
                            // Both callbacks route through the handler, so the UI changes and the
                            // socket fallback run on the main thread where the handler was
                            // created.
                            handler.sendMessage(msg);
                        }

                        @Override
                        public void onFailure2() {
                            handler.sendEmptyMessage(MSG_START_CMD_SOCKET);
                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Built during construction on the main thread, so messages are handled there. Success
     * restores the button, shows a toast and opens ConfigAPTipsActivity, while this screen stays
     * open.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_START_CMD_SOCKET:
                    sendConfigViaSocket();
                    break;
                case MSG_SEND_CONFIG_SUCCESS:
                    loadingImage.setVisibility(View.GONE);
                    nextStepButton.setVisibility(View.VISIBLE);
                    VEyesApplication.showToast(R.string.config_ap_success);
                    startActivity(new Intent(OtherNetworkActivity.this, ConfigAPTipsActivity.class));
                    break;
            }
        }
    };
}
