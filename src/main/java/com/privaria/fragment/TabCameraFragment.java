/*
 * Shows the user's cloud camera list, keeps it in step with cloud socket events, and launches the
 * add, scan, network-setup and live-preview screens. Device data lives in the static devices list,
 * seeded from cloud storage and then changed by the EventBus handler EventOnCloudSocketEvent. That
 * handler does not redraw rows directly; it posts MSG_REFRESH_CAMERAS to handler, which calls
 * refreshList with an optional bundle of row indices. Scan results come back through
 * onActivityResult and are either sent to CloudUtil as a device share or posted over HTTP as a PC
 * login pairing. EventBus registration lasts from onCreate to onDestroy.
 */
package com.privaria.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.pelvevan.veyes.R;
import com.pelvevan.zxing.scan.activity.CaptureActivity;
import com.privaria.LoginEmailActivity;
import com.privaria.VEyesApplication;
import com.privaria.camera.PreviewActivity;
import com.privaria.camera.SetNickActivity;
import com.privaria.camera.devicelist.DeviceAdapter;
import com.privaria.camera.library.EmptyCameraLibrary;
import com.privaria.camera.qrcode.ChooseDeviceActivity;
import com.privaria.camera.qrcode.MakeQrCodeActivity;
import com.privaria.cloud.CloudConfig;
import com.privaria.cloud.CloudDeviceInfo;
import com.privaria.cloud.CloudEvent;
import com.privaria.cloud.CloudUtil;
import com.privaria.update.UpdateManager;
import com.privaria.utils.LogHelper;
import com.privaria.utils.EmailUtil;
import com.privaria.widget.dialogs.AlertBuilders;
import com.privaria.widget.dialogs.DeviceOnlineDialog;

