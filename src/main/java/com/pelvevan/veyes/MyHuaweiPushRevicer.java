/*
 * Turns HMS push callbacks into Intents and passes each one to every listener registered through
 * register. The listener list is static and guarded by CALLBACK_LOCK, so registration from any
 * thread and delivery from the receiver don't race. The list holds listeners strongly, so they
 * stay reachable until they unregister.
 */
package com.pelvevan.veyes;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.huawei.hms.support.api.push.PushReceiver;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class MyHuaweiPushRevicer extends PushReceiver {

	public static final String TAG = "Veyes_MyHuaweiPushRevicer";

	public static final String ACTION_TOKEN = "action.updateToken";
	public static final String ACTION_UPDATEUI = "action.updateUI";

	public interface HuaweiPushCallback {

		public void onHmsPushIntent(Intent intent);

	}

	// Registered listeners that receive every push event as an Intent

	private static List<HuaweiPushCallback> pushCallbacks = new ArrayList<HuaweiPushCallback>();

	private static final Object CALLBACK_LOCK = new Object();

	public static void register(HuaweiPushCallback callback) {
		synchronized (CALLBACK_LOCK) {
			// contains uses equals, so registering the same listener twice still delivers each
			// event once.
			if (!pushCallbacks.contains(callback))
				pushCallbacks.add(callback);
		}
	}

	public static void unregister(HuaweiPushCallback callback) {
		synchronized (CALLBACK_LOCK) {
			pushCallbacks.remove(callback);
		}
	}

	private static void callBack(Intent intent) {
		synchronized (CALLBACK_LOCK) {
			// Listeners run in registration order while the lock is held, so a slow listener
			// delays register and unregister calls on other threads.
			for (HuaweiPushCallback callback : pushCallbacks) {
				if (callback != null)
					callback.onHmsPushIntent(intent);
			}
		}
	}

	/** The token travels as the extra named like the action; listeners store it. */
	@Override
	public void onToken(Context context, String token, Bundle extras) {
		Log.d(TAG, "onToken: " + token);
		Intent intent = new Intent();
		intent.setAction(ACTION_TOKEN);
		intent.putExtra(ACTION_TOKEN, token);
		callBack(intent);
	}

	@Override
	public boolean onPushMsg(Context context, byte[] msg, Bundle bundle) {
		String content = new String(msg, Charset.forName("UTF-8"));
		Log.d(TAG, "onPushMsg: " + content);
		Intent intent = new Intent();
		intent.setAction(ACTION_UPDATEUI);
		// The message text goes out under the "log" extra with a fixed prefix; listeners get no
		// separate payload field.
		intent.putExtra("log", "onPushMsg message is:" + content);
		callBack(intent);
		return false;
	}
}
