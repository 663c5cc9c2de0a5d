/*
 * Fills an about screen with the application label and the versionName of its own package, and
 * closes on the back control.
 */
package com.privaria;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.pelvevan.veyes.R;

/**
 * Shows the app's name and version as the package manager reports them.
 */
public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        findViewById(R.id.about_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        PackageManager packageManager = getPackageManager();
        TextView nameTV = (TextView) findViewById(R.id.about_app_name);
        nameTV.setText(packageManager.getApplicationLabel(getApplicationInfo()));
        // Stays empty when the package lookup fails or there is no versionName, so the version
        // line then shows only its label.
        String version = "";
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
            if (packageInfo.versionName != null)
                version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        TextView versionTV = (TextView) findViewById(R.id.about_version);
        // The version is appended to the label string as is, so any spacing between them comes
        // from the R.string.mine_version text.
        versionTV.setText(getString(R.string.mine_version) + version);
    }
}
