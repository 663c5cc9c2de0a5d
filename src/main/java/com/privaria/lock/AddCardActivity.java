/*
 * Drives the card-enrolment screen for a lock device identified by the launching Intent's
 * "deviceid" extra. While the screen is in the foreground a Handler loop sends a cloud wakeup for
 * that device and the user id stored in default preferences, first 100 ms after creation and then
 * every 20 seconds. onPause cancels the loop and onResume restarts it if nothing is pending.
 * Card-add results arrive as CloudEvents on the main thread through EventBus: result 0 switches
 * the three text views to a finished state, and any other result opens a message dialog.
 */
package com.privaria.lock;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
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

public class AddCardActivity extends Activity {
	
	private String deviceId;
	
	private TextView cardStatusView;
	private TextView putCardView;
	private TextView putCardTipsView;
	
	private String userId;
	
	//wakes the device up every 20 seconds
	private Handler wakeupHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // Removing queued what=1 messages before re-posting keeps at most one wakeup pending,
            // so a message queued by onResume and one re-posted here do not form two parallel
            // chains.
            if (msg.what == 1) {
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
		setContentView(R.layout.activity_add_card);
		deviceId = getIntent().getStringExtra("deviceid");
		
		cardStatusView = (TextView)this.findViewById(R.id.card_status);
		putCardView = (TextView)this.findViewById(R.id.put_card);
		putCardTipsView = (TextView)this.findViewById(R.id.put_card_tips);
		// Tapping the status view closes the screen at any stage, before or after a result.
		cardStatusView.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				finish();
			}});
		EventBus.getDefault().register(this);
		userId = PreferenceManager
                .getDefaultSharedPreferences(this).getString("userid", "");
		wakeupHandler.sendMessageDelayed(wakeupHandler.obtainMessage(1, 1, 0), 100);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Right after onCreate the 100 ms message is still queued, so nothing is added; after
		// onPause has cleared it, the next wakeup waits the full 20 seconds.
		if (!wakeupHandler.hasMessages(1)) {
			wakeupHandler.sendEmptyMessageDelayed(1, 20*1000);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Registration lasts from onCreate to here, so results still arrive while paused even
		// though wakeups stop.
		EventBus.getDefault().unregister(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		wakeupHandler.removeMessages(1);
	}
	
	@Subscribe(threadMode = ThreadMode.MAIN)
    public void EventOnCloudSocketEvent(CloudEvent e) {
        if (e != null && e.getType()==6) {
            JSONObject jso = e.getJso();
            String msg = jso.optString("msg");
            String from = jso.optString("peer");
            String user = jso.optString("name");
            // optString yields "" for absent keys, so a reply without "msg" or with an empty
            // "name" is ignored.
            if(msg.equals("su-cardadd") && !(TextUtils.isEmpty(user))){
            	// optInt yields 0 when "result" is missing, which takes the success branch.
            	int ret = jso.optInt("result");
            	switch(ret){
            	case 0:
            		putCardTipsView.setText(R.string.put_card_ok);
            		putCardView.setText(R.string.finish);
            		cardStatusView.setText(R.string.ok);
            		break;
            	case 1: 
            		
            		MessageDialogs.
            		     showMessage(this, 
            				getString(R.string.fretcode_card_err_code_1), true);
            		break;
            	case 2: 
            		
            		MessageDialogs.
            		     showMessage(this, 
            				getString(R.string.fretcode_err_code_x, ret), true);
            		break;
            	case 3: 
            		
            		MessageDialogs.
            		     showMessage(this, 
            				getString(R.string.fretcode_card_err_code_3), true);
            		break;
            	case 4: 
            		
            		MessageDialogs.
            		     showMessage(this, 
            				getString(R.string.fretcode_card_err_code_4), true);
            		break;
            	case 5: 
            		
            		MessageDialogs.
            		     showMessage(this, 
            				getString(R.string.fretcode_card_err_code_5), true);
            		break;
            		default:
            			MessageDialogs.showMessage(this, getString(R.string.fretcode_err_code_x, ret), true);
            	}
            }
        }
    }
}
