package com.pelvevan.veyes;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.privaria.cloud.CloudConfig;
import com.privaria.cloud.CloudUtil;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

	private static final String TAG = MyFirebaseInstanceIDService.class.getSimpleName();

	/**
	 * Called when the InstanceID token is generated or updated. Stores the
	 * token and uploads it for socially logged-in users when no other push
	 * type has been chosen.
	 */
	@Override
	public void onTokenRefresh() {
		// Get updated InstanceID token.
		String refreshedToken = FirebaseInstanceId.getInstance().getToken();
		Log.d(TAG, "Refreshed token: " + refreshedToken);

		SharedPreferences spFaq = PreferenceManager
				.getDefaultSharedPreferences(this);
		// A missing "pushtype" reads as -1, so unset counts like zero and still lets the token
		// upload below run.
		int pushtype = spFaq.getInt("pushtype", -1);
		// Only social-login users with no positive push type get the token sent and stored; others
		// keep any earlier stored token.
		if (CloudConfig.curUser().isSocialLogin() && pushtype <= 0) {
			CloudUtil.getInstance().pushTokenUpdate(CloudConfig.curUser(),
					"A:" + refreshedToken);

			SharedPreferences.Editor fsEditor = spFaq.edit();
			// Stored with the same "A:" prefix as the uploaded value so both copies match.
			fsEditor.putString("pushtoken", "A:" + refreshedToken);
			fsEditor.commit();
		}
	}

}
