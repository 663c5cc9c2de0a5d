/*
 * Builds a store link from the package name and shows it on screen. The send button offers the
 * link as plain text to whatever app the user picks in the system chooser, and the back button
 * just closes the screen.
 */
package com.privaria.camera;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.pelvevan.veyes.R;
import com.privaria.BaseActivity;

/**
 * Shares the app's store link (the market link the Mine tab opens for this package) through the
 * system share sheet.
 */
public class ShareAppActivity extends BaseActivity implements View.OnClickListener {

    private String link;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_app);

        // The link is built from getPackageName, so it always follows the installed package id. It
        // is kept in a field because onClick reuses it.
        link = "market://details?id=" + getPackageName();
        ((TextView) findViewById(R.id.share_app_link)).setText(link);
        findViewById(R.id.share_app_back).setOnClickListener(this);
        findViewById(R.id.share_app_send).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.share_app_back:
                finish();
                break;
            case R.id.share_app_send:
                Intent send = new Intent(Intent.ACTION_SEND);
                send.setType("text/plain");
                // The link is passed as the format argument of share_app_text.
                send.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_app_text, link));
                startActivity(Intent.createChooser(send, getString(R.string.share_to)));
                break;
            default:
                break;
        }
    }
}
