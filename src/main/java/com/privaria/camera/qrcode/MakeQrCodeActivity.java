/*
 * Collects the Wi-Fi name and password that a camera should join, then hands them on in one of
 * three ways. Without an "ap_ssid" extra, it opens QrCodeActivity with the credentials, or in
 * change-wifi mode sends them to CloudUtil.wifiSetting. With an "ap_ssid" extra, it posts a JSON
 * config through SysConfigClient and falls back to a TCPSocket command when that post fails.
 * Intent extras are read first in onCreate, and initViews and the later steps depend on them.
 * Wi-Fi scan results fill the picker dialog and set securityType, which decides the password
 * length rules in onNextStep.
 */
package com.privaria.camera.qrcode;

import io.reactivex.functions.Consumer;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.tbruyelle.rxpermissions2.RxPermissions;
import com.pelvevan.veyes.R;
import com.privaria.AppPrefs;
import com.privaria.BaseActivity;
import com.privaria.VEyesApplication;
import com.privaria.camera.SettingActivity;
import com.privaria.cloud.CloudEvent;
import com.privaria.cloud.CloudUtil;
import com.privaria.cloud.TCPSocket;
import com.privaria.utils.PermissionUtils;
import com.privaria.widget.dialogs.WifiListDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import org.angmarch.views.NiceSpinner;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class MakeQrCodeActivity extends BaseActivity implements TextWatcher, View.OnClickListener, View.OnTouchListener {

	private EditText apNameEdit;
	private EditText apCodeEdit;

    /**
     * A new dialog is built on each showWifiPicker call, and its listener reaches the current one
     * through this field to dismiss it.
     */
    private WifiListDialog wifiListDialog;

	private boolean pendingFlag;
    /**
     * Set by readIntentExtras to "_" plus the last four MAC characters in upper case, or to "_"
     * alone, and appended to the default AP name in initViews.
     */
    private String macSuffix;
	/**
	 * Starts false, which matches the masked password field, and is flipped by the show-password
	 * button in onClick.
	 */
	private boolean passwordVisible;
	private ImageView showPasswordButton;
	private ImageView moreButton;
    private ImageView rememberPasswordImage;
    /**
     * True when the camera is being set up in its own AP mode; this changes hints, default name,
     * editability and the minimum password length.
     */
    private boolean isIpcapConfig;
    private AppPrefs deviceConfigClient;
    private LinearLayout rememberPasswordLayout;
    private ImageView wifiImage;
    private TextView titleText;
    /**
     * apSsid and apKey are the device's own access point credentials from the intent; a non-null
     * apSsid sets hasApSsid and switches onNextStep to the network path.
     */
    private String apSsid;
    private String apKey;
    private TextView networkTipsText;
    private WifiManager wifiManager;
    /**
     * Records which text field was last touched, so the layout listener in onResume can give focus
     * back to the password field.
     */
    private boolean apCodeFocused = false;
    private ScrollView scrollView;
    /**
     * Defaults to WPA2, so the 8 to 63 character password rule applies until a scan result or a
     * picked network replaces it through updateSecurityType.
     */
    private String securityType = "WPA2";
    /**
     * scanResults holds the raw scan sorted by signal; filteredScanResults is the deduplicated
     * 2.4G list shown in the picker and searched by getCurrentWifiSsid.
     */
    private List<ScanResult> scanResults = new ArrayList<>();
    private List<ScanResult> filteredScanResults = new ArrayList<>();
    private String region = "TW";
    private NiceSpinner regionSpinner;
    private TextView nextStepText;
    private ImageView apConfigLoadImage;
    private boolean hasApSsid;
    /**
     * The Handler is created during activity construction and so runs on that thread's looper;
     * network callbacks post here so that view changes and startActivity happen there.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Sent when the SysConfigClient post fails; retries the same config over
                // TCPSocket.
                case 1001:
                    configureAp();
                    break;
                // Sent after either path gets a reply; restores the next button, hides the loading
                // image and moves on to the tips screen.
                case 1002:
                    apConfigLoadImage.setVisibility(View.GONE);
                    nextStepText.setVisibility(View.VISIBLE);
                    VEyesApplication.showToast(R.string.config_ap_success);
                    startActivity(new Intent(MakeQrCodeActivity.this, ConfigAPTipsActivity.class));
                    break;
            }
        }
    };
    /**
     * Kept in a field so the reply callback can reach the socket it came from.
     */
    private TCPSocket tcpSocket;
    /**
     * A non-empty value means this screen changes the Wi-Fi of an existing device; it controls the
     * activityStack bookkeeping and the CloudUtil path in proceedWithConfig.
     */
    private String changeWifiTarget;

    /**
     * Fallback path: connects a TCPSocket through the WifiManager on port 8686 and sends a
     * setconfig command with the AP and station credentials. The station SSID and password are
     * read from the edit fields when this runs, not from the values that onNextStep checked.
     */
    private void configureAp() {
        tcpSocket = new TCPSocket(new TCPSocket.Listener() {
            @Override
            public void onSocketStatus(int state, String ip) {
                Log.d("VEyes_MakeQrCodeActivity", "onSocketStatus: " + state);
                // Only status 1 is acted on here; it restores the next button and shows the
                // failure toast, using runOnUiThread because the socket calls back on its own
                // thread.
                if (state == 1) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            apConfigLoadImage.setVisibility(View.GONE);
                            nextStepText.setVisibility(View.VISIBLE);
                            VEyesApplication.showToast(R.string.config_ap_failed);
                        }
                    });
                }
            }

            @Override
            public void onSocketMessage(String jsonStr) {
                Log.d("VEyes_MakeQrCodeActivity", "onSocketMessage: ___" + jsonStr);
            }
        });
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        tcpSocket.connectGetway(wifiManager, 8686);

        String ssid = apNameEdit.getText().toString();
        String pwd = apCodeEdit.getText().toString();
        String uid = PreferenceManager.getDefaultSharedPreferences(this).getString(
                "userid", "");
        int srcUuid = Integer.parseInt(uid);
        // The stored user id is shifted down before sending, so a stored "1000000042" goes out as
        // uuid 42.
        srcUuid -= 1000000000;
        // The payload begins with a comma because sendCommand is given "setconfig" separately and
        // this text is appended after it. SSIDs and passwords are quoted and escaped, so that they
        // cannot break the message's JSON.
        String data = ", \"apssid\":" + JSONObject.quote(apSsid) + " ,\"apkey\":"
                + JSONObject.quote(apKey) + " ,\"stationssid\":" + JSONObject.quote(ssid)
                + ", \"stationkey\":" + JSONObject.quote(pwd)
                + ",\"region\":\"" + region + "\",\"uuid\":" + srcUuid;
        // The reply body is only logged; any reply counts as success and queues the success
        // message before the socket listener is cleared.
        tcpSocket.sendCommand("setconfig", data, new TCPSocket.SocketCallBack() {
            @Override
            public void onSocketMessage(String data) {
                Log.d("VEyes_MakeQrCodeActivity", "onSocketMessage: " + data);
                messageHandler.sendEmptyMessage(1002);
                tcpSocket.setListener(null);
            }
        });
    }

    /**
     * Intent extras must be read before initViews, because initViews uses isIpcapConfig,
     * macSuffix, hasApSsid and region. When permission is still missing, the scan starts later in
     * the permission callback, so getCurrentWifiSsid in initViews may find no scan result and
     * leave securityType at WPA2.
     */
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_make_code);

        readIntentExtras();

        EventBus.getDefault().register(MakeQrCodeActivity.this);

        boolean hasPermission = PermissionUtils.hasPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
        Log.d("VEyes_MakeQrCodeActivity", "access coarse location permission:" + hasPermission);
        if (!hasPermission) {
            requestLocationPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
        } else {
            wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            refreshWifiList();
            wifiManager.startScan();
        }

        initViews();
	}

    /**
     * In change-wifi mode, each touch or key press stamps SettingActivity.lastInteractTime, but
     * only while this activity is in the shared activityStack that readIntentExtras adds it to and
     * onDestroy removes it from.
     */
    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        if (!TextUtils.isEmpty(changeWifiTarget)) {
            for (int i = 0; i < SettingActivity.activityStack.size(); i++) {
                if (SettingActivity.activityStack.get(i) == MakeQrCodeActivity.this) {
                    SettingActivity.lastInteractTime = System.currentTimeMillis();
                    Log.d("VEyes_MakeQrCodeActivity", "## onUserInteraction, sLastInteract >> " + SettingActivity.lastInteractTime);
                }
            }
        }
    }

    /**
     * The RxPermissions result arrives after onCreate has returned; when granted, it does the same
     * scan setup as the granted branch in onCreate.
     */
    private void requestLocationPermission(String... permissions) {
        RxPermissions rxPermissions = new RxPermissions(this);
        rxPermissions.request(permissions)
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean granted) throws Exception {
                        if (granted) {
                            wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                            refreshWifiList();
                            wifiManager.startScan();
                        } else {
                            VEyesApplication.showToast(R.string.please_open_wifi);
                        }
                    }
                });
    }

    /**
     * Copies all configuration extras into fields and normalises them.
     */
    private void readIntentExtras() {
        apSsid = getIntent().getStringExtra("ap_ssid");
        apKey = getIntent().getStringExtra("ap_key");
        if (apSsid != null) {
            hasApSsid = true;
        }
        macSuffix = getIntent().getStringExtra("macaddr");
        // For "AABBCCDDEEFF" the suffix becomes "_EEFF"; a value of four or fewer characters, such
        // as "ab12", gives "_" alone.
        if (macSuffix != null && macSuffix.length() > 4) {
            macSuffix = "_" + macSuffix.substring(macSuffix.length() - 4,
                    macSuffix.length()).toUpperCase();
        } else {
            macSuffix = "_";
        }

        isIpcapConfig = getIntent().getBooleanExtra("isipcapconfig", false);
        region = getIntent().getStringExtra("ap_region");
        // A missing or empty region falls back to "TW", so region is never null when
        // initRegionSpinner switches on it.
        if (region == null || region.equals("")) {
            region = "TW";
        }
        changeWifiTarget = getIntent().getStringExtra("change_wifi");
        // Joining the shared stack here is undone in onDestroy, which removes every entry that
        // refers to this activity.
        if (!TextUtils.isEmpty(changeWifiTarget)) {
            SettingActivity.activityStack.add(MakeQrCodeActivity.this);
        }
    }


    /**
     * Returns the connected network's SSID, or "" when it is unknown, on a band at or above 4900
     * MHz, or on API levels below 21. As a side effect it sets securityType from the matching scan
     * entry, if one is in filteredScanResults.
     */
    private String getCurrentWifiSsid() {
        final WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        final WifiInfo info = wifiManager.getConnectionInfo();
        String ssid = info.getSSID();
        if (ssid != null && !ssid.equals("<unknown ssid>")) {

            if (Build.VERSION.SDK_INT >= 21) {
                if (info.getFrequency() < 4900) {
                    // WifiInfo reports SSIDs in double quotes on newer APIs, so "\"Home\"" becomes
                    // Home before it is compared with ScanResult.SSID, which carries no quotes.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
                        ssid = ssid.substring(1, ssid.length() - 1);

                    }

                    // Without a match, for example when no scan has run yet, securityType keeps
                    // its previous value.
                    for (int i = 0; i < filteredScanResults.size(); i++) {
                        if (ssid.equals(filteredScanResults.get(i).SSID)) {
                            updateSecurityType(filteredScanResults.get(i).capabilities);
                        }
                    }

                    return ssid;
                } else {
                    Log.e("VEyes_MakeQrCodeActivity", "Connected wifi is 5G type, not supported so far");
                    return "";
                }
            }
            return "";
        }
        return "";
    }

    /**
     * Appends to filteredScanResults without clearing it first; callers that want a fresh list,
     * such as onRefresh2, clear it beforehand.
     */
    private void refreshWifiList() {
        if (wifiManager == null) {
            return;
        }
        scanResults = wifiManager.getScanResults();
        int size = scanResults.size();

        if (size == 0) {
            return;
        }

        // Sorts by descending level: for levels -40 and -70, compare returns -70 - (-40) = -30, so
        // the -40 network comes first.
        Collections.sort(scanResults, new Comparator() {

            public int compare(Object o1, Object o2) {
                return compareByLevel((ScanResult) o1, (ScanResult) o2);
            }

            public int compareByLevel(ScanResult data1, ScanResult data2) {
                return data2.level - data1.level;
            }
        });


        for (int i = 0; i < size; i++) {
            ScanResult scanResult = scanResults.get(i);
            // Only 2.4G networks are supported
            if (scanResult.frequency < 4900) {
                if (scanResult.SSID.equals("")) {
                    continue;
                }

                // When the device AP SSID is known, that network is left out so the user cannot
                // pick the camera's own access point as the home network.
                if (!scanResult.SSID.equals(apSsid) || !hasApSsid) {
                    filteredScanResults.add(scanResult);
                }

                // The inner loop checks every entry except the last. If the SSID is already there,
                // the new entry is dropped. Because of the sort, each name keeps its strongest
                // entry, and names left over from an earlier call are not added again.
                for (int j = 0; j < filteredScanResults.size() - 1; j++) {
                    if (scanResult.SSID.equals(filteredScanResults.get(j).SSID)) {
                        filteredScanResults.remove(filteredScanResults.size() - 1);
                    }
                }
            }

        }

        // With Wi-Fi turned off, the picker is given an empty list even if the system returned
        // cached results.
        if (!wifiManager.isWifiEnabled()) {
            filteredScanResults.clear();
        }
    }

    /**
     * Colours only the first occurrence of highlightSubString. For text "Use 2.4G, not 5G" and
     * "5G", the span covers indices 14 to 16. The twice string is always coloured white as well,
     * whatever highlightColor is.
     */
    private Spannable buildHighlightedText(String text, String highlightSubString, int highlightColor) {
        Spannable spannable = new SpannableString(text);
        int startIndex = text.indexOf(highlightSubString);
        if (startIndex != -1) {
            spannable.setSpan(new ForegroundColorSpan(highlightColor), startIndex,
                    startIndex + highlightSubString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        int startIndex2 = text.indexOf(getString(R.string.twice));
        if (startIndex2 != -1) {
            spannable.setSpan(new ForegroundColorSpan(Color.WHITE), startIndex2,
                    startIndex2 + getString(R.string.twice).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannable;
    }

    /**
     * Binds the views and then fills them in from the fields set by readIntentExtras. The current
     * SSID is set last, after the region spinner.
     */
    private void initViews() {
        apConfigLoadImage = (ImageView) findViewById(R.id.config_ap_load);

        networkTipsText = (TextView) findViewById(R.id.network_tips);
        networkTipsText.setText(buildHighlightedText(getString(R.string.note_config_camera_wifi), getString(R.string.five_G), Color.WHITE));

        nextStepText = (TextView) findViewById(R.id.next_step);
        nextStepText.setOnClickListener(this);
        titleText = ((TextView) findViewById(R.id.make_code_title));
        titleText.setText(R.string.ap_set_title);

        deviceConfigClient = AppPrefs.getInstance();

		apCodeEdit = ((EditText) findViewById(R.id.et_ap_code));
		apNameEdit = ((EditText) findViewById(R.id.et_ap_name));

        if (isIpcapConfig) {
            apCodeEdit.setHint(R.string.apmode_set_hint_ap_code);
            apNameEdit.setHint(R.string.apmode_set_hint_ap_name);
        }

		moreButton = ((ImageView) findViewById(R.id.more_btn));
		showPasswordButton = ((ImageView) findViewById(R.id.show_password_btn));
        rememberPasswordImage = ((ImageView) findViewById(R.id.qrcode_remember_password));
		wifiImage = ((ImageView) findViewById(R.id.make_code_wifi_img));
        rememberPasswordLayout = ((LinearLayout) findViewById(R.id.remember_password));

        scrollView = (ScrollView) findViewById(R.id.make_qr_scroll);

        rememberPasswordLayout.setOnClickListener(this);
        moreButton.setOnClickListener(this);
        showPasswordButton.setOnClickListener(this);
        apCodeEdit.setOnTouchListener(this);
        apNameEdit.setOnTouchListener(this);

        // Each field clears the other's focus when it gains focus, so at most one of the two keeps
        // the cursor.
        apCodeEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    apNameEdit.clearFocus();
                    apCodeEdit.requestFocus();
                }
            }
        });

        apNameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    apCodeEdit.clearFocus();
                    apNameEdit.requestFocus();
                }
            }
        });

        // The default AP name is built from the device type plus macSuffix; type 3 with "_EEFF"
        // gives "PANOCAM_EEFF". A type not listed leaves the field empty, and onNextStep then
        // stops with the empty-name toast.
        if (isIpcapConfig) {
            int deviceType = getIntent().getIntExtra("device_type", 1);
            if (1 == deviceType) {
                apNameEdit.setText("IPCAM" + macSuffix);
            } else if (3 == deviceType) {
                apNameEdit.setText("PANOCAM" + macSuffix);
            } else if (4 == deviceType) {
                apNameEdit.setText("SOLARCAM" + macSuffix);
            } else if (5 == deviceType) {
                apNameEdit.setText("SOLARCAM" + macSuffix);
            } else if (6 == deviceType) {
                apNameEdit.setText("LIGHTCAM" + macSuffix);
            } else if (7 == deviceType) {
                apNameEdit.setText("LOCK" + macSuffix);
            } else if (8 == deviceType) {
                apNameEdit.setText("PETSCAM" + macSuffix);
            }
            apNameEdit.setSelection(apNameEdit.getText().length());
            moreButton.setVisibility(View.GONE);
            networkTipsText.setText(getString(R.string.note_config_camera_apmode));
        } else {
            // Outside AP mode the SSID cannot be typed; it comes from the connected network or the
            // picker.
            apNameEdit.setFocusable(false);
        }

		findViewById(R.id.make_code_back_image).setOnClickListener(this);

        if (deviceConfigClient.isRememberPassword(this)) {
            rememberPasswordImage.setImageResource(R.drawable.remember);
        } else {
            rememberPasswordImage.setImageResource(R.drawable.not_remember);
        }

        initRegionSpinner();

        if (!isIpcapConfig) {
            apNameEdit.setText(getCurrentWifiSsid());
        }
    }

    /**
     * The spinner is shown only on the network path; region still goes into the QR and cloud paths
     * unchanged. Its list order fixes the indexes used below.
     */
    private void initRegionSpinner() {
        regionSpinner = (NiceSpinner) findViewById(R.id.ap_station_region_select);
        if (hasApSsid) {
            regionSpinner.setVisibility(View.VISIBLE);
        } else {
            regionSpinner.setVisibility(View.GONE);
        }
        final LinkedList<String> regionList = new LinkedList<>(Arrays.asList(new String[]{"US", "EU", "JP", "TW", "CN"}));
        regionSpinner.attachDataSource(regionList);
        // A region outside the five listed codes leaves the spinner's selection unchanged, and
        // region keeps the raw intent value until the user picks an item.
        switch (region) {
            case "TW":
                regionSpinner.setSelectedIndex(3);
                break;
            case "CN":
                regionSpinner.setSelectedIndex(4);
                break;
            case "JP":
                regionSpinner.setSelectedIndex(2);
                break;
            case "US":
                regionSpinner.setSelectedIndex(0);
                break;
            case "EU":
                regionSpinner.setSelectedIndex(1);
                break;
            default:
        }
        regionSpinner.a();
        regionSpinner.c();
        regionSpinner.b();
        // Selecting an item copies the code from the same list that was attached, so the position
        // always matches.
        regionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                region = regionList.get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Dispatches the clicks of all views registered in initViews; each case acts only on its own
     * view.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.make_code_back_image:
                finish();
                break;
            case R.id.more_btn:
                showWifiPicker();
                break;
            case R.id.next_step:
                onNextStep();
                break;
            case R.id.remember_password:
                if (deviceConfigClient.isRememberPassword(MakeQrCodeActivity.this)) {
                    deviceConfigClient.setRememberPassword(MakeQrCodeActivity.this, false);
                    rememberPasswordImage.setImageResource(R.drawable.not_remember);
                } else {
                    deviceConfigClient.setRememberPassword(MakeQrCodeActivity.this, true);
                    rememberPasswordImage.setImageResource(R.drawable.remember);
                }

                break;
            // The icon and the transformation are set from the state before the flip: while
            // hidden, a tap shows plain text and the show icon, and then passwordVisible becomes
            // true.
            case R.id.show_password_btn:
                if (passwordVisible) {
                    showPasswordButton.setImageResource(R.drawable.hide_password_icon);
                    apCodeEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                } else {
                    showPasswordButton.setImageResource(R.drawable.show_password_icon);
                    apCodeEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }
                passwordVisible = !passwordVisible;
                // Moves the cursor back to the end of the password after the display mode changes.
                apCodeEdit.setSelection(apCodeEdit.getText().toString().length());
                break;
            default:
                break;
        }
    }

    /**
     * Checks the inputs and then picks the delivery path. Any failed check shows a toast and
     * returns without changing state.
     */
    private void onNextStep() {
        String apName = apNameEdit.getText().toString();
        String apCode = apCodeEdit.getText().toString();
        if (TextUtils.isEmpty(apName)) {
            VEyesApplication.showToast(R.string.ap_set_toast);
            return;
        }

        boolean needBypassFinishConfig = pendingFlag;
        // The AP-mode minimum applies whatever the security type. Outside AP mode, a 7-character
        // password on a WPA or WPA2 network fails, a 64-character one is too long, and WEP or NONE
        // networks accept any length, including an empty password.
        if (apCode.length() < 8 && isIpcapConfig) {
            VEyesApplication.showToast(R.string.password_too_short);
            return;
        } else if ((securityType.equalsIgnoreCase("WPA") || securityType.equalsIgnoreCase("WPA2")) && apCode.length() < 8) {
            VEyesApplication.showToast(R.string.password_too_short);
            return;
        } else if ((securityType.equalsIgnoreCase("WPA") || securityType.equalsIgnoreCase("WPA2")) && apCode.length() > 63) {
            VEyesApplication.showToast(R.string.password_too_long);
            return;
        }

        // The presence of device AP credentials decides the path: a direct device config, or the
        // QR or cloud route.
        if (hasApSsid) {
            sendConfigOverNetwork(apName, apCode);
        } else {
            proceedWithConfig(apName, apCode);
        }
    }

    /**
     * The intent carries the device type with the same default of 1 that initViews uses. In
     * change-wifi mode, the credentials go to the cloud for changeWifiTarget and no QR screen
     * opens.
     */
    private void proceedWithConfig(String apName, String apCode) {
        Intent intent = new Intent(this, QrCodeActivity.class);
        intent.putExtra("apname", apName);
        intent.putExtra("apcode", apCode);
        intent.putExtra("secret_type", securityType);
        int deviceType = getIntent().getIntExtra("device_type", 1);
        intent.putExtra("device_type", deviceType);
        intent.putExtra("isipcapconfig", isIpcapConfig);
        String uid = PreferenceManager.getDefaultSharedPreferences(this).getString(
                "userid", "");
        if (uid == null) {
            return;
        }
        if (!TextUtils.isEmpty(changeWifiTarget)) {
            CloudUtil.getInstance().wifiSetting(changeWifiTarget, apName, apCode, securityType);
        } else {
            startActivity(intent);
        }
    }

    /**
     * The next button is hidden and the loading image shown until a handler message restores them;
     * a failed post never restores them by itself and instead triggers the TCP fallback.
     */
    private void sendConfigOverNetwork(String apName, String password) {
        apConfigLoadImage.setVisibility(View.VISIBLE);
        nextStepText.setVisibility(View.GONE);

        JSONObject jObj = new JSONObject();
        try {
            String uid = PreferenceManager.getDefaultSharedPreferences(this).getString(
                    "userid", "");
            // Like configureAp, this throws NumberFormatException on an empty or non-numeric user
            // id; only JSONException is caught.
            int srcUuid = Integer.parseInt(uid);
            srcUuid -= 1000000000;
            jObj.put("func", "setconfig");
            jObj.put("apssid", apSsid);
            jObj.put("apkey", apKey);
            jObj.put("stationssid", apName);
            jObj.put("stationkey", password);
            jObj.put("region", region);
            jObj.put("uuid", srcUuid);

            // The same fields as the TCP payload are sent as a JSON object, with a "func" key
            // naming the command.
            SysConfigClient.getInstance().postConfig(jObj.toString(), new SysConfigClient.ResponseListener() {
                @Override
                public void onFailure2() {
                    // A failure does not reach the user directly; it queues the TCP retry on the
                    // handler.
                    messageHandler.sendEmptyMessage(1001);
                }

                @Override
                public void onResponse2(String response) {
                    Log.d("VEyes_MakeQrCodeActivity", "onResponse: " + response);
                    Message msg = new Message();
                    Bundle b = new Bundle();
                    b.putString("response", response);
                    msg.what = 1002;
                    msg.setData(b);
                    messageHandler.sendMessage(msg);
                }
            });
        } catch (JSONException e) {
        }
    }

	/**
	 * Refreshes first, so the dialog starts with the current results appended to the existing
	 * list.
	 */
	private void showWifiPicker() {
        refreshWifiList();
        wifiListDialog = new WifiListDialog(this);
        wifiListDialog.show();
        wifiListDialog.setWifiList(filteredScanResults);

        wifiListDialog.setListener(new WifiListDialog.WifiListListener() {
            @Override
            public void onWifiSelected(int position, ScanResult selectedWifi) {
                apNameEdit.setText(selectedWifi.SSID);
                updateSecurityType(selectedWifi.capabilities);
                wifiListDialog.dismiss();
                apNameEdit.setSelection(apNameEdit.getText().toString().length());
                // The old password is cleared because it belonged to the previous network, and
                // securityType now follows the picked network.
                apCodeEdit.setText("");
            }

            @Override
            public void onRefresh2() {
                // Clearing before the refresh replaces the list, where a plain refreshWifiList
                // call would only append to it.
                filteredScanResults.clear();
                refreshWifiList();
                wifiListDialog.setWifiList(filteredScanResults);
            }

            @Override
            public void onOtherNetworkClick() {
                // The AP credentials, region and change-wifi target are forwarded so that
                // OtherNetworkActivity can continue with the same configuration path.
                Intent intent = new Intent(MakeQrCodeActivity.this, OtherNetworkActivity.class);
                intent.putExtra("ap_ssid", apSsid);
                intent.putExtra("ap_key", apKey);
                intent.putExtra("device_type", getIntent().getIntExtra("device_type", 0));
                intent.putExtra("ap_region", region);
                if (!TextUtils.isEmpty(changeWifiTarget)) {
                    intent.putExtra("change_wifi", changeWifiTarget);
                }
                startActivity(intent);
                wifiListDialog.dismiss();
            }
        });
	}

	@Override
	public void beforeTextChanged(CharSequence p1, int p2, int p3, int p4) {
	}

	@Override
	public void onTextChanged(CharSequence p1, int p2, int p3, int p4) {
	}

	@Override
	public void afterTextChanged(Editable p1) {
	}

    /**
     * Keeps the form in view when the soft keyboard opens or closes. A new layout listener is
     * added to the decor view on every resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        getWindow().getDecorView().addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

                Rect r = new Rect();
                getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
                // Compares the decor bottom with the visible frame bottom. With bottom 1920 and a
                // keyboard leaving r.bottom at 1200, the difference is 720, so the view scrolls
                // down. With no keyboard the difference is 0 or less and it scrolls up. The first
                // layout, where oldBottom is 0, also scrolls down.
                if (bottom != 0 && oldBottom != 0 && ((bottom - r.bottom) <= 0)) {

                    scrollView.fullScroll(View.FOCUS_UP);

                } else {
                    scrollView.fullScroll(View.FOCUS_DOWN);
                }
                // The full scroll can move focus, so the password field takes it back if the user
                // last touched it.
                if (apCodeFocused) {
                    apCodeEdit.requestFocus();
                }
            }
        });
    }

    /**
     * Unregisters from EventBus, pairing with the register call in onCreate, and removes this
     * activity from the shared stack.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(MakeQrCodeActivity.this);
        if (!TextUtils.isEmpty(changeWifiTarget)) {
            for (int i = 0; i < SettingActivity.activityStack.size(); i++) {
                if (SettingActivity.activityStack.get(i) == MakeQrCodeActivity.this) {
                    SettingActivity.activityStack.remove(i);
                    // Stepping the index back after a removal keeps the next entry, which has
                    // shifted into slot i, from being skipped.
                    i--;
                }
            }
        }
    }

    /**
     * Only records which field was touched; returning false lets the EditText handle the touch as
     * usual.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (v.getId()) {
            case R.id.et_ap_code:
                apCodeFocused = true;
                break;
            case R.id.et_ap_name:
                apCodeFocused = false;
                break;
            default:
        }
        return false;
    }

    /**
     * Runs on the main thread through EventBus. Either of the two cloud event types closes this
     * screen; other types are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void EventOnCloudSocketEvent(CloudEvent socketEvent) {
        if (socketEvent == null) {
            return;
        }
        if (socketEvent.getType() == 14
                || socketEvent.getType() == 22) {
            finish();
        }
    }

    /**
     * Works from the capability string of a ScanResult, with WPA2 checked inside WPA because
     * "WPA2" also contains "WPA". "[WPA2-PSK-CCMP][ESS]" gives WPA2, "[WEP][ESS]" gives WEP, and
     * "[ESS]" gives NONE.
     */
    private void updateSecurityType(String capabilities) {
        securityType = "NONE";
        if (capabilities.contains("WPA") || capabilities.contains("wpa")) {
            securityType = "WPA";
            if (capabilities.contains("WPA2") || capabilities.contains("wpa2")) {
                securityType = "WPA2";
            }
        } else if (capabilities.contains("WEP") || capabilities.contains("wep")) {
            securityType = "WEP";
        }
    }
}
