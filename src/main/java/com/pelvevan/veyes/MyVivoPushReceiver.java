/*
 * Receives vivo push events and forwards them to one static listener set through setCallback. A
 * click passes its text with an empty token. A registration passes an empty message and the id as
 * the token.
 */
package com.pelvevan.veyes;

import android.content.Context;
import android.util.Log;

import com.vivo.push.model.UPSNotificationMessage;
import com.vivo.push.sdk.OpenClientPushMessageReceiver;

public class MyVivoPushReceiver extends OpenClientPushMessageReceiver {

	public static final String TAG = MyVivoPushReceiver.class.getSimpleName();

	public interface PushListener {
		void onPushEvent(String msg, String token);
	}

	/**
	 * There is only one slot. setCallback replaces any earlier listener, and passing null stops
	 * forwarding.
	 */
	private static PushListener callback;

	@Override
	public void onNotificationMessageClicked(Context context,
			UPSNotificationMessage msg) {
		String custom = msg.getSkipContent();
		String content = "通知点击 msgId " + msg.getMsgId() + " ;customContent="
				+ custom;
		Log.d(TAG, content);
		if (null != callback) {
			callback.onPushEvent(content, "");
		}

	}

	@Override
	public void onReceiveRegId(Context context, String regId) {
		String content = "onReceiveRegId regId = " + regId;
		Log.d(TAG, content);
		if (null != callback) {
			callback.onPushEvent("", regId);
		}
	}

	public static void setCallback(PushListener callback) {
		MyVivoPushReceiver.callback = callback;
	}
}
