package com.pelvevan.veyes;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

	private static final String TAG = MyFirebaseMessagingService.class
			.getSimpleName();

	/**
	 * Logs the received message and its data payload, if any.
	 */
	@Override
	public void onMessageReceived(RemoteMessage message) {
		// Log data to Log Cat
		Log.d(TAG, message.toString());

		// Notification-only messages carry an empty data map, so the payload line is skipped for
		// them.
		if (message.getData().size() > 0) {
			Log.d(TAG, "Message data payload: " + message.getData());
		}
	}

	/**
	 * Only logged; deleted messages are not fetched again.
	 */
	@Override
	public void onDeletedMessages() {

		Log.d(TAG, "onDeletedMessages");
	}
}
