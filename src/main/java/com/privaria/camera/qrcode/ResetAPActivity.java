/*
 * Shows the access-point reset instructions, with one phrase in the tip text colored and another
 * shown in white, and closes itself on the next-step action or when a cloud event of type 14 or 22
 * arrives. The activity registers with the default EventBus in onCreate and unregisters in
 * onDestroy, so events are only delivered while it exists.
 */
package com.privaria.camera.qrcode;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import com.pelvevan.veyes.R;
import com.privaria.cloud.CloudEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ResetAPActivity extends QrBaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_ap);
        setTitle(R.string.reset_ap);

        // Registration must be balanced by the unregister in onDestroy, or the bus keeps a
        // reference to the finished activity.
        EventBus.getDefault().register(this);

        TextView resetTips = (TextView) findViewById(R.id.reset_tips);
        resetTips.setText(colorize(getString(R.string.reset_tips), getString(R.string.red), 0xffff0000));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onNextStep() {
        finish();
    }

    /**
     * Runs on the main thread, so calling finish here is safe from whatever thread posted the
     * event; any other event type is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void EventOnCloudSocketEvent(CloudEvent cloudEvent) {
        if (cloudEvent != null) {
            if (cloudEvent.getType() == 14 ||
                    cloudEvent.getType() == 22) {
                finish();
            }
        }
    }

    /**
     * Colors only the first occurrence of colorText; e.g. in "Press reset twice" the "twice"
     * string starts at index 12, so it gets a white span over 12..17.
     */
    private Spannable colorize(String text, String colorText, int color) {
        Spannable spannable = new SpannableString(text);
        int start_index = text.indexOf(colorText);
        spannable.setSpan(new ForegroundColorSpan(color), start_index, start_index + colorText.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        start_index = text.indexOf(getString(R.string.twice));
        // The second phrase may be absent from the translated text, so it is only colored when
        // indexOf finds it.
        if (start_index != -1) {
            spannable.setSpan(new ForegroundColorSpan(0xffffffff), start_index, start_index + getString(R.string.twice).length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannable;
    }
}
