/*
 * Image view that spins without end, one full turn per second at constant speed, as a busy
 * indicator. The animation starts at construction, is cancelled when the view leaves its window
 * and starts again from zero when the view is attached again.
 */
package com.privaria.widget;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;

public class ProgressImage extends AppCompatImageView {
    private ObjectAnimator rotationAnimator;

    public ProgressImage(Context context) {
        this(context, null);
    }

    public ProgressImage(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProgressImage(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        startRotation();
    }

    private void startRotation() {
        // Animates the View rotation property from 0 to 360 degrees; RESTART jumps back to 0 at
        // the start of each cycle.
        rotationAnimator = ObjectAnimator.ofFloat(this, "rotation", 0f, 360f);
        rotationAnimator.setDuration(1000);
        rotationAnimator.setInterpolator(new LinearInterpolator());
        // The animation repeats until the view is detached from its window.
        rotationAnimator.setRepeatCount(ValueAnimator.INFINITE);
        rotationAnimator.setRepeatMode(ValueAnimator.RESTART);
        rotationAnimator.start();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The isStarted check avoids restarting the animation begun in the constructor on the
        // first attach; after a cancel it is false, so reattaching starts it again.
        if (rotationAnimator != null && !rotationAnimator.isStarted()) {
            rotationAnimator.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (rotationAnimator != null) {
            // Cancelling here stops the endless animator from updating this view while it is
            // detached.
            rotationAnimator.cancel();
        }
        super.onDetachedFromWindow();
    }
}
