/*
 * Fills three widgets from the CloudDeviceInfo passed in. The period line and pay button are
 * hidden when the device is missing or payment is not enabled. Otherwise the remaining seconds
 * become whole days for the status line. The pay button opens PayActivity with the current user's
 * id, a display name and the device id.
 */
package com.privaria.camera;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.pelvevan.veyes.R;
import com.privaria.BaseActivity;
import com.privaria.cloud.CloudConfig;
import com.privaria.cloud.CloudDeviceInfo;
import com.privaria.utils.PayActivity;

/**
 * The cloud-storage plan of one device (extra "CloudDeviceInfo"), as the server reported it in
 * the device status: whether the plan is offered, the time left and how long recordings are kept.
 * Renewing is left to PayActivity's page.
 */
public class CloudStorageActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_storage);

        findViewById(R.id.cloud_storage_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        final CloudDeviceInfo device = (CloudDeviceInfo) getIntent().getSerializableExtra("CloudDeviceInfo");
        TextView stateTV = (TextView) findViewById(R.id.cloud_storage_state);
        TextView periodTV = (TextView) findViewById(R.id.cloud_storage_period);
        View payButton = findViewById(R.id.cloud_storage_pay);
        if (device == null || !device.payEnabled) {
            stateTV.setText(R.string.cloud_storage_unavailable);
            periodTV.setVisibility(View.GONE);
            payButton.setVisibility(View.GONE);
            return;
        }

        // payRemainTime is in seconds, -1 when the device has no plan.
        int remaindays = device.payRemainTime / 86400;
        // -1 is checked first because -1 / 86400 is 0, which would otherwise show the recharge
        // prompt.
        if (device.payRemainTime == -1) {
            stateTV.setText(R.string.cloud_storage_no_plan);
        } else if (remaindays <= 0) {
            stateTV.setText(R.string.go_recharge);
        } else {
            stateTV.setText(getString(R.string.time_remaining, remaindays + ""));
        }
        periodTV.setText(getString(R.string.cloud_storage_period, device.cloudFilePeriod));

        String dname = device.getDevicename();
        // Falls back to the serial number when the device has no name.
        if (TextUtils.isEmpty(dname)) {
            dname = device.getSerialnum();
        }
        // Copied into a final local so the anonymous listener can capture it.
        final String payName = dname;
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CloudStorageActivity.this, PayActivity.class);
                intent.putExtra("uidx", CloudConfig.curUser().userid);
                intent.putExtra("dname", payName);
                intent.putExtra("deviceid", device.getDeviceid());
                startActivity(intent);
            }
        });
    }
}
