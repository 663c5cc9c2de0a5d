/*
 * Shows the FAQ layout. All content comes from activity_faq, and the back control only finishes
 * the activity.
 */
package com.privaria;

import android.os.Bundle;
import android.view.View;

import com.pelvevan.veyes.R;

/**
 * Frequently asked questions, shown as text.
 */
public class FaqActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq);

        findViewById(R.id.faq_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
