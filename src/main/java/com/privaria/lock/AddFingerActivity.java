/*
 * Drives the fingerprint-enrolment screen: a Handler loop wakes the lock device named by the
 * Intent's "deviceid" extra 100 ms after creation and then every 20 seconds while resumed, using
 * the user id from default preferences. A "su-fingeradd" reply on the EventBus, handled on the
 * main thread, either marks the three text views as finished (result 0) or shows a message dialog
 * with the matching error text.
 */
package com.privaria.lock;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.pelvevan.veyes.R;
import com.privaria.cloud.CloudEvent;
import com.privaria.cloud.CloudUtil;
import com.privaria.widget.dialogs.MessageDialogs;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class AddFingerActivity extends Activity {
	
	private String deviceId;
	
	private TextView fingerStatusView;
	private TextView putFingerView;
	private TextView putFingerTipsView;
	
	private String userId;
	
	//wakes the device up every 20 seconds
	private Handler wakeupHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
            	// Clearing pending what=1 messages first means the re-post below leaves a single
            	// queued wakeup.
            	removeMessages(1);
                CloudUtil.getInstance()
                        .wakeup(deviceId, userId, 30);
                sendMessageDelayed(obtainMessage(1), 20*1000);
            }
        }
    };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_finger);
		deviceId = getIntent().getStringExtra("deviceid");
		
		fingerStatusView = (TextView)this.findViewById(R.id.finger_status);
		putFingerView = (TextView)this.findViewById(R.id.put_finger);
		putFingerTipsView = (TextView)this.findViewById(R.id.put_finger_tips);
		fingerStatusView.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				finish();
			}});
		EventBus.getDefault().register(this);
		userId = PreferenceManager
                .getDefaultSharedPreferences(this).getString("userid", "");
		// The first wakeup goes out after 100 ms rather than waiting a full 20-second period.
		wakeupHandler.sendMessageDelayed(wakeupHandler.obtainMessage(1, 1, 0), 100);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Skips re-posting while the message from onCreate is still queued; after a pause the loop
		// resumes with a 20-second delay.
		if (!wakeupHandler.hasMessages(1)) {
			wakeupHandler.sendEmptyMessageDelayed(1, 20*1000);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops wakeups in the background; the EventBus registration stays until onDestroy.
		wakeupHandler.removeMessages(1);
	}
	
	@Subscribe(threadMode = ThreadMode.MAIN)
    public void EventOnCloudSocketEvent(CloudEvent e) {
        if (e != null && e.getType()==6) {
            JSONObject jso = e.getJso();
            String msg = jso.optString("msg");
            String from = jso.optString("peer");
            String user = jso.optString("added");
            // No non-empty name is required here; any "su-fingeradd" reply is handled. A missing
            // "result" reads as 0 and counts as success.
            if(msg.equals("su-fingeradd")){
            	int ret = jso.optInt("result");
            	switch(ret){
            	case 0:
            		putFingerTipsView.setText(R.string.put_finger_ok);
            		putFingerView.setText(R.string.finish);
            		fingerStatusView.setText(R.string.ok);
            		break;
            	case 1:
            		MessageDialogs.showMessage(this, getString(R.string.fretcode_finger_err_code_1), true);
            		break;
            	// Result 2 has no finger-specific text and falls back to the generic message
            	// showing the number.
            	case 2:
            		MessageDialogs.showMessage(this, getString(R.string.fretcode_err_code_x, ret), true);
            		break;
            	case 3:
            		MessageDialogs.showMessage(this, getString(R.string.fretcode_finger_err_code_3), true);
            		break;
            	case 4:
            		MessageDialogs.showMessage(this, getString(R.string.fretcode_finger_err_code_4), true);
	        		break;
	        	case 5:
	        		MessageDialogs.showMessage(this, getString(R.string.fretcode_finger_err_code_5), true);
	        		break;
            	default:
            		MessageDialogs.showMessage(this, getString(R.string.fretcode_err_code_x, ret), true);
            	}
            }
        }
    }
}
