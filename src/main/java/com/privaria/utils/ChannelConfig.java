/*
 * Reads a channel name from the app's manifest meta-data and a bit-packed flag from default shared
 * preferences, and exposes both through static fields that other code reads. Constructing an
 * instance sets at most one channel flag and then reloads both switches from the stored flag.
 * setSwitches applies the same bit layout to an int given at runtime but does not store it. The
 * channel flags are only ever set to true and never cleared.
 */
package com.privaria.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;

public class ChannelConfig {
    public static boolean vpaihomeChannel;
    public static boolean generalChannel;
    public static boolean mieyeChannel;
    public static boolean oemChannel;

    /**
     * These defaults hold until the constructor or setSwitches runs: debug on, voice stream off.
     */
    public static boolean debugOn = true;
    public static boolean voiceStreamOn = false;
    public static boolean prepareTest = false;

    private static final String TAG = "a";

    public ChannelConfig(Context context) {
        String channelName = getChannelName(context);
        Log.d(TAG, "got channel name:" + channelName);
        // Matching ignores case. A name that matches none of the three leaves every channel flag
        // as it was.
        if (channelName.equalsIgnoreCase("vpaihome")) {
            vpaihomeChannel = true;
        } else if (channelName.equalsIgnoreCase("general")) {
            generalChannel = true;
        } else if (channelName.equalsIgnoreCase("mieye")) {
            mieyeChannel = true;
        }

        loadDebugSwitch(context);
        loadVoiceSwitch(context);
    }

    public static String getChannelName(Context ctx)
    {
        // Returned as-is if the package lookup throws; otherwise the value comes from the
        // APP_CHANNEL meta-data key.
        String channelName = "unknown";
        try
        {
            PackageManager packageManager = ctx.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
            channelName = applicationInfo.metaData.getString("APP_CHANNEL");
        }
        catch(PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        return channelName;
    }

    // bit 0: debug switch, bit 1: voice stream switch
    public static void setSwitches(int debugFlag) {
        // Example: debugFlag 3 (binary 11) turns both switches on, and 2 (binary 10) turns debug
        // off and voice on.
        if (1 == (debugFlag & 0x01)) {
            Log.d(TAG, "set debug switch: on");
            debugOn = true;
        } else {
            Log.d(TAG, "set debug switch: off");
            debugOn = false;
        }

        // Shift binds tighter than &, so this tests bit 1.
        if (1 == (debugFlag >> 1 & 0x01)) {
            Log.d(TAG, "set voice stream switch: on");
            voiceStreamOn = true;
        } else {
            Log.d(TAG, "set voice stream switch: off");
            voiceStreamOn = false;
        }
    }

    private void loadDebugSwitch(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing key reads as 0, which turns the switch off.
        int value = prefs.getInt("debug_flag", 0);
        if (1 == (value & 0x01)) {
            Log.d(TAG, "get debug switch: on");
            debugOn = true;
        } else {
            Log.d(TAG, "get debug switch: off");
            debugOn = false;
        }
    }

    public static void loadVoiceSwitch(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Reads the same "debug_flag" int as loadDebugSwitch; only bit 1 matters here.
        int value = prefs.getInt("debug_flag", 0);
        if (1 == (value >> 1 & 0x01)) {
            Log.d(TAG, "get voice stream switch: on");
            voiceStreamOn = true;
        } else {
            Log.d(TAG, "get voice stream switch: off");
            voiceStreamOn = false;
        }
    }
}
