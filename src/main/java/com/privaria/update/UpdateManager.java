/*
 * Checks over HTTPS whether any device in a list has a firmware upgrade, and offers one upgrade in
 * a dialog. Construction schedules message 101 on uiHandler two seconds later; that hands the
 * network check to a private HandlerThread, which builds a JSON request from the devices and posts
 * it. The response reports devices to UpdateCallback and queues message 100 for the first
 * upgradable one. The handler for that message shows the dialog, whose OK button starts the
 * upgrade through CloudUtil. destroy quits the web thread once the response is handled, on cancel,
 * and on some early exits.
 */
package com.privaria.update;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.Html;
import android.util.Log;

import com.pelvevan.veyes.MainActivity;
import com.pelvevan.veyes.R;
import com.privaria.VEyesApplication;
import com.privaria.cloud.CloudDeviceInfo;
import com.privaria.cloud.CloudUtil;
import com.privaria.utils.ChannelConfig;
import com.privaria.utils.HttpRequestManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateManager {
    private static final String TAG = "a";
    /**
     * Holds the last built dialog, so showUpgradeDialog can skip a new one while it is showing.
     */
    private Dialog dialog;
    private UpdateCallback callback;
    private Context context;
    private ArrayList<CloudDeviceInfo> devices;
    /**
     * Set only when the device list is non-empty; it runs the connectivity check and the request
     * on webThread.
     */
    private Handler webHandler;
    private HandlerThread webThread;
    private Object lock = new Object();
    /**
     * When false, check results still reach the callback but no dialog is shown.
     */
    private boolean dialogEnabled = true;
    /**
     * The no-argument Handler binds to the constructing thread's Looper, so this class must be
     * created on a thread that has one; dialogs are shown on that thread.
     */
    private Handler uiHandler = new Handler() {

        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 100:
                    UpdateManager.this.uiHandler.removeMessages(100);
                    int i = UpdateManager.this.showUpgradeDialog(message);
                    // Of the values showUpgradeDialog returns, only -1 (no device object) leads to
                    // destroy here; 0 and -2 leave the thread running.
                    if (i != -3 && i != -2 && i != 0)
                        UpdateManager.this.destroy();
                    break;
                case 101:
                    UpdateManager.this.uiHandler.removeMessages(101);
                    UpdateManager.this.checkNetwork();
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Read by showUpgradeDialog and the OK button; when it is true, OK returns without starting an
     * upgrade.
     */
    private boolean batteryLow = false;

    public UpdateManager(Context context, ArrayList<CloudDeviceInfo> arraylist, UpdateCallback updatecallback) {
        dialogEnabled = true;
        init(context, arraylist, updatecallback);
    }

    /**
     * The flag becomes dialogEnabled; the other constructor always enables the dialog.
     */
    public UpdateManager(Context context, ArrayList<CloudDeviceInfo> arraylist, UpdateCallback updatecallback, boolean flag) {
        dialogEnabled = flag;
        init(context, arraylist, updatecallback);
    }

    private void init(Context context, ArrayList<CloudDeviceInfo> arraylist, UpdateCallback updatecallback) {
        Log.d(TAG, "UpdateManager()");
        // An empty list returns before context, callback, thread or handlers are set, so no check
        // is ever scheduled.
        if (arraylist.size() == 0)
            return;
        this.context = context;
        callback = updatecallback;
        webThread = new HandlerThread("Web Thread");
        // start must precede getLooper, which returns null for a thread that is not alive.
        webThread.start();
        webHandler = new Handler(webThread.getLooper());
        devices = arraylist;
        // start the check after a short delay
        uiHandler.sendEmptyMessageDelayed(101, 2000L);
    }

    public void destroy() {
        Log.d(TAG, "destory()");
        // Quitting the Looper discards anything still queued on webHandler.
        webThread.quit();
    }

    private void checkNetwork() {
        webHandler.post(new Runnable() {

            @Override
            public void run() {
                ConnectivityManager connectivitymanager = (ConnectivityManager) context.getSystemService("connectivity");
                if (connectivitymanager != null) {
                    NetworkInfo networkinfo = connectivitymanager.getActiveNetworkInfo();
                    // Only a CONNECTED state goes on to the request. Otherwise the run ends with
                    // no retry and without calling destroy.
                    if (networkinfo != null && networkinfo.getState() == NetworkInfo.State.CONNECTED) {
                        checkDevices(devices);
                        return;
                    }
                } else {
                    Log.d(TAG, "Error: network connectivity");
                    destroy();
                }
            }
        });
    }



    private void checkDevices(final ArrayList<CloudDeviceInfo> target) {
        Locale locale = context.getResources().getConfiguration().locale;
        String s = locale.getLanguage();
        String s1 = locale.getCountry();
        // A locale with an empty language falls back to "en".
        if (s.isEmpty())
            s = "en";
        try {
            int code = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        JSONArray jsonarray = new JSONArray();
        for (int i = 0; i < target.size(); i++) {
            JSONObject jsonobject = new JSONObject();
            CloudDeviceInfo info = target.get(i);
            try {
                jsonobject.put("manufactory", info.getManufacture());
                jsonobject.put("module", info.getModule());
                jsonobject.put("version", info.getFirmware());
                jsonobject.put("product", "VEyesBig");
                // An empty device name is replaced by the serial number.
                if (info.getDevicename().length() == 0)
                    jsonobject.put("devicename", info.getSerialnum());
                else
                    jsonobject.put("devicename", info.getDevicename());
                // isdiff is true only for devices whose category is "panocam".
                if (info.getCat().equals("panocam"))
                    jsonobject.put("isdiff", true);
                else
                    jsonobject.put("isdiff", false);
                jsonobject.put("sn", info.getSerialnum());
                jsonobject.put("deviceid", info.getDeviceid());
                jsonobject.put("mac", info.getMacaddress());
                // For example, zh_TW gives "tc", while zh_CN, zh_HK and other zh locales give
                // "sc"; every other language gives "en".
                if (s.contains("zh"))
                    if (s1.toUpperCase().contains("CN"))
                        jsonobject.put("language", "sc");
                    else if (s1.toUpperCase().contains("TW"))
                        jsonobject.put("language", "tc");
                    else
                        jsonobject.put("language", "sc");
                else
                    jsonobject.put("language", "en");
                // Added last, so a device whose fields throw JSONException is left out of the
                // array.
                jsonarray.put(jsonobject);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }

        JSONObject body = new JSONObject();
        try {
            body.put("devices", jsonarray);
        } catch (JSONException jsonexception) {
            jsonexception.printStackTrace();
        }
        // The posted body is the literal prefix "deviceupgrade" followed by the {"devices":[...]}
        // JSON.
        String body_str = (new StringBuilder()).append("deviceupgrade").append(body==null ? "" : body.toString()).toString();
        String url = (new StringBuilder()).append("https://iot-api.cloud.example/admin/api/").toString();
        if(ChannelConfig.debugOn){
            Log.d(TAG, "url:"+url);
            Log.d(TAG, "body:"+body_str);
        }
        try {
            HttpRequestManager.getInstance().requestHttpsPost(
                    body_str,
                    "https://iot-api.cloud.example/admin/api/",
                    new HttpRequestManager.HttpResponseCallback() {
                        @Override
                        public void onHttpResponse(String body) {
                            if(body!=null){
                                if(ChannelConfig.debugOn){
                                    Log.d(TAG, "VEyes check device body return ="+body);
                                }
                                try {
                                    JSONObject jsonObject = new JSONObject(body);
                                    // optInt returns 0 when "ret" is absent, so a missing code
                                    // counts as success. Any other value skips all devices.
                                    int ret = jsonObject.optInt("ret");
                                    if(ret==0){
                                        JSONArray devices = jsonObject.getJSONArray("devices");
                                        for(int i=0;i<devices.length();i++){
                                            JSONObject device = devices.getJSONObject(i);
                                            // optBoolean defaults to false, so a device without
                                            // "canupgrade" is not offered.
                                            boolean canUpgrade = device.optBoolean("canupgrade");
                                            if(callback!=null){
                                                callback.onCheckResult(canUpgrade, device);
                                            }
                                            // The loop stops at the first upgradable device. For
                                            // example, with flags [false, true, true] the callback
                                            // runs twice and the dialog targets index 1.
                                            if(canUpgrade){
                                                Message msg = new Message();
                                                msg.what = 100;
                                                msg.obj = device;
                                                Log.d(TAG, "firmware upgrade checked to show dialog");
                                                uiHandler.removeMessages(100);
                                                // Going through uiHandler moves dialog display onto
                                                // its thread, whatever thread this response arrives
                                                // on.
                                                uiHandler.sendMessageDelayed(msg, 1000);
                                                break;
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    Log.e(TAG,e.getMessage());
                                }
                            }else{
                                Log.d(TAG, "VEyes check device body return error");
                            }
                            // Runs for both null and parsed responses; a queued message 100 still
                            // reaches uiHandler, which the quit does not affect.
                            destroy();
                        }});
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Shows the upgrade dialog for the device JSON in message.obj. It returns 0 when the dialog is
     * shown or skipped because another dialog is up, -2 when dialogs are disabled, and -1 when
     * there is no device.
     */
    private int showUpgradeDialog(Message message) {
        if (dialog != null && dialog.isShowing())
            return 0;
        
        // Message 100 was already removed, so a device skipped here is not offered again during
        // this check.
        if (MainActivity.policyDialogShown) {
            return 0;
        }
        if (!dialogEnabled)
            return -2;
        if (message.obj == null)
            return -1;
        
        if(batteryLow){
            Log.d(TAG, "Battery too low , upgrade???");
            context.getString(R.string.upgrade_battery_low);
        }

        // optString yields "" for a missing key, so a missing or empty changelog becomes a single
        // space.
        String changelog = ((JSONObject) message.obj).optString("changelog");
        if (changelog == null)
            changelog = "" + " ";
        else if (changelog.isEmpty())
            changelog = "" + " ";
        String strDevicename = ((JSONObject) message.obj).optString("devicename");
        final String strDeviceid = ((JSONObject) message.obj).optString("deviceid");
        final String url = ((JSONObject) message.obj).optString("url");
        final String url2 = ((JSONObject) message.obj).optString("url2");
        final int version = ((JSONObject) message.obj).optInt("version");
        int v3 = version%10;
        int v2 = version/10%10;
        // The version packs one digit per part: 123 becomes "1.2.3", and 1024 keeps only its last
        // three digits, giving "0.2.4".
        int v1=version/100%10;
        String versionString = String.valueOf(v1+"."+v2+"."+v3);

        AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_DARK);
        builder.setTitle(R.string.msg_update_dlg_title);
        String msg = context.getString(R.string.msg_update_dlg_firmware)
                    + "<font color=#ffffff><br/><br/>"
                    + strDevicename
                    + "<br/>"
                    + context.getString(R.string.new_version)
                    + versionString
                    + " "
                    + context.getString(R.string.msg_upgrade_loginfo)
                    + "<br/>"
                    + changelog + "</font><br/>";
        // The device name and changelog are inserted into the HTML unescaped, so any markup in
        // them is rendered.
        builder.setMessage(Html.fromHtml(msg));
        builder.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        // With low battery, OK only writes mShowing as false and returns without
                        // upgrading.
                        if(batteryLow){
                            try {
                                Field field = dialog.getClass().getSuperclass()
                                        .getDeclaredField("mShowing");
                                field.setAccessible(true);
                                // 将mShowing变量设为false，表示对话框已关闭
                                field.set(dialog, false);

                            } catch (Exception e2) {
                                e2.printStackTrace();
                            }
                            return;
                        }
                		try {
                		    // Reflects on the superclass of the dialog's runtime class; if that
                		    // fails the stack trace is printed and the upgrade still goes ahead.
                		    Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing" );
                		    field.setAccessible( true );
                		    field.set(dialog, true);
                		} catch (Exception e) {
                		    e.printStackTrace();
                		}
                        VEyesApplication.showToast(R.string.msg_update_preparing);
                        // Passes both download URLs and the raw packed version integer to the
                        // upgrade request.
                        CloudUtil.getInstance().deviceUpgrade(strDeviceid, url, url2, version);
                    }
                });
        builder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialoginterface, int i) {
                        // Cancel quits the web thread; the dialog itself is dismissed by the
                        // framework.
                        destroy();
                    }
                });
        // lock is only taken here.
        synchronized (lock) {
            dialog = builder.create();
            // Touches outside the dialog do not close it, so it is answered through its buttons.
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
        return 0;
    }

    /**
     * onCheckResult runs once for each device in a successful response, up to and including the
     * first upgradable one, with flag set to that device's canupgrade value.
     */
    public static interface UpdateCallback {

        public abstract void onCheckResult(boolean flag, JSONObject jsonobject);
    }
}
