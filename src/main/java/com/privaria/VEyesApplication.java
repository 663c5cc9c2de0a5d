/*
 * Application entry point that sets up shared services at process start: the toast helper,
 * foreground tracking, several singletons, the choice of push provider, notification channels and
 * the logger. The static helpers read the state set here. Toast calls made before toastHelper is
 * assigned do nothing. The foreground checks report only whether some activity of the app is
 * between onResume and onPause.
 */
package com.privaria;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.orhanobut.logger.Logger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.huawei.android.hms.agent.HMSAgent;
import com.pelvevan.veyes.R;
import com.privaria.cloud.CloudConfig;
import com.privaria.cloud.PriorityThreadPool;
import com.privaria.util.StartupInit;
import com.privaria.utils.ChannelConfig;
import com.privaria.utils.LogHelper;
import com.privaria.utils.RomUtil;
import com.privaria.utils.SoundPlayer;
import com.privaria.utils.wechat.WxApiHelper;
import com.privaria.widget.CustomToast;
import com.xiaomi.mipush.sdk.MiPushClient;

public class VEyesApplication extends Application {
	public static enum PushType {
		HMS_PUSH,MI_PUSH,FCM_PUSH, WX_PUSH,HMS_OR_FCM_PUSH, MI_OR_FCM_PUSH, OPPO_PUSH , VIVO_PUSH ,OPPO_OR_FCM_PUSH,VIVO_OR_FCM_PUSH
	}

	private static final String TAG = "VEyesApplication";
	private static boolean inForeground;
	public static CustomToast toastHelper;
	private static Context appContext;
	public static VEyesApplication.PushType pushType;

	static {
		// Stays in effect unless selectPushService finds Google Play services or a matching
		// manufacturer or ROM.
		pushType = VEyesApplication.PushType.WX_PUSH;
	}

	public void onCreate() {
	       super.onCreate();

			LogHelper.logWithCaller(TAG);
		// Kept in a static field so the static toast helpers have a context without an Application
		// instance.
		appContext = getApplicationContext();

	       toastHelper = new CustomToast((Application)this);
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {

			@Override
			public void onActivityStopped(Activity activity) {}

			@Override
			public void onActivityStarted(Activity activity) {}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

			@Override
			public void onActivityResumed(Activity activity) {
				// One flag covers all activities: resume sets it and pause clears it, so it reads
				// false during the switch from one activity of the app to the next.
				inForeground = true;
			}

			@Override
			public void onActivityPaused(Activity activity) {
				inForeground = false;
			}

			@Override
			public void onActivityDestroyed(Activity activity) {}

			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
		});
		new ChannelConfig(this);

		StartupInit.init(this);
		// From here on AppPrefs.getInstance no longer returns null.
		AppPrefs.init(this);
		CloudConfig.initialize(this);
		SoundPlayer.getInstance(this);
		PriorityThreadPool.initialize(this);
		WxApiHelper.register(this);


		// Runs after the singletons above and stores its result in the static pushType.
		selectPushService();

		createNotificationChannels();

		com.orhanobut.logger.PrettyFormatStrategy config = com.orhanobut.logger.PrettyFormatStrategy.newBuilder()
			.showThreadInfo(true)
			.methodCount(2)
			.methodOffset(5)
			.tag("VEYES").build();

