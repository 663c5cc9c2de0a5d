/*
 * Draws a horizontal progress bar and then writes the whole-number percentage centred on top of
 * it. Every constructor ends in the three-argument one, which sets up the single text paint that
 * onDraw uses.
 */
package com.privaria.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * Horizontal progress bar with its percentage written in the middle (firmware upgrade in the
 * device list).
 */
public class TextProgressBar extends ProgressBar {
    private Paint textPaint;

    public TextProgressBar(Context context) {
        this(context, null);
    }

    public TextProgressBar(Context context, AttributeSet attrs) {
        // Without a style in XML or code, the bar falls back to the platform's horizontal style
        // rather than the default spinner.
        this(context, attrs, android.R.attr.progressBarStyleHorizontal);
    }

    public TextProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // The 12 is in scaled pixels, so the text follows the user's font-size setting. At a
        // scaledDensity of 2, the text is 24 px.
        textPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // The bar is drawn first, so the text lands on top of it.
        super.onDraw(canvas);
        int max = getMax();
        // Integer division truncates the result, so progress 37 of max 80 gives 3700 / 80 = 46. A
        // max of 0 or less shows 0% instead of dividing by zero.
        int percent = max > 0 ? getProgress() * 100 / max : 0;
        String text = percent + "%";
        // Ascent is negative and descent positive, so this moves the baseline down by half the
        // glyph box. With ascent -11 and descent 3, the baseline sits 4 px below the view's
        // centre.
        float y = getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(text, getWidth() / 2f, y, textPaint);
    }
}
