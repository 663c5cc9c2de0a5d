/*
 * Shows a hint image for how to scan a device, picked from the "device_type" intent extra, plus a
 * fixed how-to text. The next-step action just closes the screen.
 */
package com.privaria.camera.qrcode;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvevan.veyes.R;

public class ScanTipsActivity extends QrBaseActivity {
    private ImageView tipsImage;
    private TextView howToScan;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_tips);

        tipsImage = (ImageView) findViewById(R.id.scan_tips_img);
        howToScan = (TextView) findViewById(R.id.how_to_scan);
        // A missing extra falls back to 1, so a caller that passes nothing gets the first image
        // (scan_hint_ip_camera).
        int device_type = getIntent().getIntExtra("device_type", 1);

        // Values 1 through 8 each pick one drawable; any other value leaves whatever image the
        // layout declares.
        switch (device_type) {
            case 1:
                tipsImage.setImageResource(R.drawable.scan_hint_ip_camera);
                break;
            case 2:
                tipsImage.setImageResource(R.drawable.scan_hint_door_bell);
                break;
            case 3:
                tipsImage.setImageResource(R.drawable.scan_hint_pano_camera);
                break;
            case 4:
                tipsImage.setImageResource(R.drawable.scan_hint_solar_camera);
                break;
            case 5:
                tipsImage.setImageResource(R.drawable.scan_hint_solar2_camera);
                break;
            case 6:
                tipsImage.setImageResource(R.drawable.scan_hint_solar_smart);
                break;
            case 7:
                tipsImage.setImageResource(R.drawable.scan_hint_lock);
                break;
            case 8:
                tipsImage.setImageResource(R.drawable.scan_hint_pets_cam);
                break;
        }
        howToScan.setText(getString(R.string.how_to_scan));
    }

    @Override
    public void onNextStep() {
        finish();
    }
}
