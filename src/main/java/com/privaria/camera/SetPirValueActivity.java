/*
 * Lets the user set a PIR level for one device with a seek bar and sends it to the cloud when
 * leaving. The incoming value v and the bar position mirror each other: 0 means disabled for both,
 * otherwise position = 16 - v. For example, v = 4 shows position 12, and the label reads 4. Back
 * and OK both run onBackPressed, which sends the value for the id of the "device" extra; onPause
 * only finishes, without sending.
 */
package com.privaria.camera;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelvevan.veyes.R;
import com.privaria.BaseActivity;
import com.privaria.cloud.CloudDeviceInfo;
import com.privaria.cloud.CloudUtil;

public class SetPirValueActivity extends BaseActivity implements View.OnClickListener {

    private ImageView backButton;

    private TextView valueText;
    private TextView titleText;
    private SeekBar seekBar;
    private TextView okButton;

    /**
     * Holds the bar position, not the value that is sent: 0 to 15, with 0 meaning disabled.
     */
    private int pirValue;
    private CloudDeviceInfo deviceInfo;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SettingActivity.activityStack.add(this);
        setContentView(R.layout.activity_set_pir_value);
        Intent intent = getIntent();
        deviceInfo = (CloudDeviceInfo) intent.getSerializableExtra("device");
        int value = intent.getIntExtra("pirvalue", 0);
        // Maps the incoming value to a bar position: 1 becomes 15, 15 becomes 1, and 0 stays 0.
        pirValue = value == 0 ? value : 16 - value;
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        for (int i = 0; i < SettingActivity.activityStack.size(); i++) {
            if (SettingActivity.activityStack.get(i) == this) {
                SettingActivity.activityStack.remove(i);
                i--;
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        finish();
    }

    private void initViews() {
        backButton = (ImageView) findViewById(R.id.pir_value_back);
        titleText = (TextView) findViewById(R.id.pir_value_title);
        valueText = (TextView) findViewById(R.id.pir_value_tv);
        // Requires the "device" extra, since deviceInfo is dereferenced here; lock devices get
        // their own title.
        if (deviceInfo.isLock()) {
            titleText.setText(R.string.lock_alarm_pir_title);
        }
        okButton = (TextView) findViewById(R.id.pir_value_ok);
        seekBar = (SeekBar) findViewById(R.id.pir_value_seekbar);

        backButton.setOnClickListener(this);
        okButton.setOnClickListener(this);

        // Positions 0 to 15 cover disabled plus the label levels 15 down to 1.
        seekBar.setMax(15);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Log.d("VEyes_SetPirValueActivity", "onProgressChanged : progress : " + progress);
                // Keeps pirValue in step with the bar; onBackPressed sends this value.
                pirValue = progress;
                valueText.setText(pirValue == 0 ? getString(R.string.pir_disable)
                        : String.format(getString(R.string.pir_value_notice), 16 - pirValue));
            }
        });
        // Set after the listener so a non-zero start refreshes the label. At 0 the progress does
        // not change and no callback fires, hence the explicit label below.
        seekBar.setProgress(pirValue);

        valueText.setText(pirValue == 0 ? getString(R.string.pir_disable)
                : String.format(getString(R.string.pir_value_notice), 16 - pirValue));
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        SettingActivity.lastInteractTime = System.currentTimeMillis();
        Log.d("VEyes_SetPirValueActivity", "## onUserInteraction, sLastInteract >> " + SettingActivity.lastInteractTime);
    }

    @SuppressLint("NewApi")
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.pir_value_back:
            case R.id.pir_value_ok:
                // OK and back share one path, so both send the value.
                onBackPressed();
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Converts back with the same mapping: position 12 sends 4, and position 0 sends 0.
        CloudUtil.getInstance().setAlarmPirBasedVerAbove162(deviceInfo.getDeviceid(),
                pirValue == 0 ? pirValue : 16 - pirValue);
    }

}