import io.reactivex.functions.Consumer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class TabCameraFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = "VEyes_TabCameraFragment";
    /**
     * Request code for the QR scanner; onActivityResult only handles results that carry this code.
     */
    public static final int REQUEST_CODE = 1000;
    /**
     * What-code for a list redraw; the message may carry an integer list under "refresh_index"
     * naming the rows to redraw.
     */
    public static final int MSG_REFRESH_CAMERAS = 1003;
    /**
     * What-code for the firmware install failure dialog; arg1 carries the negative progress value
     * that triggered it.
     */
    public static final int INSTALL_BODY_FW_FAIL = 1005;

    private Context context3;
    private View noDeviceLayout;
    private ListView deviceListView;
    private DeviceAdapter deviceAdapter;
    private ImageView addDeviceButton;
    private ImageButton configNetButton;
    private RelativeLayout connectStatusView;
    private TextView connectStatusText;
    private ImageView loadingImage;
    private TextView reconnectText;
    /**
     * Devices shown in the online-devices dialog, filled by event type 8.
     */
    private ArrayList<CloudDeviceInfo> dialogDeviceList = new ArrayList<>();
    private DeviceOnlineDialog deviceOnlineDialog;
    /**
     * Rebuilt by checkUpgrades and passed to UpdateManager.
     */
    private ArrayList<CloudDeviceInfo> upgradableDevices = new ArrayList<>();
    /**
     * Devices whose firmware changed since the stored copy, filled by event type 3; the next list
     * refresh reports them in one toast and empties the list.
     */
    private ArrayList<CloudDeviceInfo> upgradedDevices = new ArrayList<>();
    private UpdateManager upgradeChecker;
    /**
     * Cleared on the first event of type 20, so the upgrade check and push token registration run
     * once per fragment instance.
     */
    private Boolean firstLoad = true;
    /**
     * Device id from the last upgrade progress or status event, matched against devices to find
     * the row to update.
     */
    private String peerDeviceId;
    private ImageView scanButton;
    /**
     * Static, so the list is shared by every instance of this fragment and outlives any one of
     * them; the adapter is built over this same list.
     */
    public static ArrayList<CloudDeviceInfo> devices = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Copies the base class's context field so later callbacks, including the scan worker
        // thread, can use it.
        context3 = context;
        // EventBus needs this registration for the two @Subscribe methods to receive events;
        // onDestroy undoes it.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Builds the views first because loadDevices writes to noDeviceLayout and deviceListView.
        View view = inflater.inflate(R.layout.fragment_tab_camera, null);
        initViews(view);
        loadDevices();
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters to match onCreate, so no events reach this fragment after it is destroyed.
        EventBus.getDefault().unregister(this);
        if (upgradeChecker != null) {
            // The upgrade checker exists only if checkUpgrades found an eligible device.
            upgradeChecker.destroy();
            upgradeChecker = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (deviceListView != null) {
            deviceListView.invalidate();
        }
        // Asks CloudUtil to start its connection on each resume; the status bar is then driven by
        // connection events such as 5 and 16.
        CloudUtil.getInstance().startConn();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Looks up the views, underlines the reconnect link, and routes all four clickable views to
     * onClick.
     */
    private void initViews(View layout) {
        noDeviceLayout = layout.findViewById(R.id.layout_camera_no_device);
        addDeviceButton = layout.findViewById(R.id.ibtn_camera_add_device);
        scanButton = layout.findViewById(R.id.ibtn_camera_scan);
        configNetButton = layout.findViewById(R.id.ibtn_camera_config_net);
        deviceListView = layout.findViewById(R.id.lv_camera_device_list);
        connectStatusView = (RelativeLayout) layout.findViewById(R.id.connect_status_view);
        connectStatusText = (TextView) layout.findViewById(R.id.connect_status);
        loadingImage = (ImageView) layout.findViewById(R.id.loading_image);
        reconnectText = (TextView) layout.findViewById(R.id.reconnect_to_sever);
        reconnectText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        reconnectText.setOnClickListener(this);
        addDeviceButton.setOnClickListener(this);
        configNetButton.setOnClickListener(this);
        scanButton.setOnClickListener(this);
        // The null check keeps an existing adapter across view rebuilds, since the fragment
        // instance and the static list can outlive one view.
        if (deviceAdapter == null) {
            deviceAdapter = new DeviceAdapter(deviceListView, devices);
            deviceListView.setAdapter(deviceAdapter);
        }
    }

    /**
     * Starts from the empty layout; only a logged-in user with stored devices gets the list shown,
     * through the posted refresh.
     */
    private void loadDevices() {
        noDeviceLayout.setVisibility(View.VISIBLE);
        deviceListView.setVisibility(View.GONE);
        // Users who are not social-login accounts keep the empty layout and get no stored devices.
        if (!CloudConfig.curUser().isSocialLogin()) {
            return;
        }
        List<CloudDeviceInfo> tempList = CloudConfig.getCloudStorage().getDevices();
        // An empty stored list leaves devices and the empty layout as they are.
        if (tempList.size() != 0) {
            devices.clear();
            devices.addAll(tempList);
            // Sent with no data, so msg.getData() yields an empty Bundle, refresh_index is null,
            // and refreshList redraws only rows flagged refresh.
            handler.sendEmptyMessage(MSG_REFRESH_CAMERAS);
        }

    }

    /**
     * Shows the empty layout for an empty list; otherwise redraws rows and shows the list. With
     * null or empty refreshIndex it redraws only rows whose refresh flag is set; otherwise it
     * redraws exactly the listed indices, e.g. [0, 2] redraws rows 0 and 2.
     */
    private void refreshList(ArrayList<Integer> refreshIndex) {
        if (devices.size() == 0) {
            noDeviceLayout.setVisibility(View.VISIBLE);
            deviceListView.setVisibility(View.GONE);
            return;
        }
        if (deviceAdapter == null) {
            deviceAdapter = new DeviceAdapter(deviceListView, devices);
            deviceListView.setAdapter(deviceAdapter);
        } else if (refreshIndex == null || refreshIndex.size() <= 0) {
            for (int j = 0; j < devices.size(); j++) {
                if (devices.get(j).refresh == true) {
                    deviceAdapter.notifyItemChanged(j);
                }
            }
        } else {
            for (int j = 0; j < refreshIndex.size(); j++) {
                deviceAdapter.notifyItemChanged(refreshIndex.get(j));
            }
        }
        // Sets the row action listener on each refresh, so the adapter has it before the list
        // first becomes visible.
        deviceAdapter.setListener(itemClickListener);
        noDeviceLayout.setVisibility(View.GONE);
        deviceListView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        // The reconnect link is registered for clicks but has no case here, so clicks on it do
        // nothing.
        switch (v.getId()) {
        case R.id.ibtn_camera_add_device:
            onAddDeviceClick();
            break;
        case R.id.ibtn_camera_config_net:
            onConfigNetClick();
            break;
        case R.id.ibtn_camera_scan:
            onScanClick();
            break;
        }
    }

    /**
     * Users who are not social-login accounts are sent to the email login screen before they can
     * add a device.
     */
    private void onAddDeviceClick() {
        if (!CloudConfig.curUser().isSocialLogin()) {
            startActivity(new Intent(context3, LoginEmailActivity.class));
        } else {
            startActivity(new Intent(context3, ChooseDeviceActivity.class));
        }
    }

    private void onScanClick() {
        if (!CloudConfig.curUser().isSocialLogin()) {
            startActivity(new Intent(context3, LoginEmailActivity.class));
        } else {
            // With the camera permission already held the scanner opens at once; otherwise it
            // opens only after the runtime request is granted.
            boolean cameraGet = EmailUtil.hasPermission(getActivity(), Manifest.permission.CAMERA);
            Log.d("VEyes_TabCameraFragment", "camera permission:" + cameraGet);
            if (!cameraGet) {
                requestCameraPermission(Manifest.permission.CAMERA);
            } else {
                Intent intent = new Intent(context3, CaptureActivity.class);
                startActivityForResult(intent, REQUEST_CODE);
            }
        }
    }

    private void onConfigNetClick() {
        // A new dialog is built on each click and kept in the field so event type 8 can push fresh
        // devices into the open one.
        deviceOnlineDialog = new DeviceOnlineDialog(context3);
        deviceOnlineDialog.setDevices(dialogDeviceList);
        deviceOnlineDialog.show();
    }

    /**
     * Asks for the given permissions through RxPermissions; on a grant it opens the scanner with
     * REQUEST_CODE, and on a denial nothing happens.
     */
    private void requestCameraPermission(String... permissions) {
        RxPermissions rxPermissions = new RxPermissions(getActivity());
        rxPermissions.request(permissions).subscribe(new Consumer<Boolean>() {
            @Override
            public void accept(Boolean granted) throws Exception {
                if (granted) {
                    Intent intent = new Intent(context3, CaptureActivity.class);
                    startActivityForResult(intent, REQUEST_CODE);
                }
            }
        });

    }

    /**
     * Collects devices whose usertype is 1 and whose status is online or suspend; if any match, an
     * UpdateManager starts on them and is kept for destruction in onDestroy. An empty device list
     * returns at once.
     */
    private void checkUpgrades() {
        if (devices == null || upgradableDevices == null) {
            return;
        }
        if (devices.size() == 0) {
            return;
        }
        upgradableDevices.clear();
        for (int i = 0; i < devices.size(); i++) {
            if (devices.get(i).getUsertype() == 1) {
                if (devices.get(i).getStatus() == CloudDeviceInfo.DEVICE_STATUS_ONLINE
                        || devices.get(i).getStatus() == CloudDeviceInfo.DEVICE_STATUS_SUSPEND) {
                    upgradableDevices.add(devices.get(i));
                }
            }
        }
        if (upgradableDevices.size() != 0) {
            Log.d(TAG, "start get body upgrade check...");
            upgradeChecker = new UpdateManager(context3, upgradableDevices, null);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult : " + "requestCode : " + requestCode + "..." + "resultCode : " + resultCode);
        // Cancelled scans and results for other request codes are ignored.
        if (requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            Bundle bundle = data.getExtras();
            String result = bundle.getString("result");
            Log.d(TAG, "onActivityResult : " + "result : " + result);
            // A share code needs all three markers. The text is split on "?" and each part on "=";
            // only parts giving exactly two pieces become entries. For
            // "s?deviceid=D1?t=T9?time=100" the leading "s" is skipped and the map holds
            // deviceid=D1, t=T9, time=100.
            if (result.contains("deviceid=") && result.contains("t=") && result.contains("time=")) {
                Map<String, String> paramList = new HashMap<>();
                String[] params = result.split("\\?");
                for (int i = 0; i < params.length; i++) {
                    String param[] = params[i].split("=");
                    if (param.length != 2) {
                        continue;
                    }
                    paramList.put(param[0], param[1]);
                }
                Log.d(TAG, "parsed share qrcode params: " + paramList.toString());
                String time = paramList.get("t");
                String utc = paramList.get("time");
                String deviceid = paramList.get("deviceid");
                String sign = paramList.get("dstoken");
                // Rejects the code only when both t and dstoken are missing; a negative return
                // from the share request below is also shown as a bad format.
                if (time == null && sign == null) {
                    VEyesApplication.showToast(R.string.msg_wrong_format_qrcode);
                    return;
                }
                if (CloudUtil.getInstance().clientDeviceShareReq(time, sign, utc, deviceid) < 0) {
                    VEyesApplication.showToast(R.string.msg_wrong_format_qrcode);
                    return;
                }
            } else if (result.contains("\"platform\":\"VPaiHome\"") && result.contains("\"func\":\"pclogin\"")) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        byte[] postData;
                        try {
                            // Finds the value of the token key by text search: from the t of
                            // "token", adding 5 plus 1 lands past the key's closing quote, and the
                            // next quote opens the value. For "token":"abc" this gives index1 at a
                            // and index2 at the closing quote, so token is abc.
                            int index1 = result.indexOf("\"", result.indexOf("token") + ("token").length() + 1) + 1;
                            int index2 = result.indexOf("\"", index1);
                            String token = result.substring(index1, index2);
                            // The pair code is generated from the token with a fixed prefix; the
                            // result's ISO-8859-1 bytes are then read back as UTF-8 text.
                            String pairWithUnencryptedToken = "saltforpc" + token;
                            String pair = new String(new PairCodeGenerator(pairWithUnencryptedToken).generate()
                                    .getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                            postData = String.format("{\"token\":\"%s\", \"userUUID\":\"%s\", \"pair\":\"%s\"}", token,
                                    ((CloudConfig.curUser()).unionid), pair).getBytes();
                        } catch (Exception e) {
                            VEyesApplication.showToast(R.string.msg_wrong_format_qrcode);
                            return;
                        }
                        try {
                            URL url = new URL("https://iot.vendor-cloud.example/pcapi/scan_token");
                            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                            urlConnection.setConnectTimeout(5000);
                            urlConnection.setReadTimeout(5000);
                            urlConnection.setRequestMethod("POST");
                            urlConnection.setDoOutput(true);
                            // Fixed-length streaming needs the exact body size, so postData must
                            // be complete before the connection is opened.
                            urlConnection.setFixedLengthStreamingMode(postData.length);
                            urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                            urlConnection.connect();
                            try (OutputStream os = urlConnection.getOutputStream()) {
                                os.write(postData);
                            }

                            BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                            StringBuffer body = new StringBuffer();
                            String line;
                            while ((line = in.readLine()) != null) {
                                body.append(line);
                            }
                            in.close();
                            // Treats any response body without "ret":0 as a failure; the thrown
                            // exception lands in the catch below, which shows the invalid-token
                            // toast.
                            if (!body.toString().contains("\"ret\":0")) {
                                throw new RuntimeException();
                            }
                            VEyesApplication.showToast("Success!");
                        } catch (Exception e) {
                            try {
                                VEyesApplication.showToast("Invalid token.");
                            } catch (Exception e1) {
                                VEyesApplication.showToast(R.string.msg_wrong_format_qrcode);
                            }
                        }
                    }
                }).start();
            } else {
                VEyesApplication.showToast(R.string.msg_wrong_format_qrcode);
            }
        }
    }

    /**
     * Row action handler given to the adapter in refreshList; i is the row index in devices.
     */
    DeviceAdapter.OnDeviceActionListener itemClickListener = new DeviceAdapter.OnDeviceActionListener() {
        @Override
        public void onSnapshotClick(int i) {
            final CloudDeviceInfo device = devices.get(i);
            // Nothing opens without a live cloud socket connection; only a network error toast is
            // shown.
            if (CloudUtil.getInstance().getSTCPConn() == null || !CloudUtil.getInstance().getSTCPConn().isConnected()) {
                VEyesApplication.showToast(R.string.network_error);
            } else {
                // For an offline device, usertype 0 and AP box devices only get a toast; other
                // devices get a dialog offering to make a setup QR code.
                if (CloudDeviceInfo.DEVICE_STATUS_OFFLINE == device.getStatus()) {
                    if (device.getUsertype() == 0 || device.isApBox()) {
                        VEyesApplication.showToast(R.string.cloud_device_offline);
                    } else {
                        new AlertDialog.Builder(getActivity(),
                                AlertDialog.THEME_HOLO_DARK)
                                .setTitle(getString(R.string.app_name))
                                .setMessage(getString(R.string.quick_set_qr_code))
                                .setIcon(R.drawable.ic_launcher)
                                .setCancelable(false)
                                .setNegativeButton(getString(R.string.cancel),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog,
                                                    int which) {
                                                dialog.dismiss();
                                            }
                                        })
                                .setPositiveButton(getString(R.string.ok),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog,
                                                    int which) {
                                                dialog.dismiss();
                                                Intent intent = new Intent(getActivity(),
                                                        MakeQrCodeActivity.class);
                                                int deviceType = 0;
                                                // Maps the device category to the type code
                                                // MakeQrCodeActivity receives, e.g. "doorbell" gives
                                                // 2 and any unlisted category gives 0.
                                                switch (device.cat) {
                                                case "batcam":
                                                    deviceType = 1;
                                                    break;
                                                case "doorbell":
                                                    deviceType = 2;
                                                    break;
                                                case "lock":
                                                    deviceType = 6;
                                                    break;
                                                case "panocam":
                                                    deviceType = 3;
                                                    break;
                                                default:
                                                    deviceType = 0;
                                                    break;
                                                }
                                                intent.putExtra("device_type", deviceType);
                                                startActivity(intent);
                                            }
                                        }).create().show();
                    }
                } else if (CloudDeviceInfo.DEVICE_STATUS_UPGRADE_PREPARING != device.getStatus()
                        && CloudDeviceInfo.DEVICE_STATUS_UPGRADING != device.getStatus()
                        && CloudDeviceInfo.DEVICE_STATUS_UPGRADING_OK != device.getStatus()) {
                    Intent intent = new Intent(getActivity(), PreviewActivity.class);
                    intent.putExtra("CloudDeviceInfo", device);
                    intent.putExtra("LiveTriggerStart", System.currentTimeMillis());
                    // For a suspended device the 1280x720 preview request is sent before the
                    // preview screen starts, and the livespeedup extra tells that screen it was
                    // sent.
                    if (device.getStatus() == CloudDeviceInfo.DEVICE_STATUS_SUSPEND) {
                        CloudUtil.getInstance().previewVideo(device.getDeviceid(), 0, 1280, 720);
                        intent.putExtra("livespeedup", true);
                    }
                    getActivity().startActivity(intent);
                } else {
                    VEyesApplication.showToast(R.string.msg_push_usb_camera_tip);
                }
            }
        }
    };

    /**
     * Handler bound to the looper of the thread that creates the fragment; event handlers post
     * here rather than redrawing the list directly.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_REFRESH_CAMERAS:
                Bundle bundle = msg.getData();
                ArrayList<Integer> refreshIndex = bundle.getIntegerArrayList("refresh_index");
                refreshList(refreshIndex);
                // After a refresh, any firmware changes found by event type 3 are reported once in
                // a single toast, and the list is emptied after the message is built.
                if (upgradedDevices.size() == 0) {
                    break;
                }
                StringBuffer message = new StringBuffer();
                message.append(getString(R.string.app_name) + ":");
                for (int i = 0; i < upgradedDevices.size(); ++i) {
                    int fw_val = upgradedDevices.get(i).getFirmware();
                    // Splits the firmware number into three decimal parts, e.g. 213 gives 2.1.3
                    // and 1024 gives 10.2.4; the device name is used, or the serial number when
                    // the name is empty.
                    int version_major = fw_val / 100;
                    int version_minor = (fw_val - version_major * 100) / 10;
                    int version_point = (fw_val) % 10;
                    message.append("\n" + (upgradedDevices.get(i).getDevicename().length() != 0 ? upgradedDevices.get(i).getDevicename()
                            : upgradedDevices.get(i).getSerialnum()) + "\n" + getString(R.string.msg_update_finished)
                            + "\n" + getString(R.string.new_version) + ":" + version_major + "." + version_minor + "."
                            + version_point + "\n");
                }
                upgradedDevices.clear();
                VEyesApplication.toastHelper.showToast(message.toString(), 1);
                break;
            case INSTALL_BODY_FW_FAIL:
                int result = msg.arg1;
                AlertBuilders.CustomAlertBuilder builder = new AlertBuilders.CustomAlertBuilder(context3);
                builder.setTitle(android.R.string.dialog_alert_title);
                // A value of -6 selects the battery message; any other value selects the generic
                // update failure message.
                if (result == -6) {
                    builder.setMessage(R.string.msg_update_battery_notenough);
                } else {
                    builder.setMessage(R.string.msg_update_fail);
                }
                // The listener body is empty; the dialog's standard button handling closes it.
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                AlertDialog dialog = builder.create();
                // Touching outside does not close the failure dialog, so the user must press OK.
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
                break;
            case 1001:
                // Drops any pending 1002 messages from this handler's queue.
                this.removeMessages(1002);
                break;
            case 1004:
                loadDevices();
                break;
            default:
                break;
            }
        }
    };

    /**
     * Delivered on the main thread by EventBus, so the views can be changed directly. Each case is
     * chosen by the event's type number and changes devices, the status bar, or opens a screen.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void EventOnCloudSocketEvent(CloudEvent cloudEvent) {
        String peer;
        int ret;
        if (cloudEvent == null) {
            return;
        }
        JSONObject jso;
        switch (cloudEvent.getType()) {
        // Replaces devices with the stored list and redraws every row; an empty stored list goes
        // through loadDevices instead. Both paths then hide the connection status bar.
        case 1: {
            List<CloudDeviceInfo> tempList = CloudConfig.getCloudStorage().getDevices();
            if (tempList.size() != 0) {
                devices.clear();
                devices.addAll(tempList);
                ArrayList<Integer> refreshIndex = new ArrayList<>();
                for (int i = 0; i < tempList.size(); i++) {
                    refreshIndex.add(i);
                }
                Message msg = new Message();
                msg.what = MSG_REFRESH_CAMERAS;
                Bundle bundle = new Bundle();
                bundle.putIntegerArrayList("refresh_index", refreshIndex);
                msg.setData(bundle);
                handler.sendMessage(msg);
            } else {
                loadDevices();
            }
            connectStatusText.setVisibility(View.GONE);
            loadingImage.setVisibility(View.GONE);
            connectStatusView.setVisibility(View.GONE);
            break;
        }
        case 2:
            connectStatusText.setVisibility(View.GONE);
            loadingImage.setVisibility(View.GONE);
            connectStatusView.setVisibility(View.GONE);
            reconnectText.setVisibility(View.GONE);
            break;
        case 3: {
            // In AP mode the first incoming device is merged into devices through
            // updateDeviceList; otherwise devices is replaced by the event's list, and the adapter
            // is notified and reset while the list is still empty.
            if (cloudEvent.apmode && cloudEvent.getDeviceList() != null && cloudEvent.getDeviceList().size() > 0) {
                CloudDeviceInfo incomingDevice = (CloudDeviceInfo) cloudEvent.getDeviceList().get(0);
                CloudDeviceInfo.updateDeviceList(devices, incomingDevice);
                deviceAdapter.setDevices(devices);
            } else {
                devices.clear();
                if (deviceAdapter != null) {
                    deviceAdapter.notifyDataSetChanged();
                    deviceListView.setAdapter(deviceAdapter);
                }
                devices.addAll(cloudEvent.getDeviceList());
            }

            // Compares devices with the stored list by serial number before the save below
            // overwrites it: a status change adds the row index for redraw, and a firmware change
            // queues the device for the upgrade toast.
            ArrayList<Integer> refreshIndex = new ArrayList<Integer>();
            List<CloudDeviceInfo> tempList = CloudConfig.getCloudStorage().getDevices();
            for (int i = 0; i < devices.size(); i++) {
                CloudDeviceInfo info = devices.get(i);
                for (int j = 0; j < tempList.size(); j++) {
                    if (info.serialnum.equals(tempList.get(j).serialnum)) {
                        if (info.status != tempList.get(j).status) {
                            refreshIndex.add(i);
                        }
                        Log.d("VEyes_TabCameraFragment", "fw bondlist info.firmware: " + info.firmware
                                + " local.firmware: " + tempList.get(j).firmware);
                        if (info.firmware != tempList.get(j).firmware) {
                            upgradedDevices.add(info);
                        }
                    }
                }
            }
            CloudConfig.getCloudStorage().saveDevices(devices);
            Message msg1 = new Message();
            msg1.what = MSG_REFRESH_CAMERAS;
            Bundle bundle = new Bundle();
            bundle.putIntegerArrayList("refresh_index", refreshIndex);
            msg1.setData(bundle);
            handler.sendMessage(msg1);
            break;
        }
        case 5:
            if (CloudConfig.curUser().isSocialLogin()) {
                // Only logged-in users see the network error bar, and it is not shown once
                // CloudUtil reports it is destroyed.
                connectStatusText.setText(getResources().getString(R.string.network_error));
                loadingImage.setVisibility(View.GONE);
                if (!CloudUtil.getInstance().isDestroy()) {
                    connectStatusText.setVisibility(View.VISIBLE);
                    connectStatusView.setVisibility(View.VISIBLE);
                }
            } else {
                connectStatusText.setVisibility(View.GONE);
                loadingImage.setVisibility(View.GONE);
                connectStatusView.setVisibility(View.GONE);
            }
            break;
        case 6:
            jso = cloudEvent.getJso();
            // The msg field picks the case; in the upgrade branch below peer still holds this msg
            // value, not a device id.
            peer = jso.optString("msg");
            if (peer.equals("getbattery")) {
                peer = jso.optString("peer");
                int percent = jso.optInt("percent");
                int state = jso.optInt("state", 0);
                for (int i = 0; i < devices.size(); i++) {
                    CloudDeviceInfo info = devices.get(i);
                    if (peer.equals(info.deviceid)) {
                        // Sets the battery level and the refresh flag on each matching device; the
                        // refresh that follows has no index list, so only flagged rows are
                        // redrawn.
                        info.battery = percent;
                        info.refresh = true;
                        CloudConfig.getCloudStorage().updateDevice(peer, info);
                    }
                }
                handler.sendEmptyMessage(MSG_REFRESH_CAMERAS);
            } else {
                peerDeviceId = jso.optString("peer");
                ret = jso.optInt("ret");
                int progress = jso.optInt("progress");
                // A negative progress means an install failure; removing pending failure messages
                // first means repeated failures within one second produce one dialog, shown after
                // a one-second delay.
                if (progress < 0) {
                    handler.removeMessages(INSTALL_BODY_FW_FAIL);
                    Message msg = new Message();
                    msg.what = INSTALL_BODY_FW_FAIL;
                    msg.arg1 = progress;
                    handler.sendMessageDelayed(msg, 1000L);
                } else if (ret == 0 && peer.equals("deviceupgradestatus")) {
                    for (int i = 0; i < deviceAdapter.getDevices().size(); i++) {
                        if (devices.get(i).getDeviceid().equals(peerDeviceId)) {
                            // Progress 100 marks the upgrade finished; lower values keep the
                            // device in the upgrading state, and the percent is stored either way.
                            if (progress == 100) {
                                devices.get(i).setStatus(CloudDeviceInfo.DEVICE_STATUS_UPGRADING_OK);
                            } else {
                                devices.get(i).setStatus(CloudDeviceInfo.DEVICE_STATUS_UPGRADING);
                            }
                            devices.get(i).setPercent(progress);
                            break;
                        }
                    }
                    deviceAdapter.setDevices(devices);
                    deviceAdapter.notifyDataSetChanged();
                }
            }
            break;
        case 7:
            devices.clear();
            // With devices empty, the refresh shows the empty layout.
            handler.sendEmptyMessage(MSG_REFRESH_CAMERAS);
            break;
        case 8:
            dialogDeviceList.clear();
            // This list fills the online-devices dialog, the open one and the next one.
            dialogDeviceList.addAll(cloudEvent.getDeviceList());
            if (deviceOnlineDialog != null) {
                deviceOnlineDialog.setDevices(dialogDeviceList);
            }
            break;
        case 11:
            // The login screen is opened on top of this one when this event arrives.
            LogHelper.logWithCaller("token expired, startLoginActivity");
            startActivity(new Intent(context3, LoginEmailActivity.class));
            break;
        case 14: {
            jso = cloudEvent.getJso();
            String deviceid = jso.optString("deviceid");
            // An event without a device id is ignored.
            if (deviceid.length() == 0) {
                Log.e(TAG, "no device id get, error and return!");
                return;
            }
            if (jso.optInt("bondtype") == 1) {
                int bondStatus = jso.optInt("bondstatus");
                Log.d(TAG, "debug try to set nick status:" + bondStatus);
                // Only bondtype 1 with a bondstatus other than 1 or 2 opens the nickname screen,
                // and not while CloudUtil is in AP mode.
                if (bondStatus == 2 || bondStatus == 1) {
                    return;
                }
                if (!CloudUtil.getInstance().isApMode()) {
                    Intent intent = new Intent(context3, SetNickActivity.class);
                    intent.putExtra("deviceid", deviceid);
                    startActivity(intent);
                }
            }
            break;
        }
        case 15:
            jso = cloudEvent.getJso();
            int status = jso.optInt("status");
            peerDeviceId = jso.optString("deviceid");
            // Only the upgrade preparing and upgrading statuses are applied to the matching
            // device; other statuses are dropped.
            if (CloudDeviceInfo.DEVICE_STATUS_UPGRADE_PREPARING != status
                    && CloudDeviceInfo.DEVICE_STATUS_UPGRADING != status) {
                break;
            }
            for (int i = 0; i < deviceAdapter.getDevices().size(); i++) {
                if (devices.get(i).getDeviceid().equals(peerDeviceId)) {
                    devices.get(i).setStatus(status);
                    break;
                }
            }
            deviceAdapter.setDevices(devices);
            deviceAdapter.notifyDataSetChanged();
            break;
        case 16:
            // Shows the connecting message with the loading image and hides the reconnect link.
            connectStatusText.setText(getResources().getString(R.string.connecting_server));
            connectStatusText.setVisibility(View.VISIBLE);
            loadingImage.setVisibility(View.VISIBLE);
            connectStatusView.setVisibility(View.VISIBLE);
            reconnectText.setVisibility(View.GONE);
            break;
        case 18:
            jso = cloudEvent.getJso();
            peer = jso.optString("deviceid");
            String nick = jso.optString("nick");
            // Renames the first device whose id matches and redraws the whole list.
            for (int i = 0; i < deviceAdapter.getDevices().size(); i++) {
                if (devices.get(i).getDeviceid().equals(peer)) {
                    devices.get(i).setDevicename(nick);
                    break;
                }
            }
            deviceAdapter.setDevices(devices);
            deviceAdapter.notifyDataSetChanged();
            break;
        case 20: {
            // Applies the event's statuses to devices, then posts a refresh with no index list.
            CloudDeviceInfo.updateStatus(devices, cloudEvent.getDeviceList());
            deviceAdapter.setDevices(devices);
            Message msg = new Message();
            msg.what = MSG_REFRESH_CAMERAS;
            handler.sendMessage(msg);
            // Runs once per fragment instance: starts the upgrade check, then registers the push
            // token.
            if (firstLoad) {
                firstLoad = false;
                checkUpgrades();
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context3);
                String refreshedToken = FirebaseInstanceId.getInstance().getToken();
                int pushtype = sharedPreferences.getInt("pushtype", -1);
                // With pushtype unset (-1) or 0, a logged-in user's Firebase token is saved with
                // the "A:" prefix and sent to the cloud; commit writes the preference
                // synchronously.
                if (refreshedToken != null && CloudConfig.curUser().isSocialLogin() && pushtype <= 0) {
                    Log.d(TAG, "Refreshed token");
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("pushtoken", "A:" + refreshedToken);
                    editor.commit();
                    CloudUtil.getInstance().pushTokenUpdate(CloudConfig.curUser(), "A:" + refreshedToken);
                }
                // A stored token with the "M:" or "H:" prefix is re-sent as is; an "A:" token just
                // saved does not match these prefixes, so it is not sent twice.
                String pushtoken = sharedPreferences.getString("pushtoken", "");
                if (pushtoken.startsWith("M:") || pushtoken.startsWith("H:")) {
                    CloudUtil.getInstance().pushTokenUpdate(CloudConfig.curUser(), pushtoken);
                }
            }
            break;
        }
        case 21: {
            List<CloudDeviceInfo> oldList = CloudConfig.getCloudStorage().getDevices();
            ArrayList<Integer> arrayList = new ArrayList<>();
            for (int j = 0; j < devices.size(); j++) {
                CloudDeviceInfo dst = devices.get(j);
                for (int i = 0; i < oldList.size(); i++) {
                    if (dst.deviceid.equals(oldList.get(i).deviceid)) {
                        // Copies the stored lastlowbatt onto a device when its lasttime is not
                        // after it, and marks that row for redraw; e.g. lasttime 100 and stored
                        // lastlowbatt 120 copies 120.
                        if (dst.lasttime <= oldList.get(i).lastlowbatt) {
                            dst.setLastlowbatt(oldList.get(i).lastlowbatt);
                            arrayList.add(j);
                        }
                    }
                }
            }
            // Nothing changed, so no refresh is posted.
            if (arrayList.size() == 0) {
                break;
            }
            Message msg = new Message();
            msg.what = MSG_REFRESH_CAMERAS;
            Bundle bundle = new Bundle();
            bundle.putIntegerArrayList("refresh_index", arrayList);
            msg.setData(bundle);
            handler.sendMessage(msg);
            break;
        }
        case 31:
            // Shows the server-blocked text for logged-in users and hides the loading image; the
            // text view's own visibility is not changed here.
            if (CloudConfig.curUser().isSocialLogin()) {
                connectStatusText.setText(getResources()
                        .getString(R.string.server_blocked));
                loadingImage.setVisibility(View.GONE);
                connectStatusView.setVisibility(View.VISIBLE);
            }
            break;
        default:
            break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void EventOnRefreshBitmapEvent(EmptyCameraLibrary refreshEvent) {
        if (refreshEvent == null)
            return;
        else if (deviceAdapter != null) {
            deviceAdapter.notifyDataSetChanged();
        }
    }

}
