/*
 * Lets the user enter a device nickname and sends it to the cloud. For social-login users the
 * field is prefilled with their own name plus a suffix. Saving is asynchronous: onClick validates
 * the text and calls deviceNickSet, and a CloudEvent of type 18 arriving on the main thread shows
 * a success toast and closes the screen. Registering with EventBus in onCreate and unregistering
 * in onDestroy limit when that event can be received.
 */
package com.privaria.camera;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvevan.veyes.R;
import com.privaria.BaseActivity;
import com.privaria.VEyesApplication;
import com.privaria.cloud.CloudConfig;
import com.privaria.cloud.CloudEvent;
import com.privaria.cloud.CloudUtil;
import com.privaria.utils.EmailUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SetNickActivity extends BaseActivity implements View.OnClickListener {
    private ImageView backView;
    private TextView nickConfirmButton;
    private EditText nicknameEdit;

    private String deviceId;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera_set_nick);

        EventBus.getDefault().register(this);

        Intent intent = getIntent();
        // Passed unchanged to deviceNickSet when the user confirms.
        deviceId = intent.getStringExtra("deviceid");

        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        EventBus.getDefault().unregister(this);
    }

    private void initViews() {
        nickConfirmButton = (TextView) findViewById(R.id.update_camera_nickname_btn_nick);
        nickConfirmButton.setOnClickListener(this);

        nicknameEdit = (EditText) findViewById(R.id.camera_nickname_edittext_nick);
        if (CloudConfig.curUser().isSocialLogin()) {
            CloudConfig.LoginUser curUser = CloudConfig.curUser();
            String showName;
            // For accounts whose unionid starts with "EM:" and whose nickname is an email address,
            // only the part before the first '@' is shown.
            if (curUser.unionid.startsWith("EM:") && EmailUtil.isEmail(curUser.nickname)) {
                try {
                    String name = curUser.nickname.substring(0, curUser.nickname.indexOf("@"));
                    showName = name + getString(R.string.veyes_nick_suffix);
                } catch (StringIndexOutOfBoundsException e) {
                    e.printStackTrace();
                    showName = curUser.nickname + getString(R.string.veyes_nick_suffix);
                }
            } else {
                showName = curUser.nickname + getString(R.string.veyes_nick_suffix);
            }
            nicknameEdit.setText(showName);
            // Puts the cursor after the prefilled text so the user can edit from the end.
            nicknameEdit.setSelection(showName.length());
        } else {
            nicknameEdit.setText("");
        }

        backView = (ImageView) findViewById(R.id.back_nick);
        backView.setOnClickListener(this);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void EventOnCloudSocketEvent(CloudEvent event) {
        if (event != null) {
            int type = event.getType();
            // Type 18 is taken as confirmation that the nickname was saved.
            if (type == 18) {
                VEyesApplication.showToast(R.string.msg_modify_successful);
                onBackPressed();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.update_camera_nickname_btn_nick:
                // Trimmed first, so input made only of spaces counts as empty.
                String nick = nicknameEdit.getText().toString().trim();

                if (nick.isEmpty()) {
                    VEyesApplication.toastHelper.showToast(R.string.input_camera_nick);
                    return;
                }
                // Up to 20 characters are accepted; 21 or more are rejected before any request is
                // sent.
                if (nick.length() > 20) {
                    VEyesApplication.toastHelper.showToast(R.string.input_camera_nick_length);
                    return;
                }

                // The screen stays open until the type 18 event arrives; no reply means no further
                // feedback here.
                VEyesApplication.showToast(R.string.please_wait);
                CloudUtil.getInstance().deviceNickSet(deviceId, nick);
                break;

            case R.id.back_nick:
                onBackPressed();
                break;

            default:
                break;
        }
    }
}
