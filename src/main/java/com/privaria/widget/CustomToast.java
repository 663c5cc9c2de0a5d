/*
 * Shows throttled toast messages with a custom layout placed near the top of the screen. showToast
 * measures the time since lastShowTime, a static value shared by all instances, picks a delay and
 * posts the display on a main-looper Handler. When an earlier toast may still be visible,
 * showAgain cancels it and rebuilds the views before showing again.
 */
package com.privaria.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvevan.veyes.R;

public class CustomToast extends Toast {
    private final String tag = "Veyes_Toast";
    private static int paddingUnit = 28;
    private static int maxDelayMs = 1200;
    /**
     * May lie in the future while a toast is still queued.
     */
    private static long lastShowTime = 0;
    private Context context;
    private View rootView;
    private TextView messageView;
    private ImageView iconView;
    private Handler handler;

    public CustomToast(Context context) {
        super(context);
        this.context = context;
        initViews();
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void show() {
        super.show();
    }

    private void initViews() {
        // Each call replaces rootView, messageView and iconView with a fresh inflation.
        rootView = LayoutInflater.from(context).inflate(R.layout.toast, null);
        messageView = (TextView) rootView.findViewById(R.id.toast_text);
        iconView = (ImageView) rootView.findViewById(R.id.toast_icon);
        setGravity(Gravity.TOP, 0, (int) (context.getResources().getDimension(R.dimen.actionbar_height) + 60));
        setDuration(LENGTH_SHORT);
        setView(rootView);
        setIcon(R.drawable.toast_icon);
    }

    private void showAgain(final boolean again) {
        if (again) {
            cancel();
            initViews();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    show();
                }
            }, 10);
        } else {
            show();
        }
    }

    /**
     * With paddingUnit 28 and a drawable, this gives leftMargin 43, topMargin 18 and left padding
     * 88 so the text clears the icon; without one, the margins reset and side padding is 38.
     */
    private void setIcon(int resId) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) messageView.getLayoutParams();
        Drawable drawable = context.getResources().getDrawable(resId);
        if (drawable != null) {
            lp.leftMargin = paddingUnit + 15;
            lp.topMargin = paddingUnit - 10;
            messageView.setPadding(paddingUnit + 60, paddingUnit, paddingUnit, paddingUnit);
        } else {
            lp.topMargin = 0;
            lp.leftMargin = 0;
            messageView.setPadding(paddingUnit + 10, paddingUnit, paddingUnit + 10, paddingUnit);
        }
        iconView.setImageDrawable(drawable);
    }

    @Deprecated
    public void showToast(final int resId) {
        showToast(resId, Toast.LENGTH_SHORT);
    }

    public void showToast(final int resId, final int duration) {
        showToast(context.getString(resId), duration);
    }

    public void showToast(final String text) {
        showToast(text, Toast.LENGTH_SHORT);
    }

    public void showToast(final String text, final int duration) {
        long currentTime = System.currentTimeMillis();
        // 可能任然在显示... 计算出延后的时间
        boolean again = false;
        int oldDuration = getDuration();
        // Assumed on-screen time of the previous toast, in milliseconds.
        int showTime = oldDuration == Toast.LENGTH_LONG ? 7000 : 4 * 1000;
        long timeTillLastShowing = showTime - (currentTime - lastShowTime);
        long delay = 0;
        if (timeTillLastShowing > 0) {
            again = true;
        }
        // 超出或者相同的时间问题
        if (currentTime < lastShowTime) {
            // Example: a toast queued for 2200 and a call at 1500 give 700 + 1200 = 1900 ms.
            delay = (long) lastShowTime - currentTime + (long) maxDelayMs;
        } else {
            if (timeTillLastShowing >= maxDelayMs) {
                // Example: a short toast at 0 and a call at 1000 leave 3000 ms, so the new one
                // waits 1200 ms; with less than 1200 ms left it replaces the old one at once.
                delay = (long) maxDelayMs;
            }
        }
        lastShowTime = currentTime + delay;
        setDuration(duration);
        final boolean finalAgain = again;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showAgain(finalAgain);
                // Set after showAgain so the text lands in the view that initViews just inflated.
                messageView.setText(text);
            }
        }, delay);
    }
}
