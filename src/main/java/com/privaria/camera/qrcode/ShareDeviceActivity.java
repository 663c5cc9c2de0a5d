/*
 * Shows a QR code and share action for one cloud device. onCreate reads the device from the intent
 * and asks the cloud for a share URL; the answer comes back asynchronously as a type-9 CloudEvent
 * on the main thread. That handler either reports the count-limit error or encodes the URL as a QR
 * bitmap, stores it in shareUrl and reveals the image and the share button. shareDevice only sends
 * text once both shareUrl and the user's nickname are set, and a type-14 event closes the screen.
 */
package com.privaria.camera.qrcode;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvevan.veyes.R;
import com.pelvevan.zxing.scan.encode.QrCodeEncoder;
import com.privaria.VEyesApplication;
import com.privaria.cloud.CloudConfig;
import com.privaria.cloud.CloudDeviceInfo;
import com.privaria.cloud.CloudEvent;
import com.privaria.cloud.CloudUtil;
import com.privaria.utils.EmailUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ShareDeviceActivity extends QrBaseActivity {
    private final static String TAG = "ShareDeviceActivity";
    private ImageView loadProgress;
    private ImageView qrImage;
    private TextView shareText;
    private ImageView rightControl;
    private Context context2;
    private String shareUrl;
    private CloudDeviceInfo deviceInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_device);
        setTitle(R.string.share_device);
        // Kept so the event handler can read the package name.
        context2 = this;
        EventBus.getDefault().register(this);
        initViews();
        loadDeviceInfo();
        // Must come after registration, because the share URL reply is only delivered to a
        // registered subscriber.
        EmailUtil.apply(this, 255);
    }

    private void initViews() {
        loadProgress = (ImageView) findViewById(R.id.dialog_share_load_pb);
        qrImage = (ImageView) findViewById(R.id.dialog_share_qr_iv);
        shareText = (TextView) findViewById(R.id.dialog_share_tv);
        rightControl = (ImageView) findViewById(R.id.make_code_right_ctrl);
        rightControl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareDevice();
            }
        });
    }

    /**
     * Does nothing until a share URL has arrived and the user has a nickname. The sent text is
     * share_device_content formatted with the nickname, with the URL appended directly after it.
     */
    private void shareDevice() {
        if (!TextUtils.isEmpty(CloudConfig.curUser().nickname) && !TextUtils.isEmpty(shareUrl)) {

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TEXT,
                    String.format(getString(R.string.share_device_content), CloudConfig.curUser().nickname) + shareUrl);
            intent.setType("text/plain");
            startActivity(Intent.createChooser(intent, getString(R.string.share_to)));
        }
    }

    private void loadDeviceInfo() {
        // The caller must put a CloudDeviceInfo under the "CloudDeviceInfo" key; its device id is
        // what the share request is made for.
        deviceInfo = (CloudDeviceInfo) getIntent().getSerializableExtra("CloudDeviceInfo");
        CloudUtil.getInstance().hostDeviceShareReq(deviceInfo.getDeviceid());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onNextStep() {

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void EventOnCloudSocketEvent(CloudEvent cloudEvent) {
        if (cloudEvent != null) {
            if (cloudEvent.getType() == 9) {
                // get share url successfully
                String url = cloudEvent.getUrl();
                // This sentinel value means no share link was issued, so only the spinner is
                // hidden and the QR image and share button stay invisible.
                if ("LIVECOUNT_LIMIT".equals(url)) {
                    VEyesApplication.showToast(R.string.err_device_count_overflow);
                    loadProgress.setVisibility(View.GONE);
                } else {
                    String appName = context2.getPackageName();
                    // The first matching package test wins; a package matching neither test sends
                    // the URL unchanged, e.g. "u" stays "u".
                    if (appName.contains("com.mieyes.app")) {
                        url = url + "?appname=mieye";
                    } else if (appName.contains("veyes")) {
                        url = url + "?appname=VPaiHome";
                    }
                    QrCodeEncoder qrEncoder = new QrCodeEncoder();
                    // The QR bitmap is 200 by 200; the same URL, with its appname query, is also
                    // what shareDevice sends.
                    Bitmap bitmap = qrEncoder.encodeAsBitmap(url, 200, 200, null);
                    shareUrl = url;
                    qrImage.setImageBitmap(bitmap);
                    qrImage.setVisibility(View.VISIBLE);
                    loadProgress.setVisibility(View.GONE);
                    rightControl.setVisibility(View.VISIBLE);
                }

            } else if (cloudEvent.getType() == 14) {
                finish();
            }
        }
    }
}
