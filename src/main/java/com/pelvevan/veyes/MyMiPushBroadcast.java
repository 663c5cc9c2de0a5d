/*
 * Receives Xiaomi push SDK events (pass-through messages, notification arrival and clicks, command
 * and registration results), logs each one, and wraps a text description of it in an Intent with
 * action ACTION_UPDATEUI and a "log" extra. Each Intent is handed to every listener added through
 * registerPushCallback. The listener list is static, so it is shared by all receiver instances,
 * and CALLBACK_LOCK guards every access to it. A listener keeps getting events until
 * unRegisterPushCallback removes it.
 */
package com.pelvevan.veyes;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.ArrayList;
import java.util.List;

public class MyMiPushBroadcast extends PushMessageReceiver {

	public static final String TAG = "Veyes_MyMiPushBroadcast";

	public static final String ACTION_TOKEN = "action.updateToken";
	public static final String ACTION_UPDATEUI = "action.updateUI";
	private Intent intent;

	/**
	 * Listeners get each push event as an Intent whose "log" extra holds the event text, prefixed
	 * with the name of the callback that produced it.
	 */
	public interface PushCallback {

		public void deliver(Intent intent);

	}

	// Registered listeners that receive every push event as an Intent

	private static List<PushCallback> pushCallbacks = new ArrayList<PushCallback>();

	/**
	 * Registration, removal and delivery all synchronize on this one lock, so the list is never
	 * changed by another thread while callBack iterates over it.
	 */
	private static final Object CALLBACK_LOCK = new Object();

	public static void registerPushCallback(PushCallback callback) {
		synchronized (CALLBACK_LOCK) {
			// The contains check (by equals) keeps each listener in the list at most once, so
			// registering the same listener twice does not double its deliveries.
			if (!pushCallbacks.contains(callback))
				pushCallbacks.add(callback);
		}
	}

	public static void unRegisterPushCallback(PushCallback callback) {
		synchronized (CALLBACK_LOCK) {
			if (pushCallbacks.contains(callback))
				pushCallbacks.remove(callback);
		}

	}

	/**
	 * Delivery runs while the lock is held, so listeners must not register or unregister from
	 * inside deliver. Changing the list during the for-each loop would throw
	 * ConcurrentModificationException.
	 */
	private static void callBack(Intent intent) {
		synchronized (CALLBACK_LOCK) {
			for (PushCallback callback : pushCallbacks) {
				// Null entries are skipped because registerPushCallback does not reject null.
				if (callback != null)
					callback.deliver(intent);
			}
		}
	}

	@Override
	public void onReceivePassThroughMessage(Context context, MiPushMessage miPushMessage) {
		Log.d(TAG, "onReceivePassThroughMessage: " + miPushMessage.toString());

		intent = new Intent();
		intent.setAction(ACTION_UPDATEUI);
		intent.putExtra("log",
				"onReceivePassThroughMessage message is:"
						+ miPushMessage.toString());
		callBack(intent);
	}

	@Override
	public void onNotificationMessageArrived(Context context,
			MiPushMessage miPushMessage) {
		Log.d(TAG,
				"onNotificationMessageArrived: " + miPushMessage.toString());
		System.out.println("通知消息到达了");
		System.out.println("通知消息是" + miPushMessage.toString());
		intent = new Intent();
		intent.setAction(ACTION_UPDATEUI);
		intent.putExtra("log",
				"onNotificationMessageArrived message is:"
						+ miPushMessage.toString());
		callBack(intent);
	}

	@Override
	public void onNotificationMessageClicked(Context context, MiPushMessage miPushMessage) {

		Log.d(TAG,
				"onNotificationMessageClicked: " + miPushMessage.toString());
		System.out.println("用户点击了通知消息");
		System.out.println("通知消息是" + miPushMessage.toString());
		System.out.println("点击后,会进入应用");
		intent = new Intent();
		intent.setAction(ACTION_UPDATEUI);
		intent.putExtra("log", "onNotificationMessageClicked message is:"
				+ miPushMessage.toString());
		callBack(intent);
	}

	@Override
	public void onCommandResult(Context context, MiPushCommandMessage miPushCommandMessage) {
		Log.d(TAG, "onCommandResult: " + miPushCommandMessage.toString());
		String command = miPushCommandMessage.getCommand();

		intent = new Intent();
		intent.setAction(ACTION_UPDATEUI);
		intent.putExtra("log", "onCommandResult message is:"
				+ miPushCommandMessage.toString());
		callBack(intent);
		if ("register".equals(command)) {

			miPushCommandMessage.getCommandArguments();
		}
	}

	@Override
	public void onReceiveRegisterResult(Context context,
			MiPushCommandMessage miPushCommandMessage) {
		Log.d(TAG, "onReceiveRegisterResult: " + miPushCommandMessage.toString());
		intent = new Intent();
		intent.setAction(ACTION_UPDATEUI);
		intent.putExtra("log", "onReceiveRegisterResult message is:"
				+ miPushCommandMessage.toString());
		callBack(intent);

	}

}
