/*
 * Shows a scan-result screen with a fixed title and a next-step view that is drawn as pressed.
 */
package com.privaria.camera.qrcode;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.pelvevan.veyes.R;

public class ScanResultActivity extends Activity {
    private TextView title, nextStep;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_result);

        nextStep = (TextView) findViewById(R.id.next_step);
        nextStep.setPressed(true);
        // Setting a click listener on the next line makes the view clickable again, so taps are
        // accepted but the empty handler does nothing.
        nextStep.setClickable(false);
        nextStep.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        title = (TextView) findViewById(R.id.make_code_title);
        title.setText(getResources().getString(R.string.scan_result));
    }
}
