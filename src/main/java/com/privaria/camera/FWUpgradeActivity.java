/*
 * Shows a device firmware upgrade screen filled from intent extras and, once started, asks the
 * cloud layer to upgrade the device. readIntentExtras must run before initViews, because initViews
 * formats the fields it fills. Starting sends the upgrade request at once and again five seconds
 * later through handler message 1280, then closes the screen. A CloudEvent of type 5 or 15 closes
 * it sooner. That event handler and onDestroy both drop any pending 1280 message.
 */
package com.privaria.camera;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvevan.veyes.R;
import com.privaria.BaseActivity;
import com.privaria.VEyesApplication;
import com.privaria.cloud.CloudEvent;
import com.privaria.cloud.CloudUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FWUpgradeActivity extends BaseActivity implements View.OnClickListener {
    private final static String TAG = "FWUpgradeActivity";

    private Button startButton;
    private ImageView backView;
    private TextView currentVersionView;
    private TextView newVersionView;
    private TextView newLogView;

    private String deviceId, userId;
    private int newVersionCode; // the latest firmware version
    private String currentVersion; // current device version
    private String newChangelog;
    private String newUrl, newUrl2;

    private String newVersionName;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fw_upgrade);

        // Paired with the unregister call in onDestroy; without it EventOnCloudSocketEvent never
        // receives events.
        EventBus.getDefault().register(this);

        readIntentExtras();
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops a queued retry so deviceUpgrade is not called again after the screen is gone.
        handler.removeMessages(1280);

        EventBus.getDefault().unregister(this);
    }

    private void initViews() {
        backView = (ImageView) findViewById(R.id.fw_upgrade_back);
        backView.setOnClickListener(this);

        startButton = (Button) findViewById(R.id.btn_fw_upgrade_start);
        startButton.setOnClickListener(this);

        newVersionView = (TextView) findViewById(R.id.fw_new_version);
        // Uses only the last three decimal digits, one per part: 123 gives "1.2.3", 1234 gives
        // "2.3.4", and the default 100 gives "1.0.0".
        newVersionName = String.valueOf((newVersionCode/100%10)+".")+String.valueOf((newVersionCode/10%10)+".")+(newVersionCode%10);
        newVersionView.setText(getString(R.string.new_version) + ": " + newVersionName);

        currentVersionView = (TextView) findViewById(R.id.fw_current_version);
        currentVersionView.setText(getString(R.string.mine_version) + currentVersion);

        newLogView = (TextView) findViewById(R.id.fw_new_log);
        // The changelog is parsed as HTML after the header line; a missing extra is concatenated
        // as the text "null".
        newLogView.setText(Html.fromHtml(getString(R.string.msg_upgrade_loginfo) + "<br/>" + newChangelog));
    }

    private void readIntentExtras() {
        Intent intent = getIntent();
        deviceId = intent.getStringExtra("fw_deviceid");
        userId = intent.getStringExtra("fw_userid");
        // Falls back to 100, which initViews shows as 1.0.0.
        newVersionCode = intent.getIntExtra("fw_new_version", 100);
        currentVersion = intent.getStringExtra("fw_current_version");
        newChangelog = intent.getStringExtra("fw_new_changelog");
        newUrl = intent.getStringExtra("fw_new_url");
        newUrl2 = intent.getStringExtra("fw_new_url2");
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void EventOnCloudSocketEvent(CloudEvent event) {
        if (event != null) {
            int type = event.getType();
            // Cancels the pending second request before closing so it does not fire on a finished
            // activity.
            if (type == 5 || type == 15) {
                handler.removeMessages(1280);
                finish();
            }
        }
    }

    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == (1280)) {
                CloudUtil.getInstance().deviceUpgrade(deviceId, newUrl, newUrl2, newVersionCode);
                Log.v(TAG, "handleMessage:" + msg.what + ":" + msg.arg2);
                // The first message comes from sendEmptyMessage with arg1 0, so it schedules one
                // copy with arg1 set to 1280. That copy sends the request a second time and then
                // finishes the activity.
                if (msg.arg1 != (1280)) {
                    handler.sendMessageDelayed(handler.obtainMessage(msg.what, msg.what, msg.what), 5000);
                } else {
                    FWUpgradeActivity.this.finish();
                }
            }
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fw_upgrade_back:
                // Only this button sends the wakeup before leaving; the toolbar home item goes
                // straight to onBackPressed.
                CloudUtil.getInstance().wakeup(deviceId, userId, 0);
                onBackPressed();
                break;

            case R.id.btn_fw_upgrade_start:
                VEyesApplication.showToast(R.string.msg_update_preparing);
                // Starts the two-send sequence handled by the handler above.
                handler.sendEmptyMessage(1280);
                break;

            default:
                break;
        }
    }
}
