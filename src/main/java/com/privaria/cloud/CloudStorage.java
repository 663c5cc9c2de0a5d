/*
 * Java front end to a native storage library that moves a file between a url and a local name
 * using an aesKey. getFile and putFile check their arguments on the caller's thread, then queue
 * the native call on the shared PriorityThreadPool at HIGH priority. Both return at once, and
 * their outcome is reported through the ICloudStorageCallback handed to the native call.
 */
package com.privaria.cloud;

import android.renderscript.RSRuntimeException;
import android.text.TextUtils;
import android.util.Log;

import com.privaria.utils.ChannelConfig;

public class CloudStorage {

    private static final String TAG = "VEyes_CloudStorage";

    static {
        // Runs once, when the class is first used. A load failure is logged and rethrown as an
        // unchecked exception, which fails class initialisation, so any later use of CloudStorage
        // also fails.
        try {
            System.loadLibrary("cloudstoragejni");
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "Error loading RS jni library: " + e);
            throw new RSRuntimeException("Error loading jni library: " + e);
        }
    }

    public static void getFile(final String url, final String aesKey, final String name, final ICloudStorageCallback cb) {
        CloudConfig.curUser();
        // An empty url, aesKey or name ends the call synchronously: cb, if present, gets -1 and an
        // empty path on the calling thread, and nothing is queued.
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(aesKey) || TextUtils.isEmpty(name)) {
            if(ChannelConfig.debugOn) Log.e(TAG, "##getFile fail as url: " + url + ", aesKey: " + (TextUtils.isEmpty(aesKey) ? "" : "***") + ", name: " + name);
            if (cb != null) cb.onFile(-1, "");
            return;
        }

        // HIGH tasks start ahead of queued NORMAL and LOW work; among waiting HIGH tasks, the
        // shared pool's LIFO order starts the newest first.
        PriorityThreadPool.inst().putRunnable(PriorityThreadPool.Priority.HIGH, new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, Thread.currentThread().getName() + ", getFile:[" + name + "]");
                nativeGetFile(url, aesKey, name, cb);
            }
        });
    }

    @Deprecated
    public static void putFile(final String url, final String aesKey, final String name, final ICloudStorageCallback cb) {
        CloudConfig.curUser();
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(aesKey) || TextUtils.isEmpty(name)) {
            if(ChannelConfig.debugOn) Log.e(TAG, "##getFile fail as url: " + url + ", aesKey: " + (TextUtils.isEmpty(aesKey) ? "" : "***") + ", name: " + name);
            if (cb != null) cb.onFile(-1, "");
            return;
        }

        PriorityThreadPool.inst().putRunnable(PriorityThreadPool.Priority.HIGH, new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, Thread.currentThread().getName() + ", putFile:[" + name + "]");
                nativePutFile(url, aesKey, name, cb);
            }
        });
    }

    private static native int nativeGetFile(String url, String aesKey, String name, ICloudStorageCallback cb);

    private static native int nativePutFile(String url, String aesKey, String name, ICloudStorageCallback cb);

    public static native String nativeGetStrMD5(String data);

    public static native String nativeGetDeviceIDHashValue(String devid);

    /**
     * Thin public wrapper that returns the native hash result unchanged.
     */
    public static String getDeviceIDHashValue(String devid) {
        return nativeGetDeviceIDHashValue(devid);
    }
}
