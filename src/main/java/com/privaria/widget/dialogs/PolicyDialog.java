/*
 * Shows the user agreement and the privacy policy in a WebView, with two tab-like buttons to
 * switch between them and buttons to agree or deny. Back presses and outside touches cannot cancel
 * the dialog, so it closes only through agree or deny. Agree stores a true "agree_policy" flag in
 * the default shared preferences and then tells the listener. Deny only tells the listener. Each
 * document is loaded from a raw resource chosen by locale.
 */
package com.privaria.widget.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;

import com.pelvevan.veyes.R;

import java.util.Locale;

public class PolicyDialog extends Dialog {
    private WebView webView;

    private Button userButton;
    private Button privacyButton;
    /**
     * Records which document is loaded, so tapping the button that is already active does nothing.
     */
    private boolean showingUserPolicy = true;
    private Context context;

    private PolicyResultListener listener;

    public PolicyDialog(Context context, int style)
    {
        super(context, style);
    }

    public PolicyDialog(Context context)
    {
        this(context, R.style.veyes_dialog_theme);
        this.context = context;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_policy);

        initViews();

        // Both are set so that only agree or deny can close the dialog.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
    }

    private void initViews() {
        userButton = (Button) findViewById(R.id.title_user);
        privacyButton = (Button) findViewById(R.id.title_private);
        userButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The agreement is already showing, so there is nothing to reload or recolour.
                if (showingUserPolicy) return;
                showUserPolicy();

                // The active tab uses the title colour and the other tab turns grey.
                userButton.setTextColor(context.getResources().getColor(R.color.dialog_title));
                privacyButton.setTextColor(context.getResources().getColor(R.color.grey));
            }
        });

        privacyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!showingUserPolicy) return;
                showPrivacyPolicy();

                privacyButton.setTextColor(context.getResources().getColor(R.color.dialog_title));
                userButton.setTextColor(context.getResources().getColor(R.color.grey));
            }
        });

        View agree = findViewById(R.id.tv_policy_agree);
        View deny = findViewById(R.id.tv_policy_deny);

        deny.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onPolicyResult(false);
                }
                dismiss();
            }
        });

        agree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("agree_policy", true);
                // commit writes synchronously, so the flag is stored before the listener runs.
                editor.commit();

                if (listener != null) {
                    listener.onPolicyResult(true);
                }
                dismiss();
            }
        });

        webView = (WebView) findViewById(R.id.dialog_web_policy);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true);

        // The agreement loads first, which matches the initial true value of showingUserPolicy.
        showUserPolicy();
    }

    private void showUserPolicy() {
        showingUserPolicy = true;
        Locale loc = context.getResources().getConfiguration().locale;
        String ln = loc.getLanguage();
        String c = loc.getCountry();

        String file = "en";
        if (ln != null && c != null) {
            ln = ln.toLowerCase();
            c = c.toLowerCase();

            // Example: a zh_CN locale loads user_agreement_cn.txt, while zh_TW or en_US fall back
            // to the en file.
            if (ln.contains("zh") && c.contains("cn")) {
                file = "cn";
            }
        }

        loadUrl("file:///android_res/raw/user_agreement_" + file +".txt");
    }

    private void showPrivacyPolicy() {
        showingUserPolicy = false;

        Locale loc = context.getResources().getConfiguration().locale;
        String ln = loc.getLanguage();
        String c = loc.getCountry();

        String file = "en";
        if (ln != null && c != null) {
            ln = ln.toLowerCase();
            c = c.toLowerCase();

            // Uses the same locale rule as the agreement: only zh with a country containing cn
            // picks the cn file.
            if (ln.contains("zh") && c.contains("cn")) {
                file = "cn";
            }
        }
        loadUrl("file:///android_res/raw/privacy_policy_" + file +".txt");
    }

    /**
     * Any exception from loadUrl is logged with its message and not rethrown.
     */
    private void loadUrl(String url) {
        try {
            webView.loadUrl(url);
        } catch (Exception ex) {
            Log.e("VEyes_PolicyDialog", ex.getMessage());
        }
    }

    public void setListener(PolicyResultListener listener) {
        this.listener = listener;
    }

    public interface PolicyResultListener {
        void onPolicyResult(boolean result);
    }
}
