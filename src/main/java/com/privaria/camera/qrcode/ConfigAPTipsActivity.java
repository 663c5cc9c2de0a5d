/*
 * Shows an animated confirmation image and a next button for the sync-module setup. Each exit this
 * screen handles posts CloudEvent(22) before finishing: the next button, the title-bar back image
 * and the system back key. ConfigAPActivity0 and ConfigAPActivity1 finish on that event type, so
 * leaving here closes the earlier setup screens too.
 */
package com.privaria.camera.qrcode;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvevan.veyes.R;
import com.privaria.cloud.CloudEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * Only posts to EventBus and never registers, so it has no subscriber to remove when it is
 * destroyed.
 */
public class ConfigAPTipsActivity extends Activity {

    private ImageView apConnectSuccessImage;
    private TextView nextStepButton;
    private TextView makeCodeTitle;
    private ImageView makeCodeBackImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config_aptips);
        setTitle(R.string.config_sync_module);

        apConnectSuccessImage = (ImageView) findViewById(R.id.ap_connect_success);
        nextStepButton = (TextView) findViewById(R.id.next_step);
        nextStepButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new CloudEvent(22));
                finish();
            }
        });
        ((AnimationDrawable) apConnectSuccessImage.getDrawable()).start();

        makeCodeTitle = (TextView) findViewById(R.id.make_code_title);
        makeCodeTitle.setText(R.string.config_sync_module);
        makeCodeBackImage = (ImageView) findViewById(R.id.make_code_back_image);
        makeCodeBackImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new CloudEvent(22));
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Replaces the plain back behaviour: instead of only returning to ConfigAPActivity1, the
        // posted event closes that screen and ConfigAPActivity0 as well.
        EventBus.getDefault().post(new CloudEvent(22));
        finish();
    }
}