		// log adapter that accepts every message
		Logger.addLogAdapter(new com.orhanobut.logger.AndroidLogAdapter(config) {
			@Override
			public boolean isLoggable(int logType, String tag) {
				// Every level and tag passes, so all messages reach the log in any build.
				return true;
			}
		});
	}

	private void selectPushService() {
		Log.d(TAG, "开始判断google服务是否开启");
		boolean ok = isGooglePlayAvailable();
		Log.d(TAG, "判断结束, isGooglePlayServiceAvailable:" + ok);
		// The checks run in order, and each later one tests the value left by the earlier ones.
		// Example: on a Xiaomi device with Play services, FCM_PUSH becomes MI_OR_FCM_PUSH; without
		// Play services, Mi push is registered and the value becomes MI_PUSH.
		if(ok)
			pushType = PushType.FCM_PUSH;
		String brrand = Build.BRAND;
		String manufacturer = Build.MANUFACTURER;
		Log.d(TAG, "brand:" + brrand + "...carrier:" + manufacturer);
		if(manufacturer.equalsIgnoreCase("xiaomi")) {
			if(pushType.equals(PushType.FCM_PUSH))
				pushType = PushType.MI_OR_FCM_PUSH;
			else {
				initXiaomi();
				pushType = PushType.MI_PUSH;
			}
		}

		if(manufacturer.equalsIgnoreCase("huawei")) {
			// Both branches give HMS_PUSH, so a Huawei manufacturer always ends with HMS_PUSH and
			// HMS initialised, whether or not Play services exist.
			if(pushType.equals(PushType.FCM_PUSH))
				pushType = PushType.HMS_PUSH;
			else
				pushType = PushType.HMS_PUSH;
			initHms();
		}

		if(RomUtil.isOppo()) {
			// Only an exact FCM_PUSH yields the combined type; any other current value becomes
			// OPPO_PUSH.
			if(pushType.equals(PushType.FCM_PUSH))
				pushType = PushType.OPPO_OR_FCM_PUSH;
			else
				pushType = PushType.OPPO_PUSH;
		}
		if(RomUtil.isVivo()){
			if(pushType.equals(PushType.FCM_PUSH))
				pushType = PushType.VIVO_OR_FCM_PUSH;
			else
				pushType = PushType.VIVO_PUSH;

		}
	}



	private void  createNotificationChannels(){
		// Channels are created only on Android O and later; on earlier versions createChannel,
		// which is marked for O, is never reached.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			createChannel("vpaihome_event_alarm", getString(R.string.notify_channelname_alarm), NotificationManager.IMPORTANCE_HIGH);
			createChannel("vpaihome_event_private_letter", getString(R.string.notify_channelname_private_letter), NotificationManager.IMPORTANCE_DEFAULT);
			createChannel("vpaihome_event_recommand", getString(R.string.notify_channelname_recommand), NotificationManager.IMPORTANCE_LOW);
		}
	}

	@TargetApi(Build.VERSION_CODES.O)
	private void  createChannel(String id ,final String name, final int importance){
		NotificationChannel channel = new NotificationChannel(id,
			name,
			importance);
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		manager.createNotificationChannel(channel);
	}


	@Override
    public void onTerminate() {
        super.onTerminate();

           // HMSAgent is destroyed only for the HMS push types; other types skip this step.
           if(pushType.equals(PushType.HMS_PUSH) || pushType.equals(PushType.HMS_OR_FCM_PUSH)) {
               HMSAgent.destroy();
           }
    }

	
	public static void showToast(String message) {
		if (toastHelper != null)
			toastHelper.showToast(message);
	}
	
	public static void showToast(int resStrId) {
		if (toastHelper != null)
			toastHelper.showToast(resStrId);
	}
	
	/**
	 * 
	 * @param resStrId
	 * @param foregroundOnly : true , show the toast only when the APP is in foreground; ignore the settings when App is in background.
	 * 						   false, always show the toast.
	 */
	public static void showToastIfForeground(int resStrId, boolean foregroundOnly) {
		// With foregroundOnly false, only a missing toast helper suppresses the toast. The context
		// passed to isInForeground is not used; the app-wide flag decides.
		if (toastHelper == null || (foregroundOnly && !VEyesApplication.isInForeground(getAppContext()))) {
			Log.e("VEyesApplication", "showToast ignored as " + (toastHelper == null ? "NULL object" : "NOT in foreground"));
			return;
		}
		toastHelper.showToast(resStrId);		
	}

	/**
	 *
	 * @param resStrId
	 * @param targetActivity: Only when is the targetActivity  in foreground, then show the toast. otherwise ignore it.
	 */
	public static void showToastForActivity(int resStrId, String targetActivity, int duration) {
		// An empty or null target name skips the foreground check. A non-empty one uses the
		// app-wide flag, because isActivityInForeground ignores the name.
		if (toastHelper == null || (!TextUtils.isEmpty(targetActivity) && !VEyesApplication.isActivityInForeground(getAppContext(), targetActivity))) {
			Log.e("VEyesApplication", "showToast ignored as " + (toastHelper == null ? "NULL object" : "activity [" + targetActivity + "] not in foreground"));
			return;
		}
		toastHelper.showToast(resStrId, duration);
	}
	
	public static void showToast(int resStrId, String targetActivity) {
		showToastForActivity(resStrId, targetActivity, 0);
	}
	
	public static Context getAppContext() {
		return appContext;
	}
	
    public static boolean isInForeground(Context context)
    {
        return inForeground;
    }
    
    public static boolean isActivityInForeground(Context context, String targetActivity) {
        return inForeground;
    }
    
    public static boolean isInBackground(Context context) {
        return !inForeground;
    }

	public boolean isGooglePlayAvailable() {
		int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		Log.d(TAG, "isGooglePlayServiceAvailable  status:" + status);
		// Any status other than SUCCESS, such as Play services missing or needing an update,
		// counts as unavailable.
		if(status == ConnectionResult.SUCCESS) {
			Log.e(TAG, "GooglePlayServicesUtil service is available.");
			return true;
		}
		else {
			Log.e(TAG, "GooglePlayServicesUtil service is NOT available.");
			return false;
		}
	}

	private void initHms() {
		HMSAgent.init(this);
	}

	private void initXiaomi() {
		// isXiaomiEnabled returns true, so registration happens every time initXiaomi runs.
		if (this.isXiaomiEnabled()) {
			MiPushClient.registerPush(this, "YOUR_MIPUSH_APP_ID", "YOUR_MIPUSH_APP_KEY");
		}
	}

	private boolean isXiaomiEnabled() {
		return true;
	}


}
