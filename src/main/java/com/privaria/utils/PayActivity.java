/*
 * Shows a recharge web page for one device in a WebView, with the URL built from the user index,
 * device name and device id in the launching intent. A countdown timer pushes a simulated progress
 * bar toward 85 while the page loads, and the page-finished callback hides it. Ordinary links are
 * reloaded inside the WebView with a fixed Referer header, and app-payment scheme links are handed
 * to another activity. Back presses go to the page's backPressed script once a page has loaded and
 * there is history; otherwise the activity closes.
 */
package com.privaria.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelvevan.veyes.R;
import com.privaria.widget.dialogs.LoadingDialog;

import java.util.HashMap;
import java.util.Map;

public class PayActivity extends Activity {
    private WebView webView;
    private ImageView backImage;
    private int progress = 0;
    private ProgressBar progressBar;
    private LoadingDialog loadingDialog;
    /**
     * Becomes true at the first onPageFinished and is never reset, so later loads also count as
     * loaded.
     */
    private boolean pageLoaded = false;

    private Handler handler = new Handler();
    private CountDownTimer progressTimer;
    private TextView titleView;

    private String deviceName;
    private String userIndex;
    private String deviceId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay);

        Intent intent = getIntent();
        // A missing extra gives null, which the string concatenation of the URL turns into the
        // text "null".
        deviceName = intent.getStringExtra("dname");
        userIndex = intent.getStringExtra("uidx");
        deviceId = intent.getStringExtra("deviceid");

        // initViews runs first, so progressBar and titleView exist before any WebView callback
        // touches them.
        initViews();
        initWebView();
    }

    private void initViews() {
        loadingDialog = new LoadingDialog(this);

        backImage = (ImageView) findViewById(R.id.back_image);
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The page script is asked to handle back instead of calling goBack, so the page
                // decides where to go.
                if (pageLoaded && webView.canGoBack()) {
                    webView.loadUrl("javascript:backPressed()");
                } else {
                    finish();
                }
            }
        });

        titleView = (TextView) findViewById(R.id.web_title);
        titleView.setText(getResources().getString(R.string.recharge));

        progressBar = (ProgressBar) findViewById(R.id.web_loading_progress);
        if (progressTimer == null) {
            // A 30-second timer ticking every 100 ms allows up to 300 ticks. progress reaches 85
            // after 85 ticks (about 8.5 s) and stays there.
            progressTimer = new CountDownTimer(30 * 1000, 100) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // fake progress, capped until the page really finishes
                    progress++;
                    if (progress >= 85) progress = 85;
                    progressBar.setProgress(progress);
                }

                @Override
                public void onFinish() {
                }
            };
        }
        progressTimer.start();
    }

    private void initWebView() {
        webView = (WebView) findViewById(R.id.pay_web);
        String url = "https://iot-pay.camera.example/page/planlist?userindex=" + userIndex +
                "&dname=" + deviceName + "&did=" + deviceId;
        Log.d("VEyes_PayActivity", "pay url " + url);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDefaultTextEncodingName("UTF-8");
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        // The cache is cleared on every launch, so the page is fetched fresh.
        webView.clearCache(true);
        // Remote debugging is enabled only for debuggable builds on API 19 and later, where this
        // static method exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d("VEyes_PayActivity", "shouldOverrideUrlLoading: " + url);
                // Both branches return true, so the WebView never follows a URL by itself; every
                // non-payment link is reloaded here with the Referer header.
                if (url.startsWith("weixin://wap/pay?")) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    try {
                        PayActivity.this.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Log.d("VEyes_PayActivity", "no app for pay link: " + url);
                    }
                } else {
                    Map<String, String> extraHeaders = new HashMap<String, String>();
                    extraHeaders.put("Referer", "https://iot-home.camera.example");
                    view.loadUrl(url, extraHeaders);
                }
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progressBar.setVisibility (View.VISIBLE);
                Log.d("VEyes_PayActivity", "onPageStarted: " + url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                pageLoaded = true;
                progressBar.setVisibility (View.GONE) ;
                progressBar.setProgress (0) ;
                Log.d("VEyes_PayActivity", "onPageFinished: " + url);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any certificate error cancels the load instead of proceeding.
                handler.cancel();
            }

        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // Page titles replace the recharge text set in initViews.
                titleView.setText (title);
            }
        });
        webView.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        if (pageLoaded && webView.canGoBack()) {
            webView.loadUrl("javascript:backPressed()");
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancelling stops the ticks from touching the progress bar after the activity is
        // destroyed.
        if (progressTimer != null) {
            progressTimer.cancel();
        }
    }
}
