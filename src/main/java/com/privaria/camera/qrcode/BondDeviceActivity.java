/*
 * Shows the setup screen for one kind of device, chosen by the integer "device_type" extra, and
 * launches the next setup step. onCreate registers with EventBus, reads the type and then builds
 * the views. The type is read once in readDeviceType and drives both the per-type image, title and
 * highlighted tips in initViews and the target activity in onClick. The start button leads to
 * ConfigAPActivity0 for type 0 and to MakeQrCodeActivity for types 1 to 8. The AP-config button,
 * made visible only for types 1 and 3 to 8, always opens MakeQrCodeActivity with "isipcapconfig"
 * set to true. A CloudEvent of type 14 or 22 closes the screen.
 */
package com.privaria.camera.qrcode;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvevan.veyes.R;
import com.privaria.cloud.CloudEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BondDeviceActivity extends Activity implements View.OnClickListener {
    /**
     * Holds the grid position that ChooseDeviceActivity passes, 0 to 8, and is used as the type
     * code in both switches below.
     */
    private int deviceType = 0;
    private ImageView deviceTypeImage;
    private TextView titleText;
    private TextView tipsText;
    private ImageView backImage;
    private TextView startConfigButton;
    private TextView ipcApConfigButton;
    private TextView startConfigComment;
    private TextView ipcApConfigComment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bond_device);
        // Registering here pairs with the unregister in onDestroy and lets EventOnCloudSocketEvent
        // receive CloudEvents while the screen exists.
        EventBus.getDefault().register(this);
        // Must run before initViews, because the switch in initViews reads deviceType.
        readDeviceType();
        initViews();
    }

    private void readDeviceType() {
        Intent intent = getIntent();
        // A missing extra yields 0, so the screen then falls back to the type 0 setup.
        deviceType = intent.getIntExtra("device_type", 0);
    }

    /**
     * Looks up the views, wires the three clickable ones to onClick, and then tailors the screen
     * to deviceType. Types 1 and 3 to 8 reveal the AP-config button and both comment texts, and
     * they relabel the start button. Types 0 and 2 keep the layout's settings for those views. A
     * value outside 0 to 8 matches no case, so none of these views is changed.
     */
    private void initViews() {
        startConfigComment = (TextView) findViewById(R.id.start_config_comment);
        ipcApConfigComment = (TextView) findViewById(R.id.ipc_ap_config_comment);
        startConfigButton = (TextView) findViewById(R.id.start_config);
        startConfigButton.setOnClickListener(this);
        backImage = (ImageView) findViewById(R.id.back_image);
        backImage.setOnClickListener(this);
        ipcApConfigButton = (TextView) findViewById(R.id.ipc_ap_config);
        ipcApConfigButton.setOnClickListener(this);
        deviceTypeImage = (ImageView) findViewById(R.id.device_type_img);
        titleText = (TextView) findViewById(R.id.title);
        tipsText = (TextView) findViewById(R.id.device_tips);
        switch (deviceType) {
            case 0:
                deviceTypeImage.setImageResource(R.drawable.config_ap_animation);
                titleText.setText(getString(R.string.config_sync_module));
                // The tips text for type 0 gets the red string highlighted in Color.RED; the word
                // passed here must occur in the tips text, or nothing is coloured for it.
                applyTipsStyle(getString(R.string.how_to_config_ap0),
                        getString(R.string.red), Color.RED);
                break;
            case 1:
                deviceTypeImage
                        .setImageResource(R.drawable.config_camera_animation);
                titleText.setText(getString(R.string.config_ip_cam));
                applyTipsStyle(getString(R.string.how_to_config_camera),
                        getString(R.string.green), Color.GREEN);
                ipcApConfigButton.setVisibility(View.VISIBLE);
                startConfigButton.setText(R.string.ipc_wifi_config_txt);
                startConfigComment.setVisibility(View.VISIBLE);
                ipcApConfigComment.setVisibility(View.VISIBLE);
                break;
            case 2:
                deviceTypeImage
                        .setImageResource(R.drawable.config_door_bell_animation);
                titleText.setText(getString(R.string.config_doorbell));
                applyTipsStyle(getString(R.string.how_to_config_doorbell),
                        getString(R.string.white), Color.WHITE);
                break;
            case 3:
                deviceTypeImage
                        .setImageResource(R.drawable.config_pano_animation);
                titleText.setText(getString(R.string.config_pano_camera));
                applyTipsStyle(getString(R.string.how_to_config_pano_camera),
                        getString(R.string.blue), Color.parseColor("#00C4FF"));
                ipcApConfigButton.setVisibility(View.VISIBLE);
                startConfigButton.setText(R.string.ipc_wifi_config_txt);
                startConfigComment.setVisibility(View.VISIBLE);
                ipcApConfigComment.setVisibility(View.VISIBLE);
                break;
            // Types 4, 5 and 6 reuse the camera tips text of type 1 and differ in image and title
            // only; types 4 and 5 also share the same title string.
            case 4:
                deviceTypeImage
                        .setImageResource(R.drawable.config_solar_animation);
                titleText.setText(getString(R.string.config_solar_camera));
                applyTipsStyle(getString(R.string.how_to_config_camera),
                        getString(R.string.green), Color.GREEN);
                ipcApConfigButton.setVisibility(View.VISIBLE);
                startConfigButton.setText(R.string.ipc_wifi_config_txt);
                startConfigComment.setVisibility(View.VISIBLE);
                ipcApConfigComment.setVisibility(View.VISIBLE);
                break;
            case 5:
                deviceTypeImage.setImageResource(R.drawable.config_solar2_animation);
                titleText.setText(getString(R.string.config_solar_camera));
                applyTipsStyle(getString(R.string.how_to_config_camera),
                        getString(R.string.green), Color.GREEN);
                ipcApConfigButton.setVisibility(View.VISIBLE);
                startConfigButton.setText(R.string.ipc_wifi_config_txt);
                startConfigComment.setVisibility(View.VISIBLE);
                ipcApConfigComment.setVisibility(View.VISIBLE);
                break;
            case 6:
                deviceTypeImage.setImageResource(R.drawable.config_solar_smart_animation);
                titleText.setText(getString(R.string.config_solar_smart_camera));
                applyTipsStyle(getString(R.string.how_to_config_camera),
                        getString(R.string.green), Color.GREEN);
                ipcApConfigButton.setVisibility(View.VISIBLE);
                startConfigButton.setText(R.string.ipc_wifi_config_txt);
                startConfigComment.setVisibility(View.VISIBLE);
                ipcApConfigComment.setVisibility(View.VISIBLE);
                break;

            case 7:
                deviceTypeImage.setImageResource(R.drawable.config_lock_animation);
                titleText.setText(getString(R.string.config_lock_title));
                applyTipsStyle(getString(R.string.how_to_config_lock),
                        getString(R.string.green), Color.GREEN);
                ipcApConfigButton.setVisibility(View.VISIBLE);
                startConfigButton.setText(R.string.ipc_wifi_config_txt);
                startConfigComment.setVisibility(View.VISIBLE);
                ipcApConfigComment.setVisibility(View.VISIBLE);
                break;
            case 8:
                deviceTypeImage.setImageResource(R.drawable.config_pets_cam_animation);
                titleText.setText(getString(R.string.config_pets_cam_title));
                applyTipsStyle(getString(R.string.how_to_config_camera),
                        getString(R.string.green), Color.GREEN);
                ipcApConfigButton.setVisibility(View.VISIBLE);
                startConfigButton.setText(R.string.ipc_wifi_config_txt);
                startConfigComment.setVisibility(View.VISIBLE);
                ipcApConfigComment.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
        // The cast requires the image's drawable to be an AnimationDrawable, so each resource set
        // in the switch must be an animation drawable; start() then begins running its frames.
        AnimationDrawable animationDrawable = (AnimationDrawable) deviceTypeImage
                .getDrawable();
        animationDrawable.start();
    }

    /**
     * Builds the tips text with up to three coloured runs: the first occurrence of colorText in
     * the given colour, of the twice string in white, and of the rebinding string in red. A phrase
     * that indexOf does not find (-1) is left uncoloured. For example, tips "Press the red key"
     * with colorText "red" gives start 10 and a span from 10 up to, but not including, 13.
     */
    private void applyTipsStyle(String tips, String colorText, int color) {
        final SpannableString sb = new SpannableString(tips);
        final int startColor = tips.indexOf(colorText);
        if (startColor != -1) {
            final ForegroundColorSpan colorSpan = new ForegroundColorSpan(
                    color);
            sb.setSpan(colorSpan, startColor, startColor + colorText.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        final int startColor1 = tips
                .indexOf(getString(R.string.twice));
        if (startColor1 != -1) {
            final ForegroundColorSpan colorSpan = new ForegroundColorSpan(
                    Color.WHITE);
            sb.setSpan(colorSpan, startColor1,
                    startColor1 + getString(R.string.twice).length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        final int startColor2 = tips
                .indexOf(getString(R.string.rebinding));
        if (startColor2 != -1) {
            final ForegroundColorSpan colorSpan = new ForegroundColorSpan(
                    Color.RED);
            sb.setSpan(colorSpan, startColor2,
                    startColor2 + getString(R.string.rebinding).length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        tipsText.setText(sb);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering undoes the registration made in onCreate, so EventBus no longer delivers
        // events to the destroyed activity.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_image:
                finish();
                break;
            case R.id.start_config:
                Intent intent = null;
                switch (deviceType) {
                    // Only type 0 goes to ConfigAPActivity0. Types 1 and 8 also set isipcapconfig
                    // to false explicitly, while types 2 to 7 leave that extra unset.
                    case 0:
                        intent = new Intent(BondDeviceActivity.this, ConfigAPActivity0.class);
                        break;
                    case 1:
                        intent = new Intent(BondDeviceActivity.this, MakeQrCodeActivity.class);
                        intent.putExtra("isipcapconfig", false);
                        break;
                    case 2:
                        intent = new Intent(BondDeviceActivity.this, MakeQrCodeActivity.class);
                        break;
                    case 3:
                        intent = new Intent(BondDeviceActivity.this, MakeQrCodeActivity.class);
                        break;
                    case 4:
                        intent = new Intent(BondDeviceActivity.this, MakeQrCodeActivity.class);
                        break;
                    case 5:
                        intent = new Intent(BondDeviceActivity.this, MakeQrCodeActivity.class);
                        break;
                    case 6:
                        intent = new Intent(BondDeviceActivity.this, MakeQrCodeActivity.class);
                        break;
                    case 7:
                        intent = new Intent(BondDeviceActivity.this, MakeQrCodeActivity.class);
                        break;
                    case 8:
                        intent = new Intent(BondDeviceActivity.this, MakeQrCodeActivity.class);
                        intent.putExtra("isipcapconfig", false);
                        break;
                    default:
                        break;
                }
                // The type is forwarded so that the next screen receives the same selection.
                intent.putExtra("device_type", deviceType);
                startActivity(intent);
                break;
            case R.id.ipc_ap_config:
                Intent apIntent = new Intent(BondDeviceActivity.this, MakeQrCodeActivity.class);
                // The mac address is passed on from this activity's own intent; getStringExtra
                // yields null when that extra was not supplied.
                apIntent.putExtra("macaddr", getIntent().getStringExtra("macaddr"));
                apIntent.putExtra("isipcapconfig", true);
                apIntent.putExtra("device_type", deviceType);
                startActivity(apIntent);
                break;
        }
    }

    /**
     * Runs on the main thread, so finish() is called there. Only event types 14 and 22 close this
     * screen; any other type, or a null event, is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void EventOnCloudSocketEvent(CloudEvent event) {
        if (event != null) {
            if (event.getType() == 14
                    || event.getType() == 22) {
                finish();
            }
        }
    }
}
