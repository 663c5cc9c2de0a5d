/*
 * Checks the emailed code and the new password, then sends one request, register or reset
 * depending on the action type passed in. The result code goes to a toast or on to the login
 * screen. The account id and hashed password are built the same way for both requests; only the
 * request class and the ApiClient method differ. A loading dialog covers the screen from submit
 * until the callback fires.
 */
package com.privaria;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvevan.veyes.R;
import com.privaria.cloud.CloudConfig;
import com.privaria.net.ApiClient;
import com.privaria.net.ResultCallback;
import com.privaria.net.request.RegisterEmailRequest;
import com.privaria.net.request.ResetEmailRequest;
import com.privaria.widget.dialogs.LoadingDialog;

/**
 * Second step after RegisterEmailActivity: the code mailed to the address and the new password.
 * action_type 1 registers the account, 2 resets its password; on success the user goes on to
 * LoginEmailActivity with the address filled in.
 */
public class RegisterConfirmActivity extends BaseActivity implements View.OnClickListener {

    private EditText codeET;
    private EditText passwordET;
    private int actionType;
    private String email;
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_confirm);

        // A missing extra defaults to 1. Any value other than 1 is treated as a password reset,
        // both for the title here and in submit.
        actionType = getIntent().getIntExtra("action_type", 1);
        email = getIntent().getStringExtra("email");

        TextView titleTV = (TextView) findViewById(R.id.register_confirm_title);
        titleTV.setText(actionType == 1 ? R.string.register_email_title1 : R.string.register_email_title2);
        TextView emailTV = (TextView) findViewById(R.id.register_confirm_email);
        emailTV.setText(getString(R.string.register_code_sent, email));
        codeET = (EditText) findViewById(R.id.register_confirm_code);
        passwordET = (EditText) findViewById(R.id.register_confirm_password);
        findViewById(R.id.register_confirm_back).setOnClickListener(this);
        findViewById(R.id.register_confirm_submit).setOnClickListener(this);

        loadingDialog = new LoadingDialog(this);
        // A tap outside does not close the dialog; the result callback closes it through
        // dismissLoading.
        loadingDialog.setCanceledOnTouchOutside(false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.register_confirm_back:
                finish();
                break;
            case R.id.register_confirm_submit:
                submit();
                break;
            default:
                break;
        }
    }

    private void submit() {
        // The code is trimmed but the password is not, so leading or trailing spaces become part
        // of the hashed password.
        String code = codeET.getText().toString().trim();
        String password = passwordET.getText().toString();
        if (TextUtils.isEmpty(code)) {
            VEyesApplication.showToast(R.string.code_is_null);
            return;
        }
        if (TextUtils.isEmpty(password)) {
            VEyesApplication.showToast(R.string.password_is_null);
            return;
        }
        loadingDialog.show();

        // The same account id and password form that LoginEmailActivity signs in with.
        String uuid = "EM:" + email;
        String passwd = LoginEmailActivity.md5(password);
        String app = CloudConfig.getAppname(this);
        ResultCallback callback = new ResultCallback() {
            @Override
            public void onResult(int ret) {
                // Dismissed before the switch, so every outcome, including unknown codes, closes
                // the dialog.
                dismissLoading();
                switch (ret) {
                    case 0:
                        VEyesApplication.showToast(actionType == 1 ? R.string.register_success : R.string.reset_password_success);
                        Intent intent = new Intent(RegisterConfirmActivity.this, LoginEmailActivity.class);
                        intent.putExtra("email", email);
                        // If a LoginEmailActivity is already in the task, CLEAR_TOP drops the
                        // activities above it instead of stacking a second one; finish() closes
                        // this screen in either case.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                        break;
                    // 533 shows the too-many-requests text and -1 or -2 the timeout text. Any
                    // other nonzero code goes into the failure message, so 401 is shown with the
                    // number 401.
                    case 533:
                        VEyesApplication.showToast(R.string.http_request_is_too_much);
                        break;
                    case -1:
                    case -2:
                        VEyesApplication.showToast(R.string.http_request_out_of_time);
                        break;
                    default:
                        VEyesApplication.showToast(getString(R.string.register_confirm_failed, ret));
                        break;
                }
            }
        };
        // Both request types carry the same four fields; only the class and the ApiClient call
        // change.
        if (actionType == 1) {
            RegisterEmailRequest request = new RegisterEmailRequest();
            request.uuid = uuid;
            request.passwd = passwd;
            request.code = code;
            request.app = app;
            ApiClient.getInstance().registerEmailAccount(request, callback);
        } else {
            ResetEmailRequest request = new ResetEmailRequest();
            request.uuid = uuid;
            request.passwd = passwd;
            request.code = code;
            request.app = app;
            ApiClient.getInstance().resetEmailAccount(request, callback);
        }
    }

    private void dismissLoading() {
        // Guards against a dialog that is missing or already closed, since the callback always
        // calls this.
        if (loadingDialog != null && loadingDialog.isShowing())
            loadingDialog.dismiss();
    }
}
