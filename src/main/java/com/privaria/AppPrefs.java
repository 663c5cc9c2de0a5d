/*
 * Holds app-wide settings: fixed storage directory paths, one shared instance carrying in-memory
 * mode, level and orientation values, and a remember-password flag kept in default
 * SharedPreferences. AppPrefs.init must run before getInstance returns a non-null object. The
 * in-memory fields reset with each new process, while the password flag persists across runs.
 */
package com.privaria;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Environment;
import android.preference.PreferenceManager;

public class AppPrefs {
	/**
	 * Paths are built once, when the class loads, from the external storage root. Every vpai
	 * subdirectory below derives from vpaiDir, so changing it moves all of them.
	 */
	public final static String rootDir = Environment.getExternalStorageDirectory().getAbsolutePath()+"/VEyes";
	public final static String vpaiDir = Environment.getExternalStorageDirectory().getAbsolutePath()+"/VPaiHome";
	public final static String cameraDir = vpaiDir+"/Camera";
	public final static String updateDir = vpaiDir+"/update";
	public final static String editDir = vpaiDir+"/edit";
	public final static String thumbnailDir = vpaiDir+"/thumbnail";
	public final static String voiceDir = vpaiDir+"/voice";
	public final static String captureDir = vpaiDir+"/capture";
	public final static String alarmDir = vpaiDir+"/alarm";
	public final static String apkDir = vpaiDir+"/apk";
	public static boolean enabled = false;
	public boolean landscape = false;
	private static AppPrefs instance;
	private Context context;
	/**
	 * Kept in memory only; it starts at 3 in each new process.
	 */
	private int mode = 3;
	private boolean stateFlag = false;
	private int level = 0;

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setStateFlag(boolean stateFlag) {
		this.stateFlag = stateFlag;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public int getLevel() {
		return level;
	}

	private AppPrefs(Context context) {
		this.context = context;
	}
	
	public static void init(Context context) {
		// Only the first call creates the instance; later calls keep the first context and ignore
		// their own.
		if (instance == null) {
			instance = new AppPrefs(context);
		}
	}
	
	public static AppPrefs getInstance() {
		// Returns null until init has run.
		return instance;
	}
	
	public void applyOrientation(Activity act) {
		act.setRequestedOrientation(landscape ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
	
	public void setRememberPassword(Context context, boolean rememberPassword) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean("remember_password", rememberPassword);
		// commit writes synchronously, so a call to isRememberPassword right after this sees the
		// new value.
		editor.commit();
	}
	
	public boolean isRememberPassword(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// Yields false when the key has never been written.
		return pref.getBoolean("remember_password", false);
	}
}
