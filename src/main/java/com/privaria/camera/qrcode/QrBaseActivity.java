/*
 * Base for the QR screens. On every resume it looks up the back image, the next-step button and
 * the title, wires back to finish and next-step to the abstract onNextStep, and sets the title
 * text. setTitle only records the resource id, so a new title appears on the next resume.
 */
package com.privaria.camera.qrcode;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvevan.veyes.R;
import com.privaria.BaseActivity;

public abstract class QrBaseActivity extends BaseActivity{
    public TextView nextStepButton;
    private ImageView backImage;
    private TextView titleView;
    private int titleResId = R.string.scan_qr_code;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        backImage = (ImageView)findViewById(R.id.make_code_back_image);
        nextStepButton = (TextView) findViewById(R.id.next_step);
        titleView = (TextView)findViewById(R.id.make_code_title);
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // A layout may lack the next-step button; then onNextStep is never wired.
        if (null != nextStepButton) {
            nextStepButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onNextStep();
                }
            });
        }
        titleView.setText(getResources().getString(titleResId));
    }

    public abstract void onNextStep();

    @Override
    public void setTitle(int resId) {
        titleResId = resId;
    }
}
