/*
 * Shows a centered, full-width dialog-style screen with the tamper time from "key_tamper_time" and
 * two buttons. Cancel asks the cloud to cancel the tamper for "key_tamper_device" and closes, but
 * does nothing when that extra is missing or empty; the other button just closes. Outside touches
 * never close the screen. A new intent delivered to the running screen replaces both values and
 * the shown time.
 */
package com.privaria.camera;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.pelvevan.veyes.R;
import com.privaria.cloud.CloudUtil;

public class TamperAlertActivity extends Activity implements View.OnClickListener {

	public static final String LOG_TAG = "TamperAlertActivity";

	private TextView cancelButton;
	private TextView knowButton;
	private TextView messageText;

	private String tamperTime;
	private String tamperDevice;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Window window = getWindow();
		// Zero decor padding plus MATCH_PARENT width let the window span the full screen width.
		window.getDecorView().setPadding(0, 0, 0, 0);
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		lp.gravity = Gravity.CENTER;
		window.setAttributes(lp);
		setFinishOnTouchOutside(false);
		setContentView(R.layout.dialog_tamper_confirm);

		// This call runs before the extras are read, so it shows no time; the second call below
		// shows it.
		initViews();

		Intent intent = getIntent();
		tamperTime = intent.getStringExtra("key_tamper_time");
		tamperDevice = intent.getStringExtra("key_tamper_device");

		initViews();

		setFinishOnTouchOutside(false);

	}

	private void initViews() {
		messageText = (TextView) findViewById(R.id.tamper_message);
		messageText.setText(tamperTime);
		cancelButton = (TextView) findViewById(R.id.tamper_cancel);
		cancelButton.setOnClickListener(this);
		knowButton = (TextView) findViewById(R.id.tamper_i_know);
		knowButton.setOnClickListener(this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		tamperTime = intent.getStringExtra("key_tamper_time");
		tamperDevice = intent.getStringExtra("key_tamper_device");
		messageText.setText(tamperTime);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tamper_cancel:
			// Without a device id there is nothing to cancel, so the screen stays open.
			if (tamperDevice == null || tamperDevice.length() == 0) {
				break;
			}
			CloudUtil.getInstance().cancelTamper(tamperDevice);
			finish();
			break;
		case R.id.tamper_i_know:
			finish();
			break;
		default:
			break;
		}

	}

}
