/*
 * Collects static helpers; the only shared state is one SecureRandom, used by randomString.
 * Several methods are aliases (isEmail, isPermissionGranted, toFileNamePrefix) or wrappers
 * (getAvailableSize), so a change to the base method changes them too. The brightness helpers only
 * touch the given activity's window, and restartApp ends the calling process.
 */
package com.privaria.utils;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.StatFs;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.security.SecureRandom;

/**
 * Static helpers shared by many screens: input checks, permissions, storage, versions, network,
 * screen brightness, app restart and dialogs.
 */
public class EmailUtil {
    private static final String TAG = "VEyes_EmailUtil";
    private static final String RANDOM_CHARS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    /**
     * One shared generator; SecureRandom can be used from several threads.
     */
    private static final SecureRandom random = new SecureRandom();

    public static boolean isValidEmail(String email) {
        // Null and empty input give false before the pattern is tried. The platform address
        // pattern checks only the form of the text, not whether the mailbox exists.
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static boolean isEmail(String text) {
        return isValidEmail(text);
    }

    /**
     * True when every character is a decimal digit, so also for an empty string (the lock's old
     * password, absent on a first setting).
     */
    public static boolean isNumeric(String text) {
        if (text == null) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            // Character.isDigit accepts digits of any script, not only 0..9.
            if (!Character.isDigit(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Whether line index (1 for the first line, as in the settings list) is set in the device's
     * netline mask, where the first line is bit 0.
     */
    public static boolean isLineSet(int netLine, int index) {
        return (netLine & (1 << (index - 1))) != 0;
    }

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isPermissionGranted(Context context, String permission) {
        return hasPermission(context, permission);
    }

    public static void requestPermissions(Context context, String... permissions) {
        // Without an Activity no request is made and no result arrives; results come back with
        // request code 0.
        if (context instanceof Activity) {
            ActivityCompat.requestPermissions((Activity) context, permissions, 0);
        }
    }

    /**
     * Free bytes on the file system holding path; 0 when the path can't be read.
     */
    public static long getAvailableBytes(String path) {
        try {
            // getAvailableBytes counts only the space this app may use, not space reserved for the
            // system.
            return new StatFs(path).getAvailableBytes();
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "no file system for " + path, e);
            return 0;
        }
    }

    /**
     * getAvailableBytes capped to an int.
     */
    public static int getAvailableSize(String path) {
        // Capped so that large volumes give Integer.MAX_VALUE (about 2 GB) instead of a wrapped
        // negative number.
        return (int) Math.min(getAvailableBytes(path), Integer.MAX_VALUE);
    }

    /**
     * Version code of the APK file at path, or -1 when it isn't a readable package.
     */
    public static int getApkVersion(Context context, String path) {
        // Flags 0 reads just the package header; a missing or damaged file yields null.
        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(path, 0);
        return info == null ? -1 : info.versionCode;
    }

    /**
     * 0 no connection, 1 Wi-Fi, 2 mobile data, 3 another network.
     */
    public static int getNetworkType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return 0;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return 1;
        }
        if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            return 2;
        }
        return 3;
    }

    public static String randomString(int length) {
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // Each character is drawn independently and evenly from the 62 letters and digits, so
            // length 8 has 62^8 possible results.
            builder.append(RANDOM_CHARS.charAt(random.nextInt(RANDOM_CHARS.length())));
        }
        return builder.toString();
    }

    /**
     * Makes an account id usable in a file name: every character other than letters, digits,
     * '.', '_', '-' and '@' becomes '_'.
     */
    public static String sanitize(String id) {
        // For example, "ab/cd ef" becomes "ab_cd_ef". The '-' sits last in the class so it is
        // taken literally. A null id throws.
        return id.replaceAll("[^A-Za-z0-9._@-]", "_");
    }

    public static String toFileNamePrefix(String id) {
        return sanitize(id);
    }

    /**
     * Sets the screen brightness of the activity's window, 0..255 (255 = brightest), for as long
     * as that screen is shown.
     */
    public static void apply(Context context, int brightness) {
        if (!(context instanceof Activity)) {
            return;
        }
        Window window = ((Activity) context).getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // The level is clamped, then scaled to the window's 0..1 range, so 128 gives about 0.5.
        // The value set here overrides the system level only for this window.
        params.screenBrightness = Math.max(0, Math.min(255, brightness)) / 255f;
        window.setAttributes(params);
    }

    /**
     * Raises the activity's screen brightness to the given level when the system setting is below
     * it.
     */
    public static void check(Context context, int brightness) {
        // A missing setting reads as 0, so in that case the level is always applied.
        int current = Settings.System.getInt(context.getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS, 0);
        if (current < brightness) {
            apply(context, brightness);
        }
    }

    /**
     * Keeps the dialog open through the button press being handled: the dismiss that the dialog
     * queues after a button click finds it marked as not showing, and the mark is put back on the
     * handler right after, so a later dismiss() closes it.
     */
    public static void watchDialog(Handler handler, final AlertDialog dialog) {
        if (dialog == null || !dialog.isShowing()) {
            return;
        }
        try {
            // mShowing is reached by reflection. If the field can't be found or set, the error is
            // logged and the dialog closes as usual.
            final Field showing = Dialog.class.getDeclaredField("mShowing");
            showing.setAccessible(true);
            showing.setBoolean(dialog, false);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        showing.setBoolean(dialog, true);
                    } catch (IllegalAccessException e) {
                        Log.e(TAG, "watchDialog", e);
                    }
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "watchDialog", e);
        }
    }

    /**
     * Relaunches the app: its launch activity is scheduled a moment ahead and this process ends.
     */
    public static void restartApp(Context context) {
        Context app = context.getApplicationContext();
        // With no launch intent, nothing is scheduled and the process keeps running.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (intent == null) {
            return;
        }
        // CLEAR_TASK together with NEW_TASK starts the launch activity in a fresh task, with no
        // old screens left behind it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pending = PendingIntent.getActivity(app, 0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarm = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The alarm has to be set before killProcess, which doesn't return. About 300 ms later the
        // system starts the app again in a new process.
        alarm.set(AlarmManager.RTC, System.currentTimeMillis() + 300, pending);
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
