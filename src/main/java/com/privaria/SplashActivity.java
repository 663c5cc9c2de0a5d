/*
 * Shows a splash layout for 1.5 seconds, then closes itself and opens the login screen unless the
 * current cloud user is a social login.
 */
package com.privaria;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.pelvevan.veyes.R;
import com.privaria.cloud.CloudConfig;
import com.privaria.utils.LogHelper;

public class SplashActivity extends BaseActivity {

    private Runnable requestPermissionsTask = new Runnable() {
        @Override
        public void run() {
            SplashActivity.this.finish();

            if (!CloudConfig.curUser().isSocialLogin()) {
                goToLogin();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Before Lollipop the title bar is removed and the window is made fullscreen. The window
        // feature has to be requested before setContentView, which is why this step comes first.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            try {
                supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
                getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        setContentView(R.layout.activity_splash);
        // Posting on the decor view runs the task on the UI thread after 1500 ms.
        getWindow().getDecorView().postDelayed(requestPermissionsTask, 1500);
    }

    /**
     * The empty body ignores the back key, so the splash cannot be left before the delayed task
     * runs.
     */
    @Override
    public void onBackPressed() {
    }

    private void goToLogin() {
        LogHelper.logWithCaller("startLoginActivity");
        Intent intent = new Intent(context, LoginEmailActivity.class);
        startActivity(intent);
    }
}
