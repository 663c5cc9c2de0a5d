/*
 * Checks a server for a newer app build, downloads its APK and offers to install it, through
 * dialogs built once in the constructor. init must run before getInstance returns anything but
 * null. checkUpgrade either reuses a result cached in shared preferences for up to an hour or
 * sends a GET with a JSON query and caches the reply. It then shows the download offer, the
 * install offer if a new enough APK is already on disk, or the "latest version" dialog.
 * HttpDownloadManager calls back into onStart, onProgress and onComplete, and all dialog work is
 * posted through the handler.
 */
package com.privaria.utils;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.pelvevan.veyes.R;
import com.privaria.AppPrefs;
import com.privaria.VEyesApplication;
import com.privaria.cloud.CloudConfig;
import com.privaria.cloud.CloudEvent;
import com.privaria.widget.dialogs.AlertBuilders;

import java.io.File;
import java.util.Date;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class OnlineUpgradeManager implements HttpDownloadManager.DownloadListener {

    private static final String TAG = "VEyes_OnlineUpgradeManager";
    private static OnlineUpgradeManager instance;

    /**
     * Static, so it keeps the path set by the most recently constructed instance; getDownloadDir
     * and both APK path builders read it.
     */
    private static String downloadDir = AppPrefs.apkDir;

    private Context context;
    /**
     * Created with no looper argument, so it posts to the thread that constructed the manager;
     * download and HTTP callbacks use it to touch dialogs there.
     */
    private Handler handler = new Handler();
    private DownloadTask downloadTask = null;
    /**
     * True between onStart and onComplete; while set, checkUpgrade only reopens the progress
     * dialog instead of checking again.
     */
    private boolean downloading = false;
    /**
     * Once destroy sets this, the download callbacks return at once and touch no state or dialog;
     * only a new init gives a fresh instance with it cleared.
     */
    private boolean destroyed = false;

    /**
     * Installed version code, or 0 if the lookup failed, in which case any positive server version
     * counts as newer.
     */
    private int versionCode = 0;
    private String language = "";

    private AlertBuilders.CustomAlertBuilder upgradeDialogBuilder;
    private AlertBuilders.CustomAlertBuilder newVersionBuilder;
    private Dialog upgradeDialog;
    private Dialog newVersionDialog;
    private Dialog latestDialog;
    private ProgressDialog progressDialog;

    /**
     * Set only when a newer version is found; the download button reads its url, so it must be set
     * before newVersionDialog is shown.
     */
    private UpgradeInfo upgradeInfo;

    public interface DismissListener {
        void onDismissed();
    }

    /**
     * Called when the install, latest-version or new-version dialog is dismissed, whichever button
     * closed it; the progress dialog does not call it.
     */
    private DismissListener dismissListener;

    private OnlineUpgradeManager(final Context context) {
        this.context = context;

        // External cache is preferred and internal cache is the fallback; if both are null,
        // downloadDir keeps its AppPrefs default.
        File externalDir = context.getExternalCacheDir();
        if (externalDir == null) externalDir = context.getCacheDir();
        if (externalDir != null)
            downloadDir = externalDir.getAbsolutePath() + "/download";

        versionCode = getVersionCode();
        language = getLanguage();

        upgradeDialogBuilder = new AlertBuilders.CustomAlertBuilder(context);
        upgradeDialogBuilder.setTitle(R.string.upgrade);
        upgradeDialogBuilder.setMessage(R.string.install_message);

        upgradeDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                // Builds the install intent for the fixed VPaiHome.apk under downloadDir, the same
                // file the download task writes.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                String filePath = downloadDir + "/VPaiHome.apk";
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Uri contentUri = FileProvider.getUriForFile(OnlineUpgradeManager.this.context, "com.pelvevan.veyes.fileprovider", new File(filePath));
                    i.setDataAndType(contentUri, "application/vnd.android.package-archive");
                    i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } else {
                    i.setDataAndType(Uri.parse("file://" + filePath), "application/vnd.android.package-archive");
                }
                boolean implicitPermitted = true;
                // From Android O on, the app needs the user's leave to install packages. Without
                // it the user is sent to the unknown-sources settings screen with request code
                // 10003, and nothing is installed here. This path requires the context to be an
                // Activity.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    boolean currentPermitted = OnlineUpgradeManager.this.context.getPackageManager().canRequestPackageInstalls();
                    implicitPermitted = currentPermitted;
                }
                if (!implicitPermitted) {
                    Log.d(TAG, "start install:" + filePath);
                    //引导用户将自己的app设置为获取安装包的选项
                    Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                    ((Activity) OnlineUpgradeManager.this.context).startActivityForResult(intent, 10003);
                } else {
                    Log.d(TAG, "start direct install:" + filePath);
                    // A failure to launch the installer is only logged.
                    try {
                        OnlineUpgradeManager.this.context.startActivity(i);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        });

        upgradeDialogBuilder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        upgradeDialogBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (dismissListener != null)
                    dismissListener.onDismissed();
            }
        });

        // This first instance is shown only by onComplete until showUpgradeDialog replaces it with
        // one rebuilt from the builder carrying the version and changelog text.
        upgradeDialog = upgradeDialogBuilder.create();

        AlertBuilders.CustomAlertBuilder latestBuilder = new AlertBuilders.CustomAlertBuilder(context);
        latestBuilder.setTitle(R.string.upgrade);
        latestBuilder.setMessage(R.string.lastest_version);
        latestBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        latestBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (dismissListener != null)
                    dismissListener.onDismissed();
            }
        });

        latestDialog = latestBuilder.create();


        newVersionBuilder = new AlertBuilders.CustomAlertBuilder(context);
        newVersionBuilder.setTitle(context.getString(R.string.tip_newversion_title));
        newVersionBuilder.setMessage(context.getString(R.string.tip_newversion_message));

        newVersionBuilder.setPositiveButton(context.getString(R.string.download_file), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Free space is measured at AppPrefs.cameraDir. Below 300,000,000 bytes a toast is
                // shown and no download starts.
                if (EmailUtil.getAvailableBytes(AppPrefs.cameraDir) < 300000000L) {
                    VEyesApplication.showToast(R.string.download_low_storage);
                    return;
                }

                // Any earlier task is cancelled first, so a repeated tap does not leave two
                // downloads writing the same VPaiHome.apk.
                if (downloadTask != null)
                    HttpDownloadManager.getInstance().cancel(downloadTask);

                PreferenceManager.getDefaultSharedPreferences(context);
                String url = upgradeInfo.url;
                Log.i(TAG, "url = " + url);
                downloadTask = new DownloadTask("VPaiHome.apk", url, OnlineUpgradeManager.this, downloadDir);
                HttpDownloadManager.getInstance().submit(downloadTask);
            }
        });

        newVersionBuilder.setNegativeButton(context.getString(R.string.cancle_file), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        newVersionBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (dismissListener != null)
                    dismissListener.onDismissed();
            }
        });

        newVersionDialog = newVersionBuilder.create();

        // The maximum of 100 treats onProgress values as percentages. The positive button cancels
        // the download. The negative "quiet" button only hides the dialog while the download goes
        // on, and checkUpgrade shows it again.
        progressDialog = new ProgressDialog(context, ProgressDialog.THEME_HOLO_DARK);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMax(100);
        progressDialog.setTitle(context.getString(R.string.tip_newversion_downloading));
        progressDialog.setButton(ProgressDialog.BUTTON_POSITIVE, context.getString(R.string.cancel_download), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (downloadTask != null)
                    HttpDownloadManager.getInstance().cancel(downloadTask);
            }
        });
        progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, context.getString(R.string.tip_newversion_download_quiet), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Replaces any earlier instance without destroying it, so that one's download keeps running
     * and its callbacks still fire.
     */
    public static void init(Context context) {
        instance = new OnlineUpgradeManager(context);
    }

    /**
     * Marks the instance destroyed and cancels its download; getInstance still returns it
     * afterwards.
     */
    public static void destroy() {
        if (instance == null) return;
        instance.destroyed = true;
        if (instance.downloadTask != null)
            HttpDownloadManager.getInstance().cancel(instance.downloadTask);
    }

    public static OnlineUpgradeManager getInstance() {
        return instance;
    }

    public static String getDownloadDir() {
        return downloadDir;
    }

    /**
     * May run off the constructing thread, so the dialog is reset to 0 and shown through the
     * handler.
     */
    @Override
    public void onStart(DownloadTask task) {
        Log.i(TAG, "onDownloadStart");
        if (destroyed) return;
        downloading = true;

        handler.post(new Runnable() {
            @Override
            public void run() {
                progressDialog.setProgress(0);
                progressDialog.show();
            }
        });
    }

    @Override
    public void onComplete(DownloadTask task, boolean succeed) {
        Log.i(TAG, "onDownloadEnd:succeed = " + succeed);
        // Clearing downloadTask makes later cancel buttons do nothing; the progress dialog is
        // closed in every case.
        if (destroyed) return;
        downloading = false;
        downloadTask = null;

        handler.post(new Runnable() {
            @Override
            public void run() {
                progressDialog.dismiss();
            }
        });

        // On success the install dialog offers the APK just written; on failure only a toast is
        // shown.
        if (succeed) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    upgradeDialog.show();
                }
            });
        } else {
            VEyesApplication.showToast(R.string.tip_newversion_download_fail);
        }
    }

    /**
     * Each value is posted separately, so dialog updates follow the order the callbacks arrive in.
     */
    @Override
    public void onProgress(DownloadTask task, final int progress) {
        Log.i(TAG, "onDownloadProgress:progress = " + progress);
        if (destroyed) return;

        handler.post(new Runnable() {
            @Override
            public void run() {
                progressDialog.setProgress(progress);
            }
        });
    }

    /**
     * showLatest asks for the "latest version" dialog when no upgrade is found or the check fails.
     * forceCheck skips the one-hour cache. Debug builds (ChannelConfig.debugOn) always query the
     * server.
     */
    public void checkUpgrade(final boolean showLatest, boolean forceCheck) {

        Log.i(TAG, "start check new package...");

        if (downloading) {
            progressDialog.show();
            return;
        }

        long now = new Date().getTime();

        if (!forceCheck) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

            long lastCheckTime = prefs.getLong("last_check_time", 0);

            if(!ChannelConfig.debugOn) {
                // checked less than an hour ago: reuse the cached result
                if (now < lastCheckTime + 3600000L) {
                    // The cache is used only if all four fields are non-empty and the cached code
                    // beats the installed one. Otherwise no request is sent until the hour has
                    // passed, even when the cache is empty. For example, with a check at 10:00 and
                    // a call at 10:30, 10:30 < 11:00, so the network is skipped.
                    UpgradeInfo info = new UpgradeInfo();
                    info.versionName = prefs.getString("last_version_name", "");
                    info.versionCode = prefs.getInt("last_version_code", 0);
                    info.url = prefs.getString("last_url", "");
                    info.changelog = prefs.getString("last_changelog", "");
                    if(!info.versionName.equals("") && info.versionCode != 0 && !info.url.equals("") &&  !info.changelog.equals("") && info.versionCode > versionCode) {
                        upgradeInfo = info;
                        showUpgradeDialog(info);
                        return;
                    }
                    else
                        if(showLatest)
                            showLatestDialog();
                    Log.d(TAG, "now < last + 1 hour, no check and return");
                    return;
                }
            }
        }

        // The query carries the installed version code, the language code from getLanguage and the
        // fixed module "via". Social-login users also send the stored userid as deviceid.
        JSONObject obj = new JSONObject();
        try {
            obj.put("version", versionCode);
            obj.put("language", language);
            obj.put("module", "via");
            if (CloudConfig.curUser().isSocialLogin()) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                obj.put("deviceid", prefs.getString("userid", ""));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // obj is never null here, so the query is always "appcheck" followed by the JSON text,
        // placed after d= as it is.
        String query = "appcheck" + (obj != null ? obj.toString() : "");
        Log.i(TAG, "check start:?d=" + query);
        HttpRequestManager.getInstance().requestHttpGet("https://iot-api.service.example/admin/api/?d=" + query, new HttpRequestManager.HttpResponseCallback() {
            @Override
            public void onHttpResponse(String response) {
                Log.i(TAG, "response:" + response);
                // A null response counts as a failed check, and last_check_time is left alone, so
                // the next call tries the server again.
                if (response == null) {
                    if (showLatest) showLatestDialog();
                    return;
                }

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor editor = prefs.edit();
                // The time is saved before parsing, so even a reply that is not JSON holds off
                // further checks for an hour.
                editor.putLong("last_check_time", new Date().getTime());
                editor.commit();

                UpgradeInfo info = UpgradeInfo.parse(response);
                Log.i(TAG, "info = " + info);
                if (info != null) {
                    editor = prefs.edit();
                    editor.putString("last_version_name", info.versionName);
                    editor.putInt("last_version_code", info.versionCode);
                    editor.putString("last_url", info.url);
                    // A null changelog is replaced by the default upgrade_log text before caching,
                    // so the cached entry has a changelog.
                    if(info.changelog == null)
                        info.changelog = context.getString(R.string.upgrade_log);
                    editor.putString("last_changelog", info.changelog);
                    editor.commit();
                    // Only the version code decides, with no check on the other fields. For
                    // example, installed 120 and server 125 gives the upgrade path; server 120
                    // gives the latest dialog if showLatest is set.
                    if (info.versionCode > versionCode) {
                        upgradeInfo = info;
                        showUpgradeDialog(info);
                    }
                    else
                        if(showLatest)
                            showLatestDialog();
                } else
                    if(showLatest)
                        showLatestDialog();
            }
        });
    }

    /**
     * If the downloaded VPaiHome.apk exists and its version is at least the offered one, the
     * install dialog is offered; otherwise the download offer is. Each dialog is rebuilt with the
     * version name and changelog only when it is not already showing. So a dialog that is already
     * open keeps its old text, and the EventBus event is posted only when a new dialog actually
     * opens.
     */
    private void showUpgradeDialog(final UpgradeInfo info) {
        String filePath = downloadDir + "/VPaiHome.apk";
        File file = new File(filePath);
        Log.i(TAG, "upgradeAPK file.exists:" + file.exists());
        Log.i(TAG, "upgradeAPK Utils.getApkVersion(mContext, filePath):" + EmailUtil.getApkVersion(context, filePath));
        Log.i(TAG, "upgradeAPK info.versionCode:" + info.versionCode);

        if (file.exists() && EmailUtil.getApkVersion(context, filePath) >= info.versionCode) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    upgradeDialogBuilder.setMessage(context.getString(R.string.install_message) +
                            "\n\n" + info.versionName + " " + context.getString(R.string.msg_upgrade_loginfo) + "\n" + info.changelog + "\n");
                    if (!upgradeDialog.isShowing()) {
                        upgradeDialog = upgradeDialogBuilder.create();
                        upgradeDialog.show();
                    }
                }
            });
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    newVersionBuilder.setMessage(context.getString(R.string.tip_newversion_message) +
                            "\n\n" + info.versionName + " " + context.getString(R.string.msg_upgrade_loginfo) + "\n" + info.changelog + "\n");
                    if (!newVersionDialog.isShowing()) {
                        newVersionDialog = newVersionBuilder.create();
                        newVersionDialog.show();

                        EventBus.getDefault().post(new CloudEvent(37));
                    }
                }
            });
        }
    }

    /**
     * Returns 0 when the package lookup throws, which checkUpgrade then sends to the server as the
     * version.
     */
    private int getVersionCode() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Maps the locale to the server's language code by uppercase contains checks. zh with CN gives
     * "sc", TW gives "tc" and HK gives "hk". Any other Chinese region, and every other language,
     * gives "en".
     */
    private String getLanguage() {

        String lang = "en";

        Locale locale = context.getResources().getConfiguration().locale;
        String language = locale.getLanguage();
        String country = locale.getCountry();
        Log.d(TAG, "language: " + language + ", country:" + country);
        if (language != null && country != null) {
            if (language.toUpperCase().contains("ZH")) {
                if (country.toUpperCase().contains("CN"))
                    lang = "sc";
                else if (country.toUpperCase().contains("TW")) {
                    // Traditional Chinese
                    lang = "tc";
                } else if (country.toUpperCase().contains("HK")) {
                    // Hong Kong
                    lang = "hk";
                }
            }
        }

        return lang;
    }

    /**
     * Posted through the handler so it can be called from the HTTP callback thread.
     */
    private void showLatestDialog() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                latestDialog.show();
            }
        });
    }


    public void setDismissListener(DismissListener listener) {
        this.dismissListener = listener;
    }

    static class UpgradeInfo {

        String fileName;
        String versionName;
        int versionCode;
        String url;
        String changelog;


        /**
         * Returns null only when the text is not a JSON object. Missing keys become "" or 0; for
         * example {"latestversioncode":125} gives versionCode 125 with empty name and url. Such a
         * result passes the network-path check, which compares only versionCode, but fails the
         * stricter cached-path check.
         */
        static UpgradeInfo parse(String jsonString) {
            try {
                UpgradeInfo info = new UpgradeInfo();
                JSONObject jsonObject = new JSONObject(jsonString);

                info.fileName = "VPaiHome.apk";
                info.versionName = jsonObject.optString("latestversion");
                info.versionCode = jsonObject.optInt("latestversioncode");
                info.url = jsonObject.optString("url");
                info.changelog = jsonObject.optString("changelog");

                return info;
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }

        /**
         * Builds the text written to the log after each check.
         */
        @Override
        public String toString() {
            String s = "[";
            s += "versionName = " + versionName + ", ";
            s += "versionCode = " + versionCode + ", ";
            s += "url = " + url + ", ";
            s += "log = " + changelog + "]";
            return s;
        }
    }
}
