/*
 * Shows the AP SSID and key that ConfigAPActivity0 passed in and offers two ways forward.
 * ChangeConfigActivity receives the SSID and key, and onNextStep sends all four values to
 * MakeQrCodeActivity under the same extra keys. The values are read once in initViews, so the
 * launching intent must carry them. Like the previous screen, it closes on a CloudEvent of type 14
 * or 22.
 */
package com.privaria.camera.qrcode;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.pelvevan.veyes.R;
import com.privaria.cloud.CloudEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ConfigAPActivity1 extends QrBaseActivity {

    private TextView configResultTxt;
    private TextView changeNameButton;
    private String apSsid;
    private String apKey;
    private String apSecret;
    private String apRegion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config_ap1);
        setTitle(R.string.config_sync_module);
        initViews();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Forwards the four values read in initViews unchanged, so the encryption value keeps the
     * ap_secret key it arrived under.
     */
    @Override
    public void onNextStep() {
        Intent intent = new Intent(this, MakeQrCodeActivity.class);
        intent.putExtra("ap_ssid", apSsid);
        intent.putExtra("ap_key", apKey);
        intent.putExtra("ap_secret", apSecret);
        intent.putExtra("ap_region", apRegion);
        startActivity(intent);
    }

    private void initViews() {
        // A missing extra gives null here; null is passed on to the next activities and is printed
        // as the text null by String.format in the result line.
        apKey = getIntent().getStringExtra("ap_key");
        apSsid = getIntent().getStringExtra("ap_ssid");
        apSecret = getIntent().getStringExtra("ap_secret");
        apRegion = getIntent().getStringExtra("ap_region");
        configResultTxt = (TextView) findViewById(R.id.config_ap_result);
        configResultTxt.setText(String.format(getString(R.string.config_ap_result), "xxxxxxxx", "xxxxxxxx"));
        configResultTxt.setText(String.format(getString(R.string.config_ap_result), apSsid, apKey));
        changeNameButton = (TextView) findViewById(R.id.change_name_password);
        changeNameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ConfigAPActivity1.this, ChangeConfigActivity.class);
                // Only the SSID and key go to ChangeConfigActivity; the secret and region are not
                // passed.
                intent.putExtra("ap_ssid", apSsid);
                intent.putExtra("ap_key", apKey);
                startActivity(intent);
            }
        });
    }

    /**
     * Closes this screen when ConfigAPTipsActivity posts type 22 as the user leaves it, or when a
     * type 14 event arrives.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void EventOnCloudSocketEvent(CloudEvent event) {
        if (event != null && ((event.getType() == 14)
                || (event.getType() == 22))) {
            finish();
        }
    }
}
