/*
 * Checks the entered address and password, writes the current cloud user and starts the
 * connection, then waits for the server's answer behind a loading dialog. The EventBus subscriber
 * runs on the main thread and is registered from onCreate to onDestroy, so replies reach only a
 * living screen. The screen closes on success; on a refusal the account is wiped and the
 * connection stopped. The register and forgotten-password buttons open RegisterEmailActivity with
 * action_type 1 or 2.
 */
package com.privaria;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.pelvevan.veyes.R;
import com.privaria.cloud.CloudConfig;
import com.privaria.cloud.CloudEvent;
import com.privaria.cloud.CloudUtil;
import com.privaria.cloud.STCPServerConn;
import com.privaria.utils.EmailUtil;
import com.privaria.widget.dialogs.LoadingDialog;

import java.security.MessageDigest;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * E-mail sign-in. The account is stored as the current user ("EM:" + e-mail, the password's MD5)
 * and the cloud connection is started; its login reply arrives as CloudEvent 1 (signed in),
 * 29 (e-mail not registered) or 30 (wrong password).
 */
public class LoginEmailActivity extends BaseActivity implements View.OnClickListener {

    private EditText emailET;
    private EditText passwordET;
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_email);

        emailET = (EditText) findViewById(R.id.login_email_address);
        passwordET = (EditText) findViewById(R.id.login_email_password);
        findViewById(R.id.login_email_back).setOnClickListener(this);
        findViewById(R.id.login_email_submit).setOnClickListener(this);
        findViewById(R.id.login_email_register).setOnClickListener(this);
        findViewById(R.id.login_email_forget).setOnClickListener(this);

        // The address handed over by RegisterConfirmActivity, else the last signed-in account.
        String email = getIntent().getStringExtra("email");
        if (TextUtils.isEmpty(email)) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            email = sharedPreferences.getString("email_account", "");
        }
        // An invalid or empty stored value leaves the field blank instead of prefilled.
        if (EmailUtil.isValidEmail(email))
            emailET.setText(email);

        loadingDialog = new LoadingDialog(this);
        loadingDialog.setCanceledOnTouchOutside(false);
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Dismissing on destroy keeps a showing dialog from outliving its window.
        dismissLoading();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login_email_back:
                finish();
                break;
            case R.id.login_email_submit:
                login();
                break;
            case R.id.login_email_register:
                openRegister(1);
                break;
            case R.id.login_email_forget:
                openRegister(2);
                break;
            default:
                break;
        }
    }

    private void openRegister(int actionType) {
        Intent intent = new Intent(this, RegisterEmailActivity.class);
        intent.putExtra("action_type", actionType);
        startActivity(intent);
    }

    private void login() {
        // Only the address is trimmed, so spaces in the password count as part of it.
        String email = emailET.getText().toString().trim();
        String password = passwordET.getText().toString();
        // The checks run in order and stop at the first failure, so only one toast is shown.
        if (TextUtils.isEmpty(email)) {
            VEyesApplication.showToast(R.string.email_is_null);
            return;
        }
        if (!EmailUtil.isValidEmail(email)) {
            VEyesApplication.showToast(R.string.email_is_wrong);
            return;
        }
        if (TextUtils.isEmpty(password)) {
            VEyesApplication.showToast(R.string.password_is_null);
            return;
        }

        CloudConfig.LoginUser user = CloudConfig.curUser();
        // reset first clears every field of the previous account, so values not set below don't
        // carry over.
        user.reset();
        user.unionid = "EM:" + email;
        user.password = md5(password);
        user.nickname = email;
        user.appname = CloudConfig.getAppname(this);
        user.save();

        // The dialog can't be dismissed by tapping outside (set in onCreate). It closes only
        // through dismissLoading, on a reply or in onDestroy.
        loadingDialog.show();
        // As after a social login: the next login leaves out the previous account's token, and
        // the connection logs in as soon as it opens.
        STCPServerConn.setUserLoginStatus(true);
        CloudUtil.getInstance().startConn();
    }

    /**
     * Lower-case hex MD5 of the password, the form kept under the "passwd" preference and sent
     * to the servers.
     */
    static String md5(String text) {
        try {
            // Every Java platform must provide both MD5 and UTF-8, so the catch turns a failure
            // that shouldn't happen into an unchecked exception.
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // b & 0xff strips the sign Java gives bytes, and %02x keeps the leading zero: byte
                // -1 gives "ff" and byte 10 gives "0a", for 32 characters in all.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A refused login leaves no account behind and stops the connection, so it is not retried
     * with the same credentials.
     */
    private void loginRefused(int message) {
        dismissLoading();
        CloudConfig.curUser().reset();
        CloudUtil.getInstance().stopConn();
        VEyesApplication.showToast(message);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void EventOnCloudSocketEvent(CloudEvent event) {
        if (event == null) {
            return;
        }
        // Other event types are ignored, so the dialog stays up until one of these three arrives
        // or the screen closes.
        switch (event.getType()) {
            case 1:
                dismissLoading();
                finish();
                break;
            case 29:
                loginRefused(R.string.email_not_exist);
                break;
            case 30:
                loginRefused(R.string.password_is_wrong);
                break;
            default:
                break;
        }
    }

    private void dismissLoading() {
        if (loadingDialog != null && loadingDialog.isShowing())
            loadingDialog.dismiss();
    }
}
