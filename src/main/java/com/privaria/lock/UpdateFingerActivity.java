/*
 * Screen for naming a new fingerprint, or for renaming or deleting an existing one on a lock
 * device. The launch extra "index-name" is split into an index and a name; without it the screen
 * is in add mode and delete is hidden. OK sends fingerupdate with -1 or the parsed index, and
 * delete sends fingerdel. Cloud events handled on the main thread show a result dialog, or open
 * AddFingerActivity after a first add. A handler keeps calling wakeup on the device while the
 * screen is in front.
 */
package com.privaria.lock;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvevan.veyes.R;
import com.privaria.BaseActivity;
import com.privaria.VEyesApplication;
import com.privaria.cloud.CloudEvent;
import com.privaria.cloud.CloudUtil;
import com.privaria.widget.dialogs.MessageDialogs;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class UpdateFingerActivity extends BaseActivity implements OnClickListener {
	private ImageView backImage;
	private TextView okButton;
	private EditText nameInput;
	private String fingerInfo;
	private String deviceId;
	private String userId;
	private Button deleteButton;
	private String fingerName;
	/**
	 * Stays 0 when no finger info was passed; the delete button is hidden in that case.
	 */
	private int fingerIndex;
	private TextView hostTag, parentsTag, oldsTag, kidsTag, housemaidTag;
	private LinearLayout tagLayout;
	/**
	 * True when an existing name was passed in; decides whether a successful add reply opens
	 * AddFingerActivity or only shows a success dialog.
	 */
	private boolean hasFinger = false;
	// Keeps the device awake while this screen is active, re-sent every 20 seconds.
	private Handler wakeupHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Removing pending messages first keeps a single cycle; each pass calls wakeup with 30
			// and queues the next pass 20 seconds later.
			if (1 == msg.what) {
				removeMessages(1);
				CloudUtil.getInstance().wakeup(deviceId, userId, 30);
				sendMessageDelayed(obtainMessage(1), 20 * 1000);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceBundle) {
		super.onCreate(savedInstanceBundle);
		setContentView(R.layout.activity_update_finger);
		loadArguments();
		backImage = (ImageView) findViewById(R.id.back_image);
		okButton = (TextView) findViewById(R.id.ok);
		nameInput = (EditText) findViewById(R.id.new_name);
		deleteButton = (Button) findViewById(R.id.delete_finger);

		backImage.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		okButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String name = nameInput.getText().toString();
				if (TextUtils.isEmpty(name)) {
					VEyesApplication.showToast(R.string.input_finger_name);
					return;
				}
				if (name.contains(",") || name.contains("_") || name.contains(" ")) {
					VEyesApplication.showToast(R.string.wrong_name_format);
					return;
				} 
				
				// Counts encoded bytes: 16 ASCII letters pass, while 6 characters of three bytes
				// each in UTF-8 make 18 and fail.
				if (name.getBytes().length > 16) {
					VEyesApplication.showToast(R.string.name_too_long);
					return;
				}

				// Rejects a name equal to the name part of any "index-name" entry in the shared
				// fingerprint list, including an unchanged current name.
				if (FingerprintActivity.fingerprintList != null && FingerprintActivity.fingerprintList.size() > 0) {
					for (int i = 0; i < FingerprintActivity.fingerprintList.size(); i++) {
						String entry = FingerprintActivity.fingerprintList.get(i);
						// Example: entry "2-Mom" yields "Mom"; an entry without '-' gives indexOf
						// -1, so the whole entry is compared.
						if (name.equals(entry.substring(entry.indexOf('-') + 1))) {
							VEyesApplication.showToast(R.string.name_is_repeat);
							return;
						}
					}
				}
				// -1 is passed in add mode, the parsed index otherwise.
				if (TextUtils.isEmpty(fingerInfo)) {
					CloudUtil.getInstance().fingerupdate(deviceId, name, -1);
				} else {
					CloudUtil.getInstance().fingerupdate(deviceId, name, fingerIndex);
				}
			}
		});

		deleteButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// No check here; the button is visible only when a name was parsed, and then
				// fingerIndex holds the parsed index.
				CloudUtil.getInstance().fingerdel(deviceId, fingerIndex);
			}
		});
		tagLayout = (LinearLayout) findViewById(R.id.tag_ll_card);
		hostTag = (TextView) findViewById(R.id.tag_host_card);
		parentsTag = (TextView) findViewById(R.id.tag_parents_card);
		oldsTag = (TextView) findViewById(R.id.tag_olds_card);
		kidsTag = (TextView) findViewById(R.id.tag_kids_card);
		housemaidTag = (TextView) findViewById(R.id.tag_housemaid_card);
		// Add mode when no name was parsed; otherwise the name is prefilled with the cursor at its
		// end.
		if (TextUtils.isEmpty(fingerName)) {
			deleteButton.setVisibility(View.GONE);
			hasFinger = false;
		} else {
			deleteButton.setVisibility(View.VISIBLE);
			nameInput.setText(fingerName);
			nameInput.setSelection(fingerName.length());
			hasFinger = true;
		}
		parentsTag.setOnClickListener(this);
		oldsTag.setOnClickListener(this);
		kidsTag.setOnClickListener(this);
		housemaidTag.setOnClickListener(this);
		hostTag.setOnClickListener(this);
		// Stays registered until onDestroy, so replies are handled even while paused.
		EventBus.getDefault().register(this);
		userId = PreferenceManager.getDefaultSharedPreferences(this).getString(
				"userid", "");
		// First wake-up fires after 100 ms; onResume sees it pending and adds no second cycle.
		wakeupHandler.sendMessageDelayed(
				wakeupHandler.obtainMessage(1, 1, 0), 100);
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Restarts the cycle that onPause stopped, after a full 20 seconds.
		if (!wakeupHandler.hasMessages(1)) {
			wakeupHandler.sendEmptyMessageDelayed(1, 20 * 1000);
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	// The finger info extra has the form "index-name".
	private void loadArguments() {
		deviceId = getIntent().getStringExtra("deviceid");
		fingerInfo = getIntent().getStringExtra("fingerinfo");
		if (!TextUtils.isEmpty(fingerInfo)) {
			// Example: "3-Dad" gives index 3 and name "Dad"; only the first two pieces of the
			// split are read.
			fingerIndex = Integer.valueOf(fingerInfo.split("-")[0]);
			fingerName = fingerInfo.split("-")[1];
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		wakeupHandler.removeMessages(1);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tag_host_card:
			nameInput.setText(R.string.tag_name_host);
			nameInput.setSelection(getString(R.string.tag_name_host).length());
			break;
		case R.id.tag_parents_card:
			nameInput.setText(R.string.tag_name_parents);
			nameInput.setSelection(getString(R.string.tag_name_parents).length());
			break;
		case R.id.tag_olds_card:
			nameInput.setText(R.string.tag_name_old);
			nameInput.setSelection(getString(R.string.tag_name_old).length());
			break;
		case R.id.tag_kids_card:
			nameInput.setText(R.string.tag_name_kids);
			nameInput.setSelection(getString(R.string.tag_name_kids).length());
			break;
		case R.id.tag_housemaid_card:
			nameInput.setText(R.string.tag_name_housemaid);
			nameInput.setSelection(getString(R.string.tag_name_housemaid).length());
			break;
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void EventOnCloudSocketEvent(CloudEvent event) {
		// Only type 6 events are handled here; msg names the request and result carries its code.
		if (event == null || event.getType() != 6) {
			return;
		}
		JSONObject jso = event.getJso();

		String msg = jso.optString("msg");
		String peer = jso.optString("peer");
		if (msg.equals("su-fingeradd")) {
			int result = jso.optInt("result");
			switch (result) {
			case 0:
				// A first add opens AddFingerActivity for the same device and closes this screen,
				// while a rename is confirmed in place. Both branches break, so control never
				// reaches case 1.
				if (!hasFinger) {
					Intent intent = new Intent(this, AddFingerActivity.class);
					intent.putExtra("deviceid", deviceId);
					startActivity(intent);
					finish();
					break;
				}else{
					MessageDialogs.showMessage(this, getString(R.string.fretcode_ok), true);
					break;
				}
			case 1:
				MessageDialogs.showMessage(this, getString(R.string.fretcode_finger_err_code_1), false);
				break;
			case 4:
				MessageDialogs.showMessage(this, getString(R.string.fretcode_finger_err_code_4), false);
				break;
			case 5:
				MessageDialogs.showMessage(this, getString(R.string.fretcode_finger_err_code_5), false);
				break;
			// Unlisted codes show a generic message with the number filled in.
			default:
				MessageDialogs.showMessage(this, getString(R.string.fretcode_err_code_x, result), false);
				break;
			}
		} else if (msg.equals("su-fingerdel")) {
			int result = jso.optInt("result");
			switch (result) {
			case 0:
				// The dialog flag is true only for success replies.
				MessageDialogs.showMessage(this, getString(R.string.fretcode_ok), true);
				break;
			case 1:
				MessageDialogs.showMessage(this, getString(R.string.fretcode_finger_err_code_1), false);
				break;
			case 2:
				MessageDialogs.showMessage(this, getString(R.string.fretcode_finger_err_code_2), false);
				break;
			default:
				MessageDialogs.showMessage(this, getString(R.string.fretcode_err_code_x, result), false);
				break;
			}
		}
	}
}
