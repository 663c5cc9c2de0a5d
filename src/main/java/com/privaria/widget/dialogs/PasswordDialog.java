/*
 * Asks for a six-character password through a PasswordView and hands it to a listener. The value
 * is sent when OK is tapped, and also whenever the view reports a change. Both paths send it only
 * when the password is exactly six characters long, and the dialog stays open afterwards. Cancel
 * only dismisses.
 */
package com.privaria.widget.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.pelvevan.veyes.R;
import com.privaria.widget.PasswordView;

public class PasswordDialog extends Dialog
{
    private Context context;

    public PasswordView passwordView;
    private TextView okButton, cancelButton;
    private PasswordEnteredListener listener;

    public PasswordDialog(Context context, int style)
    {
        super(context, style);
    }
    
    public PasswordDialog(Context context)
    {
        this(context, R.style.veyes_dialog_theme);
        this.context = context;

        // Must come before setContentView, because window features must be requested before
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_input);

        initViews();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private void initViews() {
        passwordView = (PasswordView) findViewById(R.id.pd_input_pd);

        okButton = (TextView) findViewById(R.id.tv_input_ok);
        cancelButton = (TextView) findViewById(R.id.tv_input_cancel);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Input of any other length is ignored without feedback. The listener is called
                // without a null check, so it must be set before the user reaches this point.
                if (!TextUtils.isEmpty(passwordView.getPassword()) && passwordView.getPassword().length() == 6) {
                    listener.onPasswordEntered(passwordView.getPassword());
                }
            }
        });

        passwordView.setPasswordListener(new PasswordView.PasswordChangeListener() {
            @Override
            public void onPasswordInput(String value) {

            }

            @Override
            public void onPasswordChanged(String value, boolean confirm) {
                // Uses the same six-character check as the OK button, so a complete entry is
                // reported without a tap. Each change that still leaves six characters reports the
                // value again.
                if (!TextUtils.isEmpty(passwordView.getPassword()) && passwordView.getPassword().length() == 6) {
                    listener.onPasswordEntered(passwordView.getPassword());
                }
            }

            @Override
            public void onPasswordCleared() {

            }
        });
    }

    /**
     * Must be called before the user can enter six characters.
     */
    public void setListener(PasswordEnteredListener listener) {
        this.listener = listener;
    }

    public interface PasswordEnteredListener {
        public void onPasswordEntered(String password);
    }
}
