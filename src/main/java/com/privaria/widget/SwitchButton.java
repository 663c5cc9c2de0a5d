/*
 * A drawn on/off switch. Its state changes at once, while knobPosition (0 for off, 1 for on) moves
 * either at once or through a 150 ms animator. onDraw uses knobPosition both to blend the track
 * colour and to place the knob, so the colour and the knob move together during a slide. Only a
 * tap, through performClick, calls the listener.
 */
package com.privaria.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.zcw.togglebutton.ToggleButton;

/**
 * On/off switch of the settings screens. A tap flips it and reports the new state to the
 * OnToggleChanged listener; setToggleOn/Off and switchOn/Off only set the state shown.
 */
public class SwitchButton extends View {
    private static final int COLOR_ON = Color.rgb(0x4c, 0xd9, 0x64);
    private static final int COLOR_OFF = Color.rgb(0xcc, 0xcc, 0xcc);

    private boolean toggleOn = false;
    /**
     * When set, state changes slide the knob instead of moving it at once.
     */
    private boolean ana = false;
    /**
     * Sits between 0 and 1 only while an animation runs.
     */
    private float knobPosition = 0;
    private ValueAnimator animator;
    private ToggleButton.OnToggleChanged listener;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF rect = new RectF();

    public SwitchButton(Context context) {
        this(context, null);
    }

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public void setOnToggleChanged(ToggleButton.OnToggleChanged listener) {
        this.listener = listener;
    }

    public void setAna(boolean ana) {
        this.ana = ana;
    }

    public boolean isToggleOn() {
        return toggleOn;
    }

    public void setToggleOn() {
        setToggle(true);
    }

    public void setToggleOff() {
        setToggle(false);
    }

    public void switchOn() {
        setToggle(true);
    }

    public void switchOff() {
        setToggle(false);
    }

    @Override
    public boolean performClick() {
        // The new state is reported after it is set. super.performClick then runs any
        // OnClickListener and the accessibility click event.
        setToggle(!toggleOn);
        if (listener != null) {
            listener.onToggle(toggleOn);
        }
        return super.performClick();
    }

    private void setToggle(boolean on) {
        toggleOn = on;
        float target = on ? 1 : 0;
        // Cancels any running slide. The new one starts from the current knobPosition, so
        // reversing mid-slide carries on from where the knob is.
        if (animator != null) {
            animator.cancel();
        }
        // A view not yet attached is updated at once with no animation.
        if (ana && isAttachedToWindow()) {
            animator = ValueAnimator.ofFloat(knobPosition, target);
            animator.setDuration(150);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    knobPosition = (Float) animation.getAnimatedValue();
                    invalidate();
                }
            });
            animator.start();
        } else {
            knobPosition = target;
            invalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // Asks for 50 dp by 30 dp, subject to the parent's constraints.
        setMeasuredDimension(resolveSize((int) (50 * density), widthMeasureSpec),
                resolveSize((int) (30 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float left = getPaddingLeft();
        float top = getPaddingTop();
        // A corner radius of half the height gives fully round ends.
        float radius = height / 2;

        // A disabled switch keeps its state but is drawn faded.
        int alpha = isEnabled() ? 0xff : 0x80;
        paint.setColor(blend(COLOR_OFF, COLOR_ON, knobPosition));
        // setColor replaces the alpha as well, and blend returns an opaque colour, so the alpha
        // has to be set after it.
        paint.setAlpha(alpha);
        rect.set(left, top, left + width, top + height);
        canvas.drawRoundRect(rect, radius, radius, paint);

        // The knob is 2 dp smaller than the track's end radius, which leaves a rim around it.
        float knobRadius = radius - 2 * getResources().getDisplayMetrics().density;
        // The knob centre runs from one end radius to the other. At 100 px wide and 60 px high it
        // moves from left+30 (off) to left+70 (on).
        float knobX = left + radius + (width - 2 * radius) * knobPosition;
        paint.setColor(Color.WHITE);
        paint.setAlpha(alpha);
        canvas.drawCircle(knobX, top + radius, knobRadius, paint);
    }

    /**
     * Blends each channel linearly. At ratio 0.5 the red channel is 204 + (76 - 204) * 0.5 = 140.
     */
    private static int blend(int from, int to, float ratio) {
        int r = (int) (Color.red(from) + (Color.red(to) - Color.red(from)) * ratio);
        int g = (int) (Color.green(from) + (Color.green(to) - Color.green(from)) * ratio);
        int b = (int) (Color.blue(from) + (Color.blue(to) - Color.blue(from)) * ratio);
        return Color.rgb(r, g, b);
    }
}
